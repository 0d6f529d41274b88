/*
 * Turns one search condition into a SQL WHERE fragment. translateRelation maps a relation code and
 * a value to an operator or to an empty or not-empty marker. getConditionClause then writes the
 * text for a field, quoting values with the subclass's getQuotation. Every fragment it returns
 * ends with AND, so fragments for several fields can be appended one after another.
 */
package com.ge.med.dragon.rispacs.search;

import com.ge.med.dragon.ris.utils.StringTools;
import com.ge.med.dragon.rispacs.utils.L10NBean;

import java.util.ArrayList;
import java.util.StringTokenizer;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractFieldParser implements IFieldParser {

    public AbstractFieldParser() {
    }

    public abstract String[] getFieldAndRelation(String condition, String value);

    /**
     * The value sentinels win over any relation code: "SEARCH_NOTEMPTY_VALUE" matches only in
     * exact case, "SEARCH_EMPTY_VALUE" in any case. Otherwise "!" gives "<>", "#" gives "NOT
     * LIKE", and an unlisted code such as "=" gives LIKE when L10NBean.isContainsAsterrisk holds
     * for the value, else "=".
     */
    public static String translateRelation(String sRelation, String value) {
        String relation;
        if ("SEARCH_NOTEMPTY_VALUE".equals(value)) {
            return "IS NOT EMPTY";
        } else if ("SEARCH_EMPTY_VALUE".equalsIgnoreCase(value)) {
            return "IS EMPTY";
        }

        if (sRelation.equals(">"))
            relation = ">";
        else if (sRelation.equals(">="))
            relation = ">=";
        else if (sRelation.equals("<"))
            relation = "<";
        else if (sRelation.equals("<="))
            relation = "<=";
        else if (sRelation.equals("!"))
            relation = "<>";
        else if (sRelation.equals("#"))
            relation = "NOT LIKE";
        else if (L10NBean.isContainsAsterrisk(value))
            relation = "LIKE";
        else
            relation = "=";
        return relation;
    }

    public String getConditionClause(String fieldNameWithPrifix, String relation, String finalValue) {

        // The empty markers ignore finalValue; empty means zero length or NULL.
        if ("IS EMPTY".equals(relation)) {
            return "(LENGTH(" + fieldNameWithPrifix + ") = 0" + " OR "
                + fieldNameWithPrifix + " IS NULL) AND ";
        } else if ("IS NOT EMPTY".equals(relation)) {
            return "LENGTH(" + fieldNameWithPrifix + ") > 0" + " AND ";
        }

        String quotation = getQuotation(fieldNameWithPrifix);
        String strSql = "";
        ArrayList<String> valueList = new ArrayList();
        // Values are separated by ";"; an empty finalValue yields no tokens and so takes the
        // single-value path below.
        StringTokenizer st = new StringTokenizer(finalValue, ";");
        String value;
        while (st.hasMoreTokens()) {
            value = quotation + L10NBean.escapeForSql(st.nextToken()) + quotation;
            valueList.add(value);
        }
        // Two or more values fold the relation into a list: "<>" or any NOT LIKE gives NOT IN, and
        // every other relation gives IN. For example, "A;B" with "=" and quote ' gives field IN
        // ('A','B') AND.
        if (valueList.size() > 1) {
            boolean negated = "<>".equals(relation) || StringUtils.contains(relation, "NOT LIKE");
            strSql += (fieldNameWithPrifix + StringTools.concatWithSpace(negated ? "NOT IN" : "IN") + "(");
            strSql += StringUtils.join(valueList, ",");
            strSql += (")" + StringTools.concatWithSpace("AND"));
        } else {
            // Only single values pass through the parseValue hook; NOT LIKE also gets a trailing
            // "%" after LIKE escaping.
            value = parseValue(fieldNameWithPrifix, finalValue, relation);
            if (relation.contains("NOT LIKE")) {
                value = L10NBean.escapeForSqlLikeField(value);
                value += "%";
            } else if (relation.contains("LIKE")) {
                value = L10NBean.escapeForSqlLikeField(value);
            } else {
                value = L10NBean.escapeForSql(value);
            }
            // For cjk_pat_name the value matches either as given or with a leading "/", ORed in
            // parentheses; a value made only of slashes splits to an empty array and takes the
            // plain form.
            if(fieldNameWithPrifix.equals("cjk_pat_name")){
                String[] pat_names = value.split("/");
                if(pat_names.length>0){
                    strSql += "(" + fieldNameWithPrifix + StringTools.concatWithSpace(relation)
                        + quotation + value + quotation + StringTools.concatWithSpace("OR")
                        + fieldNameWithPrifix + StringTools.concatWithSpace(relation)
                        + quotation + "/" + value + quotation + ")" + StringTools.concatWithSpace("AND");
                }else{
                    strSql += fieldNameWithPrifix + StringTools.concatWithSpace(relation)
                        + quotation + value + quotation + StringTools.concatWithSpace("AND");
                }  
            }else{
                strSql += fieldNameWithPrifix + StringTools.concatWithSpace(relation)
                    + quotation + value + quotation + StringTools.concatWithSpace("AND");
            }
            
        }
        return strSql;
    }

    /**
     * Subclasses may rewrite a single value here before it is escaped; the default returns it
     * unchanged.
     */
    protected String parseValue(String fieldNameWithPrifix, String finalValue,
        String relation) {
        return finalValue;
    }

    protected abstract String getQuotation(String fieldNameWithPrifix);

}
