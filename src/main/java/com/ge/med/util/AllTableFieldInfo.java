/*
 * Loads the t_tag table of tag-to-column mappings and answers lookups in both directions between
 * tags and table columns. The constructor calls loadInfo, which reads every row ordered by table
 * name and fills the per-table maps held statically in FieldTagInfo. The static lookup methods
 * read only those maps, so they see only what a load placed there. getFieldNameByTag turns a tag
 * into Table.column, and the two getTag methods go the other way.
 */
package com.ge.med.util;

import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.ris.utils.StringTools;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 功能: 用于存放所有表的字段信息,根据标签返回字段指定字段信息
 * <br>
 * 
 * 
 */

public class AllTableFieldInfo {
    private static final Logger logger = Logger.getLogger(AllTableFieldInfo.class);
    /**
     * Created lazily by getInstance. A failed load is only logged, so the instance still exists
     * with whatever maps were filled before the failure.
     */
    private static AllTableFieldInfo tableFieldInfo;
    
    /**
     * 构造时从数据库加载字段信息
     */
    public AllTableFieldInfo() {
        logger.info("Initialize All Table FieldInfo.");
        try {
            loadInfo();
        } catch (Exception e) {
            logger.error(e.getMessage(),e);
        } 
    }
    
    public static AllTableFieldInfo getInstance(){
        if (tableFieldInfo == null) {
            tableFieldInfo = new AllTableFieldInfo();
        }
        return tableFieldInfo;
    }
    
    /**
     * 加载fieid信息
     */
    private void loadInfo() throws SQLException {
        Statement stat = null;
        ResultSet rs = null;
        Connection con = null;
        try {
        	con = ConnectionPool.getConnection();
            stat = con.createStatement();
            rs = stat.executeQuery("select * from t_tag order by tablename");
            loadInfo(rs);
        } finally {
            // Closes the connection, statement and result set whether or not the query succeeds.
            DatabaseUtil.safeCloseAll(con, stat, rs);
        }     
        
    }
    
    private void loadInfo(ResultSet rs) throws SQLException{
        // The first row's table name is handed to FieldTagInfo before its maps are initialized. An
        // empty table throws IllegalArgumentException, which the constructor only logs.
        if (rs.next()) {
            FieldTagInfo.setTabName(rs.getString("tablename"));
            FieldTagInfo.initFieldInfo();
            do {
                String tabName = rs.getString("tablename");
                String tag = rs.getString("tag");
                String fieldName = rs.getString("feildname");
                // Stores tag to column for the row's table; if a tag repeats within a table, the
                // column read last wins.
                FieldTagInfo.getTableStore(tabName).put(tag, fieldName);
                FieldTagInfo.getFieldInfo(rs);
            } while (rs.next());
            // Rewinds and passes the whole result set to FieldTagInfo again, which needs a cursor
            // that can move backwards.
            rs.beforeFirst();
            FieldTagInfo.getFieldInfo(rs);
        } else {
            throw new IllegalArgumentException("no field info");
        } 
    }

	/**
	 * 说明:根据标签获得 需要的字段名
	 * 
	 * @param tag
	 * @return
	 *    
	 */
	public static String getFieldNameByTag(String tag) {
	    if(StringTools.isEmpty(tag)){
	        return "";
	    }
		tag = tag.trim();
		// The value part is upper-cased before lookup, so it matches only tags stored in upper
		// case.
		String tagValue = TagHelper.getTagValue(tag).toUpperCase(); //saga
		String tableSign = TagHelper.getTagSign(tag); //eq
		String fullTableName = TableMap.abbrToFull(tableSign); //ExamInfo
		Map<String,String> tableStore = FieldTagInfo.getTableStore(fullTableName);
		String columnName = null;
		if (tableStore != null) {
			columnName = tableStore.get(tagValue);
			if (fullTableName != null && columnName != null) {
				return fullTableName + "." + columnName;
			}
		}
		// Any miss, whether of table, map or column, returns "" rather than null.
		return "";
	}
	
	/**
	 * 说明:根据表名和字段名获得对应的标签
	 * 
	 * @param tableName,fieldName
	 * @return
	 *     
	 */
	public static String getTagByTableAndFieldName(String tableName,
			String fieldName) {

		// Returns sign:tag for the first entry whose column matches fieldName ignoring case, or
		// null if none matches. A map must exist for tableName.
		String tag = null;

		Map<String,String> tableStore = FieldTagInfo.getTableStore(tableName);

		for (Map.Entry<String, String> entry : tableStore.entrySet()) {
			if (entry.getValue().equalsIgnoreCase(fieldName)) {
				tag = TagSignConverter.getTagSign(tableName) + ":"
						+ entry.getKey();
				break;
			}
		}
		return tag;
	}

    /***************************************************************************
     * Looks up whether the corresponding field exists in the table info,
     * and if so returns the corresponding tag value
     *
     * @param dbFieldName database table column name
     * @return          returns the corresponding tag value or[null]
     *
     *    
     * */
   //通过表名或者字段名找到对应的标签名
   public static String getTagByDBFieldName(String dbFieldName) {
       // Input with exactly one ';' is read as table;column. Otherwise it is split on single
       // quotes and the second piece is the candidate tag; for example, x'ES:NAME' gives ES:NAME
       // if TagHelper accepts it.
       String[] strings = dbFieldName.split(";");
       String tag = null;
       if (strings.length == 2) {
    	   //tableName
           String tableName = strings[0];
           //获得标签值 例如 es
           String sign = TagSignConverter.getTagSign(strings[0]);
           
           // A table with no known sign leaves the tag null.
           if (sign != null) {
        	   String fieldName = strings[1];
               tag = getTagByTableAndFieldName(tableName, fieldName);
           }
       } else {
           String value[] = dbFieldName.split("'");
           if (TagHelper.isValidRISTag(value[1])) {
               tag = value[1];
           }
       }
       return tag;
   }

}
