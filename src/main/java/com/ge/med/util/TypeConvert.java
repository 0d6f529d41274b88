/*
 * Turns JDBC result sets into string tables, DataMod wrappers, reflected value objects and
 * FeatureInfoOB or CategoryInfoOB arrays. Most methods size their output by calling last() and
 * getRow(), then rewind with beforeFirst(). Those methods therefore need a scrollable result set,
 * and they leave its cursor after the last row. The reflective methods map each public field name
 * of a template object to a column name through atv.getFieldInfo, and create a new instance of the
 * template's class per row or per group. The three-result-set resultToOBArr combines setValue, the
 * per-row resultToOBArr and the grouping resultToOBArrExt into one object with nested feature and
 * category arrays.
 */
package com.ge.med.util;

import com.ge.med.CategoryInfoOB;
import com.ge.med.DataMod;
import com.ge.med.catcorb.AttributesToValuesInterface;
import com.ge.med.catcorb.privilege.FeatureInfoOB;

import java.lang.reflect.Field;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class TypeConvert {
	
	private final static Logger LOGGER = Logger.getLogger(TypeConvert.class);

	/**
	 * Copies the column names from the metadata, and every cell exactly as getString returns it,
	 * nulls included, into a DataMod carrying tableName.
	 */
	public DataMod resultSetToConvert(ResultSet rs, String tableName)
			throws Exception {

		ResultSetMetaData rsMetaData = rs.getMetaData();

		int colSize = rsMetaData.getColumnCount();
		String[] colNames = new String[colSize];

		for (int j = 1; j <= colSize; j++)
			colNames[j - 1] = rsMetaData.getColumnName(j);

		// Jumping to the last row makes getRow the row count; with no rows getRow returns 0, so
		// values becomes a 0-by-colSize array.
		rs.last();
		int rowNum = rs.getRow();
		String[][] values = new String[rowNum][colSize];
		rs.beforeFirst();

		int j;
		for (int i = 0; rs.next(); i++) {
			for (j = 1; j <= colSize; j++) { 
				values[i][j - 1] = rs.getString(j);
			}
		}
		return new DataMod(tableName, colNames, values);
	}

	/**
	 * Unlike the instance overloads, this one turns null cells into empty strings and formats
	 * TIMESTAMP columns as yyyy-MM-dd HH:mm:ss. A null ResultSet is logged and yields null rather
	 * than an array.
	 */
	public static String[][] resultSetToConvert(ResultSet rs)
			throws SQLException {
		if (rs == null) {
			LOGGER.error("Null ResultSet.");
			return null;
		}
		int colNum = rs.getMetaData().getColumnCount();
		rs.last();
		int rowNum = rs.getRow();
		rs.beforeFirst();

		String[][] returnValues = new String[rowNum][colNum];
		java.sql.ResultSetMetaData rsmd = rs.getMetaData();
		int j;
		int i;
		for (i = 0; rs.next(); ++i) {
			for (j = 0; j < colNum; ++j) {
				String tmpStr;
				switch (rsmd.getColumnType(j + 1)) {
				case java.sql.Types.TIMESTAMP:
					{
						String result = "";
						// A null or unformattable timestamp throws inside this block, is logged
						// with the column name, and leaves the cell as an empty string.
						try {
							SimpleDateFormat sdf = new SimpleDateFormat(
									"yyyy-MM-dd HH:mm:ss");
							java.sql.Timestamp time = rs.getTimestamp(j + 1);
							result = sdf.format(time);
						} catch (Exception e) {
							LOGGER.error("--------error Column:"
									+ rsmd.getColumnName(j + 1), e);
						}
						tmpStr = result;
						break;
					}
				case java.sql.Types.VARCHAR:
					tmpStr = rs.getString(j + 1);
					break;
				case java.sql.Types.INTEGER:
					// getInt returns 0 for SQL NULL, so a null INTEGER cell becomes "0" rather
					// than an empty string.
					tmpStr = rs.getInt(j + 1) + "";
					break;
				default:
					tmpStr = rs.getString(j + 1);
					break;
				}
				returnValues[i][j] = tmpStr == null ? "" : tmpStr;
			}
		}
		return returnValues;
	}

	/**
	 * Uses the same count-then-rewind pattern as resultSetToConvert, but defaultString maps each
	 * null cell to an empty string.
	 */
	public String[][] resultSetToConvertExt(ResultSet rs) throws SQLException {
		ResultSetMetaData rsMetaData = rs.getMetaData();

		int colSize = rsMetaData.getColumnCount();

		rs.last();
		int rowNum = rs.getRow();
		String[][] values = new String[rowNum][colSize];
		rs.beforeFirst();

		int j;
		for (int i = 0; rs.next(); i++) {
			for (j = 1; j <= colSize; j++) { 
				values[i][j - 1] = StringUtils.defaultString(rs.getString(j));
			}
		}
		return values;
	}

	/**
	 * Groups consecutive rows by categoryname, so the query has to order by that column. Rows
	 * (A,1),(A,2),(B,3) give two objects: A with datacategoryid [1,2] and B with [3], each taking
	 * dbfieldname from its group's first row. A name that reappears after a different name starts
	 * a new object. This method only reads forward.
	 */
	public static CategoryInfoOB[] resultSetToConvertExt2(ResultSet rs)
			throws Exception {
		List<CategoryInfoOB> categoryList = new ArrayList<CategoryInfoOB>();
		List<String> dataID = new ArrayList<String>();
		List<String> dataName = new ArrayList<String>();

		CategoryInfoOB categoryOB = null;

		String categoryName = "";
		String categoryNameTem = null;
		while (rs.next()) {
			categoryNameTem = rs.getString("categoryname");
			if (categoryNameTem.equals(categoryName)) { 
				dataID.add(rs.getString("datacategoryid"));
				dataName.add(rs.getString("dataname"));
			} else {
				// An empty categoryName means no group is open yet, so there is nothing to flush
				// before starting the new one.
				if (StringUtils.isNotEmpty(categoryName)) {

					categoryOB.w1dataCategoryID = arrayConvert(dataID);
					categoryOB.w2dataName = arrayConvert(dataName);
					categoryList.add(categoryOB);

					categoryOB = new CategoryInfoOB();
					dataID = new ArrayList<String>();
					dataName = new ArrayList<String>();

					categoryOB.dbFieldName = rs.getString("dbfieldname");
					categoryOB.categoryName = rs.getString("categoryname");
					dataID.add(rs.getString("datacategoryid"));
					dataName.add(rs.getString("dataname"));
					categoryName = categoryOB.categoryName;
				} else {
					categoryOB = new CategoryInfoOB();
					dataID = new ArrayList<String>();
					dataName = new ArrayList<String>();

					categoryOB.dbFieldName = rs.getString("dbfieldname");
					categoryOB.categoryName = rs.getString("categoryname");
					dataID.add(rs.getString("datacategoryid"));
					dataName.add(rs.getString("dataname"));
					categoryName = categoryOB.categoryName;
				}
			}
		}
		// categoryOB stays null only when rs had no rows; otherwise the last open group is flushed
		// below.
		if (categoryOB == null) {
			return new CategoryInfoOB[0];
		}
		categoryOB.w1dataCategoryID = arrayConvert(dataID);
		categoryOB.w2dataName = arrayConvert(dataName);
		categoryList.add(categoryOB);

		return categoryList
				.toArray(new CategoryInfoOB[categoryList.size()]);
	}

	private static String[] arrayConvert(List<String> list)
	{
		if (list == null) {
			return new String[0];
		}
		return list.toArray(new String[list.size()]);
	}

	/**
	 * Reads only the first row, with null cells as empty strings. A null result set, no rows, or
	 * any exception (which is logged) yields an empty array.
	 */
	public static String[] resultToOBArr(ResultSet rs) {
		if (rs == null) {
			return new String[0];
		}

		try {
			if (!rs.next()) {
				return new String[0];
			}
			ResultSetMetaData metaData = rs.getMetaData();
			int colCount = metaData.getColumnCount();

			String[] data = new String[colCount];
			for (int i = 0; i < colCount; i++) {
				data[i] = rs.getString(i + 1) == null ? "" : rs.getString(i + 1);
			}
			return data;
		} catch (Exception e) {

			LOGGER.error(e.getMessage(), e);
		}
		return new String[0];
	}

	/**
	 * Builds one new instance of obj's class per row; obj only supplies the type, so the class
	 * needs a public no-argument constructor. Each public field is looked up in atv and filled
	 * from the mapped column.
	 */
	public static Object[] resultToOBArr(ResultSet rs, Object obj,
			AttributesToValuesInterface atv) throws SQLException,
			IllegalAccessException, InstantiationException {
		if (rs == null) {
			return new Object[0];
		}

		rs.getMetaData().getColumnCount();

		rs.last();
		int rowCount = rs.getRow();

		Object[] object = new Object[rowCount];

		rs.beforeFirst();

		int index = 0;

		Field[] fild = obj.getClass().getFields();
		while (rs.next()) {
			Object recordObj = obj.getClass().newInstance();

			for (int i = 0; i < fild.length; i++) { 
				Field aFild = fild[i];

				String filName = aFild.getName();
				
				String fildName = atv.getFieldInfo(filName);
				// Fields with no column mapping keep their default value.
				if (StringUtils.isEmpty(fildName)) {
					continue; 
				}

				String val;
				try
				{
					// A mapped column that is missing from the result set and a SQL NULL both
					// become an empty string.
					val = rs.getString(fildName);
				} catch (Exception e) {
					val = ""; 
				}
				if (val == null) {
					val = ""; 
				}

				// Only the category_id column is parsed as an int and stored with setInt. A blank
				// value leaves the field at its default, and a non-numeric one throws
				// NumberFormatException. Every other mapped field must accept a String.
				if ("category_id".equals(fildName)) { 
					if (StringUtils.isNotBlank(val)) {
						int k = Integer.parseInt(val);
						aFild.setInt(recordObj, k);
					}
				} else {
					aFild.set(recordObj, val);
				}
			}

			object[index] = recordObj;
			index++;
		}
		return object;
	}

	/**
	 * Merges consecutive rows that share the first column value into one object. The group's first
	 * row sets the plain fields, and every row of the group adds values to the lists behind the
	 * w1- and w2-prefixed fields, which are finally stored as String arrays. For first-column
	 * values X, X, Y the result has two objects, the X one with two-element arrays. The class
	 * needs a mapped w1 field and a mapped w2 field.
	 */
	public static Object[] resultToOBArrExt(ResultSet rs, Object obj,
			AttributesToValuesInterface atv) throws Exception {
		// The probing next() consumes the first row, so beforeFirst rewinds; this needs a
		// scrollable result set.
		if ((rs == null) || (!rs.next())) {
			return new Object[0];
		}
		rs.beforeFirst();
		ResultSetMetaData rsm = rs.getMetaData();
		rsm.getColumnCount();

		String mark = "";

		Field field1 = null;
		Field field2 = null;

		Object recordObj = null;

		Field[] field = obj.getClass().getFields();

		List<String> listID = null;
		List<String> listName = null;

		List listObj = new ArrayList();
		// consecutive rows with the same first column value are merged into one object
		while (rs.next()) {
			if (mark.equals(rs.getString(1))) {
				for (int i = 0; i < field.length; i++) {
					Field aField = field[i];
					String filName = aField.getName();
					// On follow-up rows only the w1 and w2 lists grow; plain fields keep the
					// values from the group's first row.
					if (filName.startsWith("Xml"))
						continue;
					String fieldName = atv.getFieldInfo(filName);

					if (StringUtils.isEmpty(fieldName)) { 
						continue;
					}

					String val;
					try
					{
						val = rs.getString(fieldName);
					} catch (Exception e) {
						val = ""; 
					}
					if (val == null) {
						val = "";
					}
					if (filName.startsWith("w1")) { 
						field1 = aField;
						listID.add(val);
					} else if (filName.startsWith("w2")) { 
						field2 = aField;
						listName.add(val);
					}
				}
			} else
			{
				// An empty mark means no object is open yet, so only later group changes flush the
				// previous object.
				if (!StringUtils.isEmpty(mark)) { 
					field1.set(recordObj, arrayConvert(listID));
					field2.set(recordObj, arrayConvert(listName));
					listObj.add(recordObj);
				}
				mark = rs.getString(1);
				recordObj = obj.getClass().newInstance();

				listID = new ArrayList<String>();
				listName = new ArrayList<String>();

				for (int i = 0; i < field.length; i++) {
					Field aField = field[i];
					String filName = aField.getName();
					String fieldName = atv.getFieldInfo(filName);
					// On a group's first row only a null mapping skips a field.
					if (fieldName == null) { 
						continue;
					}
					String val;
					try
					{
						val = rs.getString(fieldName);
					}
					catch (Exception e) {
						val = ""; 
					}
					if (val == null) {
						val = "";
					}
					if (filName.startsWith("w1")) { 
						field1 = aField;
						listID.add(val);
					} else if (filName.startsWith("w2")) { 
						field2 = aField;
						listName.add(val);
					} else {
						aField.set(recordObj, val);
					}
				}
			}
		}
		// Flushes the last open group; the early return above guarantees at least one row, so
		// recordObj is set by this point.
		field1.set(recordObj, arrayConvert(listID));
		field2.set(recordObj, arrayConvert(listName));
		listObj.add(recordObj);

		return listObj.toArray();
	}

	/**
	 * Fills obj's String fields from the first row of rs, if it has one. It also reports, through
	 * field, the FeatureInfoOB[] field in slot 0 and any other non-String field in slot 1.
	 */
	private static void setValue(Object obj, ResultSet rs,
			AttributesToValuesInterface atv, Field[] field) throws Exception {
		Field[] fields = obj.getClass().getFields();

		rs.getMetaData();

		boolean hasRow = rs.next();
		for (int i = 0; i < fields.length; i++) {
			Field aFild = fields[i];
			String name = aFild.getName();
			Class cla = aFild.getType();
			// isAssignableFrom(String.class) is also true for Object-typed fields, so those are
			// filled with strings too.
			if (cla.isAssignableFrom(String.class)) {
				if (hasRow) {
					aFild.set(obj, rs.getString(atv.getFieldInfo(name)));
				}
			} else if ("[Lcom.ge.med.catcorb.privilege.FeatureInfoOB;".equals(cla.getName())) { 
				field[0] = aFild;
			} else {
				field[1] = aFild;
			}
		}
	}

	/**
	 * atv needs three entries, used for rs1, rs2 and rs3 in that order. rs1 fills obj's string
	 * fields, and rs2 becomes the FeatureInfoOB[] field. rs3, grouped by its first column, becomes
	 * the other array field, cast to CategoryInfoOB. A null rs1 returns a fresh plain Object
	 * instead of obj.
	 */
	public static Object resultToOBArr(ResultSet rs1, ResultSet rs2,
			ResultSet rs3, Object obj, AttributesToValuesInterface[] atv)
			throws Exception {
		if (rs1 == null) {
			return new Object();
		}

		Field[] field = new Field[2];

		setValue(obj, rs1, atv[0], field);

		// The array type's JVM name, such as [Lcom.ge.med.catcorb.privilege.FeatureInfoOB;, yields
		// the element class name com.ge.med.catcorb.privilege.FeatureInfoOB.
		String claName = field[0].getType().getName();

		// strip the leading "[L" and trailing ";" of the array type name
		claName = claName.substring(2, claName.length() - 1);

		Object[] tempObj = resultToOBArr(rs2, Class.forName(
				claName).newInstance(), atv[1]);

		Field fieldAll = null;
		if ((tempObj != null) && (tempObj.length > 0))
		{
			int len = tempObj.length;
			Class claObj = tempObj[0].getClass();
			Field[] fid = claObj.getFields();
			int size = fid.length;
			// For each element, the values of the fields ending in Name are joined with
			// underscores in getFields order and stored in the field ending in All; values A, M
			// and F give A_M_F.
			for (int i = 0; i < len; i++) {
				StringBuilder fName = new StringBuilder();
				boolean firstItem = true;
				for (int j = 0; j < size; j++) {
					String fieldName = fid[j].getName();
					if (fieldName.endsWith("Name")) {
						if (firstItem)
							firstItem = false;
						else {
							fName.append("_");
						}
						fName.append(fid[j].get(tempObj[i]));
					} else {
						if (!fieldName.endsWith("All"))
							continue;
						fieldAll = fid[j];
					}
				}
				fieldAll.set(tempObj[i], fName.toString());
			}

			FeatureInfoOB[] obTem = new FeatureInfoOB[tempObj.length];

			for (int i = 0; i < tempObj.length; i++) {
				obTem[i] = ((FeatureInfoOB) tempObj[i]);
			}

			field[0].set(obj, obTem);
		} else {
			// Empty results store zero-length arrays, so both array fields are non-null when this
			// method returns.
			field[0].set(obj, new FeatureInfoOB[0]);
		}

		String claName2 = field[1].getType().getName();

		claName2 = claName2.substring(2, claName2.length() - 1);
		tempObj = resultToOBArrExt(rs3, Class.forName(claName2)
				.newInstance(), atv[2]);

		if ((tempObj != null) && (tempObj.length > 0)) {
			CategoryInfoOB[] obTem = new CategoryInfoOB[tempObj.length];

			for (int i = 0; i < tempObj.length; i++) {
				obTem[i] = ((CategoryInfoOB) tempObj[i]);
			}

			field[1].set(obj, obTem);
		} else {
			field[1].set(obj, new CategoryInfoOB[0]);
		}

		return obj;
	}

	/**
	 * Reads featureid, appname, modulename and featurename from each row, with nulls as empty
	 * strings, into an array sized by last() and getRow(). A null result set gives an empty array.
	 * Any failure is logged and then replaced by a bare Exception without the cause.
	 */
	public static FeatureInfoOB[] resultSetToFeOb(ResultSet rs) throws Exception {
		if (rs == null) {
			return new FeatureInfoOB[0];
		}
		try {
			rs.last();
			int rowNum = rs.getRow();
			rs.beforeFirst();

			FeatureInfoOB[] feaObArr = new FeatureInfoOB[rowNum];
			int index = 0;
			while (rs.next()) {
				FeatureInfoOB feaOb = new FeatureInfoOB();
				feaOb.featureID = StringUtils.defaultString(rs
						.getString("featureid"));
				feaOb.appName = StringUtils.defaultString(rs
						.getString("appname"));
				feaOb.moduleName = StringUtils.defaultString(rs
						.getString("modulename"));
				feaOb.featureName = StringUtils.defaultString(rs
						.getString("featurename"));
				feaObArr[index] = feaOb;
				index++;
			}
			return feaObArr;
		} catch (Exception e) {

			LOGGER.error(e.getMessage(), e);
		}
		throw new Exception();
	}

	/**
	 * A null list yields an empty array rather than null.
	 */
	public static String[] listToStrArr(List<String> vec)
	{
		if (vec == null) {
			return new String[0];
		}
		return vec.toArray(new String[vec.size()]);
	}
}
