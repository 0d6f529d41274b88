/*
 * Parses a rule XML file into doc, then calls the subclass's init hook, then loads every
 * ModalityInfo row into a modality map shared by all parsers. Subclasses read doc and
 * modalityHashmap once construction ends, so a pooled database connection must be obtainable
 * before any parser is built.
 */
package com.ge.med.dragon.rispacs.qa;

import com.ge.med.connection.ConnectionPool;
import com.ge.med.util.DatabaseUtil;
import com.ge.med.util.XmlUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

import org.w3c.dom.Document;

/**
 * 
 * <p>
 * 实现XML解析器的基本功能及属性。
 * 
 */
public abstract class AbstractXMLParser {
	/**
	 * Null when the file could not be parsed (see createDocument); any later read of it then
	 * fails.
	 */
	protected Document doc;

	/**
	 * key1=modality ID; value=modality name <br>
	 * key2=modality name; value=modality ID
	 */
	protected static HashMap<String, String> modalityHashmap = new HashMap<String, String>();

	/**
	 * 
	 * @param file
	 *            XML文件名
	 */
	public AbstractXMLParser(String file) {
		doc = createDocument(file);
		// init runs inside the superclass constructor, before the subclass's field initializers
		// and constructor body, so it cannot rely on subclass fields.
		init();
		initModalityInfo();
	}

	/**
	 * 从数据库加载Modality ID与名称的双向对照表
	 */
	private void initModalityInfo() {
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			String sql = "Select ModalityInfo.ModalityID, ModalityInfo.ModalityName from ModalityInfo";
			con = ConnectionPool.getConnection();
			ps = con.prepareStatement(sql);
			rs = ps.executeQuery();
			while (rs.next()) {
				// Both directions share one map that is never cleared, so each new parser re-adds
				// every row, and an ID string equal to some name would overwrite that entry.
				modalityHashmap.put(rs.getString("ModalityID"), rs
						.getString("ModalityName"));
				modalityHashmap.put(rs.getString("ModalityName"), rs
						.getString("ModalityID"));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(ps);
			DatabaseUtil.safeCloseConnection(con);
		}
	}

	/**
	 * 子类实现抽象方法，解析XML赋值到类结构中
	 */
	protected abstract void init();

	/**
	 * 
	 * @param file
	 *            XML文件名
	 * @return XML Document
	 */

	public Document createDocument(String file) {
		try {
			return XmlUtils.parseXmlFile(file);
		} catch (Exception ex) {
			// Any parse failure is only printed, and null is returned.
			ex.printStackTrace();
		}
		return null;
	}
}
