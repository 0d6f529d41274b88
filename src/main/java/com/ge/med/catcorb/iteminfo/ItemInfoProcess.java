/*
 * Builds item SQL for the GUI table and checks for duplicate items. parseItemInfo reads every
 * public field of an ItemInfoOB by reflection and, according to the constructor's mode ("sel",
 * "add", "up" or "del"), turns them into a select, insert, update or delete, escaping values with
 * L10NBean and naming columns through AttributesToValues.getItemInfoField. categoryid is read as
 * an int with 0 meaning unset, every other public field as a String. checkRedundance works
 * separately with prepared statements on a connection the caller owns.
 */
package com.ge.med.catcorb.iteminfo;

import com.ge.med.catcorb.AttributesToValues;
import com.ge.med.catcorb.ItemInfoOB;
import com.ge.med.dragon.rispacs.utils.L10NBean;
import com.ge.med.util.DatabaseUtil;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class ItemInfoProcess {
	private final static Logger LOGGER = Logger.getLogger(ItemInfoProcess.class);
	private String type = "";

	public ItemInfoProcess() {
		new ItemInfoProcess("sel");
	}

	public ItemInfoProcess(String type) {
		this.type = type;
	}

	/**
	 * An unknown mode, or any exception while building such as a public field that is not a
	 * String, is logged and gives null.
	 */
	public String parseItemInfo(ItemInfoOB iif) {
		Class cla = iif.getClass();
		Field field[] = cla.getFields();
		String sql = null;
		try {
			if ("sel".equals(this.type)) {

				sql = disItemInfo(field, iif);
			} else if ("add".equals(this.type)) {
				sql = addItemInfo(field, iif);
			} else if ("up".equals(this.type)) {
				sql = updateItemInfo(field, iif);
			} else if ("del".equals(this.type)) {
				sql = delItemInfo(iif);
			}
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
		}
		return sql;
	}

	private String delItemInfo(ItemInfoOB iif) throws Exception {
		String sql = null;
		String itid = iif.itemId;
		int itcaid = iif.categoryid;
		// A non-empty itemId deletes that one row; only with no itemId does a non-zero categoryid
		// delete the whole category, and with neither the result stays null.
		if (StringUtils.isNotEmpty(itid)) {
			sql = "delete from GUI where GUIID='" + L10NBean.escapeForSql(itid) + "'";
		}
		if (StringUtils.isEmpty(iif.itemId) && itcaid != 0) {
			sql = "delete from GUI where category_id='" + itcaid + "'";
		}
		return sql;
	}

	private String updateItemInfo(Field[] field, ItemInfoOB iif) throws Exception {

		StringBuilder typeSql = new StringBuilder();
		for (Field aField : field) {

			String fieldVal = null;
			// Every field, empty ones included, is assigned in the update, and a categoryid of 0
			// is written as an empty string.
			if ("categoryid".equals(aField.getName())) {
				int categoryId = ((Integer) aField.get(iif)).intValue();
				fieldVal = Integer.toString(categoryId);
				if ("0".equals(fieldVal)) {
					fieldVal = "";
				}
			} else {
				fieldVal = (String) aField.get(iif);
			}
			String fildName = aField.getName();
			typeSql.append(AttributesToValues.getItemInfoField(fildName)).append("='")
					.append(L10NBean.escapeForSql(fieldVal)).append("',");
		}

		typeSql.deleteCharAt(typeSql.length() - 1);
		return "update GUI set " + typeSql + "where GUIID='" + L10NBean.escapeForSql(iif.itemId) + "'";
	}

	private String addItemInfo(Field[] field, ItemInfoOB iif) throws Exception {

		StringBuilder typeSql = new StringBuilder();
		typeSql.append("(");
		StringBuilder fieldSql = new StringBuilder();
		fieldSql.append("(");
		for (Field aField : field) {

			String fildVal = null;
			if ("categoryid".equals(aField.getName())) {
				int categoryId = ((Integer) aField.get(iif)).intValue();
				fildVal = Integer.toString(categoryId);
			} else {
				fildVal = (String) aField.get(iif);
			}

			// Only non-empty values become columns; categoryid has no 0 check here, so 0 is
			// inserted as '0'.
			if (StringUtils.isNotEmpty(fildVal)) {

				String fieldName = aField.getName();
				typeSql.append(AttributesToValues.getItemInfoField(fieldName)).append(",");
				fieldSql.append("'").append(L10NBean.escapeForSql(fildVal)).append("',");
			}
		}
		// If no value was added, both lists become "()" rather than losing their opening bracket.
		if ("(".equals(typeSql.toString())) {
			typeSql.append(")");
			fieldSql.append(")");
		} else {
			typeSql.deleteCharAt(typeSql.length() - 1);
			typeSql.append(")");
			fieldSql.deleteCharAt(fieldSql.length() - 1);
			fieldSql.append(")");
		}
		String sql = "insert into GUI" + typeSql + " values" + fieldSql;
		LOGGER.debug("insert into GUI====" + sql);
		return sql;
	}

	private String disItemInfo(Field[] field, ItemInfoOB iif) throws Exception {

		StringBuilder builder = new StringBuilder();
		for (Field aField : field) {

			String fieldVal = null;
			if ("categoryid".equals(aField.getName())) {
				int categoryId = ((Integer) aField.get(iif)).intValue();
				if (categoryId == 0) {
					fieldVal = "";
				} else {
					fieldVal = Integer.toString(categoryId);
				}
			} else {
				fieldVal = (String) aField.get(iif);
			}
			if (StringUtils.isNotEmpty(fieldVal)) {

				String fieldName = aField.getName();
				// Name, type and pinyin match as substrings with LIKE '%value%' and the
				// LIKE-specific escape; other fields must match exactly.
				if ("item".equals(fieldName) || "type".equals(fieldName) || "pinyin".equals(fieldName)) {
					builder.append(AttributesToValues.getItemInfoField(fieldName)).append(" like '%")
							.append(L10NBean.escapeForSqlLikeField(fieldVal)).append("%' and ");
				} else {

					builder.append(AttributesToValues.getItemInfoField(fieldName)).append("='")
							.append(L10NBean.escapeForSql(fieldVal)).append("' and ");
				}
			}
		}
		String sql = builder.toString();
		// An empty condition list can only mean categoryid was 0, so the query selects
		// category_id=0 rather than every row.
		if (StringUtils.isEmpty(sql)) {
			sql = "select * from GUI where category_id=" + iif.categoryid;
		} else {
			// The last "and" is always the connector after the final condition, so cutting there
			// leaves a valid WHERE clause.
			sql = "select * from GUI where " + sql.substring(0, sql.lastIndexOf("and"));
		}
		LOGGER.debug("item sel=" + sql);
		return sql;
	}

	/**
	 * 是否重复添加或修改 如果重复添加 項目名称和属性只能唯一 简拼和属性只能唯一 如果重复添加 返回大于0的值
	 */

	public int checkRedundance(Connection con, String item, String pro, String id, String pinyin) {
		int num = 0;
		String sql = "select * from GUI where Item=? and Property=? and GUIID !=?";
		String sql2 = "select * from GUI where PyAbbr=? and Property=? and GUIID !=?";

		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = con.prepareStatement(sql);
			stmt.setString(1, item);
			stmt.setString(2, pro);
			stmt.setString(3, id);
			rs = stmt.executeQuery();
			if ((rs != null) && rs.next()) {
				num = 1;
			}
			// The first statement and result set are closed before reuse; nulling rs keeps finally
			// from closing it again if the second prepare fails.
			DatabaseUtil.safeCloseAll(null, stmt, rs);
			rs = null;
			stmt = con.prepareStatement(sql2);
			stmt.setString(1, pinyin);
			stmt.setString(2, pro);
			stmt.setString(3, id);
			rs = stmt.executeQuery();
			if ((rs != null) && rs.next()) {
				num = 2;
			}
		} catch (Exception e) {
			// Errors are only logged, so a failed check returns the code reached so far, 0 if the
			// first query failed.
			LOGGER.error(e.getMessage(), e);
		} finally {
			DatabaseUtil.safeCloseAll(null, stmt, rs);
		}
		return num;
	}
}
