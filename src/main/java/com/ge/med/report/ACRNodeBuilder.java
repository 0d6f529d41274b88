/*
 * Builds code trees from dictionary tables: one anatomy tree under a single root from dic_anatomy,
 * and one pathology tree per distinct aid in dic_pathology. Both builders find a node's parent by
 * dropping the last character of its code. They look that parent up in a map of nodes already
 * attached and append the child through addNode. The trees are held in static fields that the
 * public calls reset before building. Database errors are logged, not thrown.
 */
package com.ge.med.report;

import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.utils.NotNullFilter;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public final class ACRNodeBuilder {
	public static final String ROOT_CODE = "root";

	private static final Logger LOGGER = Logger
			.getLogger(ACRNodeBuilder.class);
	private static ACRNode anatomyRootNode;
	private static ACRNode[] pathologyNodes;

	private ACRNodeBuilder() {

	}

	public static ACRNode getAnatomyNode() {
		createAnatomyRootNode();
		if (anatomyRootNode.childNodes == null) {
			buildAnatomyNode();
		}
		return anatomyRootNode;
	}

	public static ACRNode[] getPathologyNodes() {
		initPathologyNodes();
		buildPathologyNodes();
		// Array clone is shallow: callers get their own array but share the node objects.
		return pathologyNodes.clone();
	}

	private static void createAnatomyRootNode() {
		anatomyRootNode = new ACRNode();
		anatomyRootNode.code = ROOT_CODE;
	}

	/**
	 * If the query fails, the aids read before the failure are returned, possibly none, so the
	 * pathology array gets fewer roots.
	 */
	private static List<String> getAidFromPathology() {
		List<String> result = new ArrayList<String>();
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;

		try {
			conn = ConnectionPool.getConnection();
			stmt = conn.createStatement();
			String sql = "SELECT DISTINCT aid FROM dic_pathology";
			rs = stmt.executeQuery(sql);

			while (rs.next()) {
				result.add(rs.getString("aid"));
			}

			DatabaseUtil.safeCloseResultSet(rs);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			createAnatomyRootNode();
			return result;
		} finally {
			DatabaseUtil.safeCloseAll(conn, stmt, rs);
		}

		return result;
	}

	private static void initPathologyNodes() {
		List aids = getAidFromPathology();
		int size = aids.size();
		pathologyNodes = new ACRNode[size];

		for (int i = 0; i < size; i++) {
			pathologyNodes[i] = new ACRNode();
			// A pathology root's code is ROOT_CODE plus its aid, e.g. aid "5" gives "root5".
			// buildPathologyNodes strips the prefix again to query by aid.
			pathologyNodes[i].code = (ROOT_CODE + aids.get(i));
		}
	}

	private static void buildPathologyNodes() {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		for (ACRNode pathologyNode : pathologyNodes) {
			Map<String, ACRNode> parentNodes = new HashMap();
			parentNodes.put(pathologyNode.code, pathologyNode);
			String aid = pathologyNode.code
					.substring(ROOT_CODE.length());

			try {
				// Each pathology root opens its own connection, and the finally block closes it
				// before the next iteration reassigns the variables.
				conn = ConnectionPool.getConnection();
				String sql = "SELECT aid, pid, nameCn, nameEn FROM dic_pathology where aid = ?";
				stmt = conn.prepareStatement(sql);
				stmt.setString(1, aid);
				rs = stmt.executeQuery();

				while (rs.next()) {
					String tCode = rs.getString("pid");
					String tName = rs.getString("nameCn");
					String tEnName = rs.getString("nameEn");
					String tParentID;

					// The parent code is the pid minus its last character, e.g. "123" goes under
					// "12". One-character pids hang off the pathology root for this aid.
					if (tCode.length() == 1) {
						tParentID = pathologyNode.code;
					} else {
						tParentID = tCode.substring(0, tCode.length() - 1);
					}

					ACRNode node = createACRNode(tCode, tName, tEnName);
					ACRNode pNode = parentNodes.get(tParentID);

					// A row is attached only if its parent was attached from an earlier row of the
					// same result. Otherwise it is skipped, and so is anything that would hang
					// below it.
					if (pNode != null) {
						addNode(pNode, node);
						parentNodes.put(node.code, node);
					}
				}
			} catch (Exception e) {
				LOGGER.error(e.getMessage(), e);
			} finally {
				DatabaseUtil.safeCloseAll(conn, stmt, rs);
			}
		}
	}

	private static void buildAnatomyNode() {
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		Map<String, ACRNode> parentNodes = new HashMap();
		parentNodes.put(anatomyRootNode.code, anatomyRootNode);

		try {
			conn = ConnectionPool.getConnection();
			stmt = conn.createStatement();
			String sql = "SELECT * FROM dic_anatomy";
			rs = stmt.executeQuery(sql);

			while (rs.next()) {
				String tCode = rs.getString("aid");
				String tName = rs.getString("nameCn");
				String tEnName = rs.getString("nameEn");
				String tParentID;

				// Same rule as the pathology tree, e.g. aid "12" goes under "1", while single
				// characters go under the root.
				if (tCode.length() == 1) {
					tParentID = ROOT_CODE;
				} else {
					tParentID = tCode.substring(0, tCode.length() - 1);
				}

				ACRNode node = createACRNode(tCode, tName, tEnName);
				ACRNode pNode = parentNodes.get(tParentID);

				if (pNode != null) {
					addNode(pNode, node);
					parentNodes.put(node.code, node);
				}
			}
			DatabaseUtil.safeCloseResultSet(rs);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			// A failed read swaps in a bare root, so callers never receive a partly built tree.
			createAnatomyRootNode();
		} finally {
			DatabaseUtil.safeCloseAll(conn, stmt, rs);
		}
	}

	/**
	 * Grows the child array by one per call by copying, so children keep result-set order.
	 */
	private static void addNode(ACRNode parent, ACRNode child) {
		ACRNode[] newChildNodes;

		if (parent.childNodes == null) {
			newChildNodes = new ACRNode[1];
			newChildNodes[0] = child;
		} else {
			ACRNode[] childNodes = parent.childNodes;
			int length = childNodes.length;
			newChildNodes = new ACRNode[length + 1];
			System.arraycopy(childNodes, 0, newChildNodes, 0, length);
			newChildNodes[length] = child;
		}
		parent.childNodes = newChildNodes;
	}

	private static ACRNode createACRNode(String code, String name,
			String enName) {
		ACRNode node = new ACRNode();
		node.code = NotNullFilter.assertNotNull(code);
		node.name = NotNullFilter.assertNotNull(name);
		node.enName = NotNullFilter.assertNotNull(enName);
		// New nodes start with an empty, non-null child array, so addNode takes its copy branch
		// for them.
		node.childNodes = new ACRNode[0];
		return node;
	}
}
