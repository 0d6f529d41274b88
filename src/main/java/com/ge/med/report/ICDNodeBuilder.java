/*
 * Builds an ICD code tree under one root from six level tables, ICDL1 through ICDL6, read in order
 * over one knowledge-base connection. Each level's rows are linked by their L(i-1)ID column to
 * parents among the previous level's nodes; level 1 hangs directly off the root. Null text columns
 * become empty strings. The root is a static field that each getICDNode call resets, and any
 * failure leaves a bare root.
 */
package com.ge.med.report;

import com.ge.med.connection.ConnectionPool;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public final class ICDNodeBuilder {
	public static final String ROOT_ID = "root";
	public static final String ROOT_NAME = "root";
	/**
	 * Nodes with this id are still attached but never registered as parents, so no later row can
	 * hang below them.
	 */
	public static final String LEAF_ID = "000000";

	private static final Logger LOGGER = Logger.getLogger(ICDNodeBuilder.class);
	private static ICDNode icdRootNode;

	private ICDNodeBuilder() {
	}

	public static ICDNode getICDNode() {
		createRootNode();
		if (icdRootNode.childNodes == null) {
			buildICDNode();
		}
		return icdRootNode;
	}

	private static void createRootNode() {
		icdRootNode = new ICDNode();
		icdRootNode.id = ROOT_ID;
		icdRootNode.icdName = ROOT_NAME;
	}

	private static void buildICDNode() {

		Connection conn = null;
		Statement stmt = null;
		// oldParentNode holds only the previous level's nodes, keyed by id. newParentNode collects
		// the current level's nodes for the next pass.
		Map<String, ICDNode> oldParentNode = new HashMap<String, ICDNode>();
		Map<String, ICDNode> newParentNode = new HashMap<String, ICDNode>();
		oldParentNode.put(icdRootNode.id, icdRootNode);

		LOGGER.info("Starting read ICDL data ... ");
		long t = System.currentTimeMillis();
		try {

			conn = ConnectionPool.getKBConnection();
			stmt = conn.createStatement();

			for (int i = 1; i <= 6; i++) {
				String columnNameNodeId = "L" + i + "ID";
				String columnNameParentNodeId = "L" + (i - 1) + "ID";
				// Level i reads table ICDLi; e.g. i = 3 queries ICDL3 and links L3ID rows to
				// parents by L2ID.
				String sql = "SELECT * FROM `ICDL" + i + "`";
				ResultSet rs = null;

				try {
					rs = stmt.executeQuery(sql);

					while (rs.next()) {
						String tId = rs.getString(columnNameNodeId) == null ? ""
								: rs.getString(columnNameNodeId);
						String tICDName = rs.getString("ICDName") == null ? ""
								: rs.getString("ICDName");
						String tICD10Code = rs.getString("ICD10Code") == null ? ""
								: rs.getString("ICD10Code");

						// Only one trailing carriage return is removed from the code.
						if (tICD10Code.endsWith("\r")) {
							tICD10Code = tICD10Code.substring(0,
									tICD10Code.length() - "\r".length());
						}
						
						String tICDEnName = rs.getString("ICDEnName") == null ? ""
								: rs.getString("ICDEnName");
						String tICDPinYin = rs.getString("PinYin") == null ? ""
								: rs.getString("PinYin");

						String tCommentA = rs.getString("CommentA") == null ? ""
								: rs.getString("CommentA");

						String tCommentB = rs.getString("CommentB") == null ? ""
								: rs.getString("CommentB");

						String tParentID;
						if (i == 1) {
							tParentID = ROOT_ID;
						} else {
							tParentID = rs.getString(columnNameParentNodeId) == null ? ""
									: rs.getString(columnNameParentNodeId);
						}

						ICDNode node = createICDNode(tId, tParentID, tICDName,
								tICDEnName, tICDPinYin, tICD10Code, tCommentA,
								tCommentB);

						// A row whose parent id is not among the previous level's nodes is still
						// registered for the next level, but is not linked into the tree.
						ICDNode parentNode = oldParentNode.get(tParentID);
						if (parentNode != null) {
							addNode(parentNode, node);
						}

						if (!node.id.equalsIgnoreCase(LEAF_ID)) {
							newParentNode.put(node.id, node);
						}
					}
				} finally {
					// Closed per level so the shared statement can run the next level's query.
					DatabaseUtil.safeCloseResultSet(rs);
				}

				oldParentNode = newParentNode;
				newParentNode = new HashMap<String, ICDNode>();

				LOGGER.info("finished level " + i + "... it takes "
						+ (System.currentTimeMillis() - t) + "ms");
				t = System.currentTimeMillis();

			}
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			// A failure at any level discards the partly built tree and leaves a bare root.
			createRootNode();
		} finally {
			DatabaseUtil.safeCloseStatement(stmt);
			DatabaseUtil.safeCloseConnection(conn);
		}
	}

	/**
	 * Appends by copying into an array one element longer, keeping children in result-set order.
	 */
	private static void addNode(ICDNode parentNode, ICDNode node) {
		ICDNode[] newChildNodes;

		if (parentNode.childNodes == null) {
			newChildNodes = new ICDNode[1];
			newChildNodes[0] = node;
		} else {
			ICDNode[] childNodes = parentNode.childNodes;
			int length = childNodes.length;
			newChildNodes = new ICDNode[length + 1];
			for (int i = 0; i < length; i++) {
				newChildNodes[i] = childNodes[i];
			}
			newChildNodes[length] = node;
		}
		parentNode.childNodes = newChildNodes;
	}

	private static ICDNode createICDNode(String tId, String tParentID,
			String tICDName, String tICDEnName, String tICDPinYin,
			String tICD10Code, String commentA, String commentB) {
		ICDNode node = new ICDNode();
		node.id = tId;
		node.parentID = tParentID;
		node.icdName = tICDName;
		node.icdEnName = tICDEnName;
		node.icdPinYin = tICDPinYin;
		node.icd10Code = tICD10Code;
		node.icdRemark1 = commentA;
		node.icdRemark2 = commentB;
		node.childNodes = new ICDNode[0];
		return node;
	}
}
