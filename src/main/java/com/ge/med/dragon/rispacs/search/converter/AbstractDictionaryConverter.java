package com.ge.med.dragon.rispacs.search.converter;

import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.search.SearchConditionConstructor;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

/**
 * Convert tag name and the values of tag refers to a dictionary
 */
public abstract class AbstractDictionaryConverter implements ICodeConverter {
    private String dictionaryNameTag;
    private String dataFieldTag;
    private String querySql;

    /**
     * 
     * @param nameTag the old code tag which should an specified tag in this converter
     * @param dataTag the new code tag
     * @param queryValueSql sql script to query row valus of dictionary, should end
     *                      with "where", and put contiditons after it. 
     * example 
     * when have a dictionary table - testDictionary which have a field to record code
     * name like "Apple".ex
     * | apple_code | apple_name| color | shape
     * |      100   |   apple  |   red   |  ball
     * if want to convert a query that make a call like Q_RESULT <field name= "aplleT:WAIT,XXXX" value="apple"/>
     * it's value refers to apple_name in this tested dictionary table, so convert it to "e:WAIT,XXXX"=100
     * the following can simply do that.
     * AbstractDictionaryConverter converter = new AbstractDictionaryConverter("aplleT:WAIT,XXXX","e:WAIT,XXXX", 
     *                      "select apple_code from testDictionary where ");
     * 
     */
    public AbstractDictionaryConverter(String nameTag,String dataTag,String queryValueSql) {
        // The tag is stored upper-cased so that convertTag can match a prefix without regard to
        // case. A null nameTag throws here.
        this.dictionaryNameTag = nameTag.toUpperCase();
        this.dataFieldTag= dataTag;
        this.querySql = queryValueSql;
    }
    
    /**
     * convert oldtag to new tag. 
     * If oldTagName ends with && or ||, throw a exception
     * if oldTagName does not start with defined dictionary name tag ,
     * throw a exception
     * 
     * newTagName = the tag defined in DB layer column.condition
     * @throws Exception 
     */
    @Override
    public String convertTag(String oldTagName)throws Exception {
        // Tags ending in a logical operator are rejected before the prefix test, so they fail even
        // when the prefix matches.
        if (oldTagName.endsWith("&&") || oldTagName.endsWith("||")){
            throw new Exception("Unsupport operator:" + oldTagName );
        } else if(oldTagName.toUpperCase().startsWith(dictionaryNameTag)) {
            // Anything after the dictionary prefix is ignored; every matching tag maps to the same
            // data tag.
            return dataFieldTag;
        }else {
            throw new Exception("The input tag is not the desired tag:" + dictionaryNameTag );
        }
    }

    @Override
    public String convertValues(String oldTag,String oldValues) throws Exception{
        
        // Values are validated before any connection is taken from the pool.
        checkOldValues(oldValues);
        List<String> ids = getNewValues(oldTag,oldValues);
        
        // An empty lookup is an error, so callers never receive an empty value string.
        if(ids.size() == 0) {
            throw new Exception("Empty new values.");
        }
        // Codes are joined with ";" in result-row order, e.g. rows 100 and 205 give "100;205".
        StringBuilder newValue = new StringBuilder();
        for (int i = 0 ; i < ids.size() ; i++) {
            if(i > 0) {
                newValue.append(";");
            }
            newValue.append(ids.get(i));
        }
        return newValue.toString();
    }
    
    /**
     * if old values are not suited for this converter, throw exception
     */
    protected void checkOldValues(String oldValues) throws Exception {
        if(oldValues == null || "".equals(oldValues)){
            throw new Exception("Unsupported empty value");
        }
        // This is a substring test, so any value containing "-1" anywhere is rejected, not only
        // the exact value "-1".
        if(oldValues.indexOf("-1") > -1) {
            throw new Exception("Unsupported NULL value");
        }
    }
    
    /**
     * get the new values for old tag
     * @throws Exception
     */
    protected List<String> getNewValues(String oldTag,String oldValues) throws Exception {
        StringBuilder inStatement = new StringBuilder(querySql);
        // Appends the condition for oldTag and oldValues after querySql, which is why querySql
        // must end with "where ".
        SearchConditionConstructor.processSingleCondition("RIS", inStatement, oldTag, oldValues);
        // Drops the last four characters of the built text. This relies on processSingleCondition
        // always ending its output with a four-character tail.
        inStatement.replace(inStatement.length()-4, inStatement.length(), "");
        List<String> newValues = new ArrayList<String>();
        Connection conn = null;
        PreparedStatement statement = null;
        ResultSet resultSet = null;
        try{
            conn = ConnectionPool.getConnection();
            String actualSql = inStatement.toString();
            // No parameters are bound; the statement runs exactly as the text was built.
            statement = conn.prepareStatement(actualSql);
            resultSet = statement.executeQuery();
            while(resultSet.next()) {
                // Only the first column is read, so querySql must select the code column first.
                String value = resultSet.getString(1);
                if(value == null) {
                    // One null code aborts the whole conversion; the finally block still releases
                    // the connection.
                    throw new Exception("Unexpected null value");
                }
                newValues.add(value);
            }
        }finally{
            // Closes all three resources whether the query succeeds or throws.
            DatabaseUtil.safeCloseAll(conn,statement,resultSet);
        }
        return newValues;
    }

    public String getDictionaryNameTag() {
        return dictionaryNameTag;
    }

    public void setDictionaryNameTag(String dictionaryNameTag) {
        this.dictionaryNameTag = dictionaryNameTag;
    }

    public String getDataFieldTag() {
        return dataFieldTag;
    }

    public void setDataFieldTag(String dataFieldTag) {
        this.dataFieldTag = dataFieldTag;
    }

    public String getQuerySql() {
        return querySql;
    }

    public void setQuerySql(String querySql) {
        this.querySql = querySql;
    }
    
}
