/*
 * Parses column keys for the QC record search and writes their WHERE conditions. A key of the form
 * table.column, with an optional relation symbol at the end, is split into field and relation, and
 * translateRelation from the base parser turns the relation into SQL. Fields of qc_record_sub_type
 * or qc_reason become subqueries on view_qc_record.id over a semicolon-separated value list; other
 * fields go to AbstractFieldParser.
 */
package com.ge.med.dragon.rispacs.qc.record;

import com.ge.med.dragon.rispacs.search.AbstractFieldParser;
import com.ge.med.dragon.rispacs.utils.L10NBean;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class QcRecordTableParser extends AbstractFieldParser
{
  private static final Logger LOGGER = Logger.getLogger(QcRecordTableParser.class);

  /**
   * "qc_record_sub_type.owner_name>=" gives the field and ">="; "a.b" leaves the second group
   * null. Keys with digits or a colon, such as "e:WAIT,0004", do not match.
   */
  private static final Pattern COLUMN_PATTERN = Pattern.compile("^([a-zA-Z_]+\\.[a-zA-Z_]+)(>|>=|<|<=|#|!)?$");

  @Override
  public String[] getFieldAndRelation(String column, String stringValue)
  {
    // A key that does not match yields the SQL literal '' as its field.
    String field = "''";
    String relationSymbol = "";
    Matcher matcher = COLUMN_PATTERN.matcher(column);
    if (matcher.matches())
    {
      field = matcher.group(1);
      relationSymbol = matcher.group(2);
      if (relationSymbol == null)
      {
        relationSymbol = "";
      }
    }
    return new String[] { field, translateRelation(relationSymbol, stringValue) };
  }

  protected String parseValue(String field, String value)
  {
    return null;
  }

  protected String getQuotation(String column)
  {
    // Every column is quoted with a single quote.
    return "'";
  }

  @Override
  public String getConditionClause(String field, String relationSymbol, String rawValue)
  {
    LOGGER.debug(" *** today test field = " + field + "; relationSymbol = " + relationSymbol + "; rawValue = " + rawValue);

    // The raw value is a ";"-separated list, matched with IN against the record's sub-type rows;
    // a not-equal or not-like relation keeps the records with none of the values. Example: "a;b"
    // gives IN ('a','b').
    String in = "<>".equals(relationSymbol) || relationSymbol.contains("NOT LIKE") ? " NOT IN" : " in";
    // Each clause returned here ends in " AND ", ready for another condition to follow.
    if (field.startsWith("qc_record_sub_type."))
    {
      // split drops trailing empty pieces but keeps inner ones, so "a;;b" gives 'a','','b' and an
      // empty raw value gives ('').
      String[] groups = rawValue.split(";");
      String sValue = "";
      for(int i=0; i<groups.length; i++)
      {
    	  if(i > 0)
    	  { 
    		  sValue += ",";
    	  }
    	  // Each value is escaped through L10NBean.escapeForSql before it is quoted.
    	  sValue += "'"+L10NBean.escapeForSql(groups[i])+"'";
      }
      return 
      " view_qc_record.id" + in + " (SELECT DISTINCT record_id FROM qc_record_sub_type WHERE "+ field +" IN (" + sValue + ") ) AND ";
    }
    else if(field.startsWith("qc_reason."))
    {
      // The field name is not used in this branch; values are matched against reason text, mapped
      // to reason ids, then to record ids through qc_record_reason.
      String[] groups = rawValue.split(";");
      String sValue = "";
      for (int i=0; i<groups.length; i++)
      {
        if (i > 0)
        { 
          sValue += ",";
        }
        sValue += "'"+L10NBean.escapeForSql(groups[i])+"'";
      }
      return
      " view_qc_record.id" + in + " (SELECT DISTINCT record_id FROM qc_record_reason " + 
        "WHERE qc_record_reason.reason_id IN (SELECT reason_id FROM qc_reason WHERE reason IN (" + sValue + ")) ) AND ";
    }
    
    // All other fields use the base class's standard condition.
    return super.getConditionClause(field, relationSymbol, rawValue);
  }
}
