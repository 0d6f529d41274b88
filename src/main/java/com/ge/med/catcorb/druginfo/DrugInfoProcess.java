package com.ge.med.catcorb.druginfo;

import com.ge.med.catcorb.AttributesToValues;
import com.ge.med.catcorb.DrugInfoOB;
import com.ge.med.dragon.rispacs.utils.L10NBean;
import com.ge.med.message.Messages;

import java.lang.reflect.Field;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * 
 *processing the drug information according to the DrugInfoOB object
 */

public class DrugInfoProcess {
	final static  private String NO_CORRECT_CONDITION = Messages.getString("DrugInfoProcess.NoCorrectCondition");
    final static private Logger LOGGER = Logger.getLogger(DrugInfoProcess.class);

    private String type = "";
    /**
     * With no type given, parseDrugInfo builds a plain PriceInfo select.
     */
    public DrugInfoProcess() {
      // select from PriceInfo by default
      type = "sel";
    }

    /**
     * 
     *@param type: This param decides the sql operation type (sel, del, add, up, selP)
     */
    public DrugInfoProcess(final String type) {
      this.type = type;
    }

    /**
     * Process the drug information
     *@param dif: This param is a DrugInfoOB object
     *@return String: The sql which is used to process the drug information
     */
    public String parseDrugInfo(final DrugInfoOB dif) {
      // getFields returns only public fields, inherited ones included; each is later cast to
      // String, so a non-String public field throws.
      Class<? extends DrugInfoOB> cla = dif.getClass();
		Field[] field = cla.getFields();
      // store the after parsed sql
      String sql = null;
      // Any exception, and an unknown type, ends in a null result; callers never see the cause.
      try {
        if ("sel".equals(type)) {
          sql = disDrugInfo(field, dif);
        } else if ("add".equals(type)) {
          sql = addDrugInfo(field, dif);
        } else if ("up".equals(type)) {
          sql = updateDrugInfo(field, dif);
        } else if ("del".equals(type)) {
          sql = delDrugInfo(dif);
        } else if ("selP".equals(type)) {
          sql = disProcedureStepPriceInfo(field, dif);
        }
      } catch (Exception e) {
        LOGGER.error("drug info sel=" + e.getMessage(), e);
      }
      return sql;
    }

	/**
	 * Deletion requires a non-empty priceInfoID; otherwise it throws, which parseDrugInfo turns
	 * into null.
	 */
	private String delDrugInfo(final DrugInfoOB dif) throws Exception {
	  String sql = null;
	  String priceId = dif.priceInfoID;
	  // if the priceId is neither null nor empty
	  if (StringUtils.isNotEmpty(priceId)) {
	    sql = "delete from PriceInfo where PriceInfoID='" + L10NBean.escapeForSql(priceId) + "'";
	    LOGGER.debug(sql);
	    return sql;
	  }
	  LOGGER.error(NO_CORRECT_CONDITION);
	  throw new Exception(NO_CORRECT_CONDITION);
	}

    /**
     * Only non-empty fields with a mapped column go into the SET list. With none, the substring
     * end becomes -1 and throws.
     */
    private String updateDrugInfo(final Field[] field, final DrugInfoOB dif) throws Exception {
      StringBuilder sqlField = new StringBuilder();
      String fieldVal;
      for (Field aField : field) {
        fieldVal = (String) aField.get(dif);
        // quantity has no PriceInfo column (it is the step's DefaultQuantity): left out
        if (StringUtils.isNotEmpty(fieldVal) && AttributesToValues.getDrugInfoField(aField.getName()) != null) {
          String fieldName = aField.getName();
          sqlField.append(AttributesToValues.getDrugInfoField(fieldName)).append("='")
                  .append(L10NBean.escapeForSql(fieldVal)).append("',");
        }
      }
      // Every pair ends in a comma, so the last character is cut: "A='x',B='y'," becomes
      // "A='x',B='y'".
      return "update PriceInfo set " + sqlField.substring(0, sqlField.length() - 1)
              + " where PriceInfoID='"
              + (dif.priceInfoID == null ? null : L10NBean.escapeForSql(dif.priceInfoID)) + "'";
    }

    /**
     * Column and value lists grow in step, so they stay the same length and order.
     */
    private String addDrugInfo(final Field[] field, final DrugInfoOB dif) throws Exception {
      StringBuilder sqlField = new StringBuilder("(");
      StringBuilder sqlValue = new StringBuilder("(");
      String fieldVal;
      for (Field aField : field) {
        fieldVal = (String) aField.get(dif);
        if (StringUtils.isNotEmpty(fieldVal) && AttributesToValues.getDrugInfoField(aField.getName()) != null) {
          String fieldName = aField.getName();
          sqlField.append(AttributesToValues.getDrugInfoField(fieldName)).append(",");
          sqlValue.append("'").append(L10NBean.escapeForSql(fieldVal)).append("',");
        }
      }
      // drop the trailing comma
      if (!"(".equals(sqlField.toString())) {
        sqlField.deleteCharAt(sqlField.length() - 1);
        sqlValue.deleteCharAt(sqlValue.length() - 1);
      }
      sqlField.append(")");
      sqlValue.append(")");
      String sql = "insert into PriceInfo" + sqlField + " values" + sqlValue;
      LOGGER.debug("add drug--" + sql);
      return sql;
    }

    private String disDrugInfo(final Field[] field, final DrugInfoOB dif) throws Exception {
      StringBuilder sql = new StringBuilder();
      String fieldVal;
      for (Field aField : field) {
        fieldVal = (String) aField.get(dif);
        if (StringUtils.isNotEmpty(fieldVal) && AttributesToValues.getDrugInfoField(aField.getName()) != null) {
          String fieldName = aField.getName();
          // priceType and pyAbbr match by substring through LIKE with wildcards on both sides;
          // every other field must match exactly.
          if ("priceType".equals(fieldName) || "pyAbbr".equals(fieldName)) {
            sql.append(AttributesToValues.getDrugInfoField(fieldName)).append(" like '%")
                    .append(L10NBean.escapeForSqlLikeField(fieldVal)).append("%' and ");
          } else {
            sql.append(AttributesToValues.getDrugInfoField(fieldName)).append("='")
                    .append(L10NBean.escapeForSql(fieldVal)).append("' and ");
          }
        }
      }
      // No condition selects every PriceInfo row.
      if (sql.length() == 0) {
        sql.append("select * from PriceInfo");
      } else {
        // Each condition ends in " and ", so the last "and" is always the trailing separator even
        // when a value contains "and"; cutting there drops it.
        String condition = sql.substring(0, sql.lastIndexOf("and"));
        sql.setLength(0);
        sql.append("select * from PriceInfo where ")
                .append(condition);
      }
      LOGGER.debug("drug sel=" + sql.toString());
      return sql.toString();
    }

    /**
     * Fields are not filtered by mapped column here, so every non-empty public field adds a
     * condition.
     */
    private String disProcedureStepPriceInfo(final Field[] field, final DrugInfoOB dif) throws Exception {
      StringBuilder sql = new StringBuilder();
      String fieldVal;
      for (Field aField : field) {
        fieldVal = (String) aField.get(dif);
        if (StringUtils.isNotEmpty(fieldVal)) {
          String fieldName = aField.getName();
          if ("priceType".equals(fieldName) || "pyAbbr".equals(fieldName)) {
            sql.append("pr.").append(AttributesToValues.getDrugInfoField(fieldName)).append(" like '%")
                    .append(L10NBean.escapeForSqlLikeField(fieldVal)).append("%' and ");
          } else if ("quantity".equals(fieldName)) {
            sql.append("pp.").append(AttributesToValues.getDrugInfoField(fieldName)).append("='")
                    .append(L10NBean.escapeForSql(fieldVal)).append("' and ");
          } else if ("priceInfoID".equals(fieldName)) {
            // In this query priceInfoID carries a procedure step ID and filters
            // pp.ProcedureStepID, not the price key.
            sql.append("pp.ProcedureStepID='").append(L10NBean.escapeForSql(fieldVal)).append("' and ");
          } else {
            sql.append("pr.").append(AttributesToValues.getDrugInfoField(fieldName)).append("='")
                    .append(L10NBean.escapeForSql(fieldVal)).append("' and ");
          }
        }
      }
      // Each condition already ends in "and ", so the join predicate closes the WHERE clause; with
      // no condition only the join remains.
      String sqlStr = "select pr.*,pp.DefaultQuantity from PriceInfo pr,ProcedureStepPriceInfo pp "
              + "where " + sql + " pr.PriceInfoID=pp.PriceInfoID";
      LOGGER.debug(sqlStr);
      return sqlStr;
    }

}
