/*
 * Serves a web-service endpoint that reads and edits a tree of report templates kept in the
 * KnowbaseTemplateInfo table, plus a fixed frame of modality types, procedures and, at tree level
 * 3, procedure steps. getCommonData builds that frame one level at a time from the modality
 * tables. getOwnerData hangs an owner's templates under the frame's lowest level and loads their
 * children depth-first. insertNodeInto, remove, nodeChanged and the two index moves write to the
 * table. Each public method takes its own pooled connection, and the private helpers run on the
 * connection passed in, so they join the caller's transaction.
 */
package com.ge.med.dragon.rispacs.knowbase;

import com.ge.med.ServException;
import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.utils.L10NBean;
import com.ge.med.message.Messages;
import com.ge.med.rispacs.ImpClientInitiateInfo;
import com.ge.med.util.DatabaseUtil;

import java.math.BigInteger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.jws.WebService;

import noNamespace.KnowbaseDocument;
import noNamespace.KnowbaseDocument.Knowbase;
import noNamespace.KnowbaseNodeDocument;
import noNamespace.KnowbaseNodeDocument.KnowbaseNode;

import org.apache.log4j.Logger;
import org.apache.xmlbeans.XmlException;

/**
 * This class is mainly to manipulate the knowbase data, including searching the knowbase,
 * creating/modifying/deleting the nodes and organizing the nodes.
 */
@WebService(name = "KnowbaseManagerService", targetNamespace = "http://med.ge.com/rispacs/", endpointInterface = "com.ge.med.dragon.rispacs.knowbase.KnowbaseManagerOperations")
public class ImpKnowbaseManager implements KnowbaseManagerOperations {
	private static final Logger LOGGER = Logger.getLogger(ImpKnowbaseManager.class);

	/**
	 * Localized display name given to the synthetic root node of the common tree.
	 */
	private static final String KNOWBASE = Messages.getString("ImpKnowbaseManager.Knowbase");
	/**
	 * The two duplicate-name messages are thrown as SQLException texts, and the public callers
	 * wrap them in ServException, so the client receives the localized text.
	 */
	private static final String KNOWBASENAME_DOUBLEN_NAME = Messages
			.getString("ImpKnowbaseManager.KnowbaseNameIsDuplicate");
	private static final String FOLDERNAME_DOUBLEN_NAME = Messages.getString("ImpKnowbaseManager.FolderNameIsDuplicate");
	/**
	 * Owner type for which the paging and count queries also filter by OwnerID; it is matched
	 * ignoring case.
	 */
	private static final String OWNERTYPE_USERMANAGEMENT = "UserManagement";

	/**
	 * Used only by deleteKnowbaseKeyword, on the caller's connection, so keyword removal shares
	 * the delete transaction.
	 */
	private final KnowbaseKeywordCategoryDAO categoryDAO = new KnowbaseKeywordCategoryDAO();

	/**
	 * To get the common information of the knowbase, including the modality, the procedure and the procedure step tree
	 *
	 * @return the knowbase tree data as XML text
	 */
	public String getCommonData() {
		// The root gets ID and type "ROOT", and the modality type nodes copy these as their parent
		// ID and parent type.
		KnowbaseDocument knowbaseDocument = KnowbaseDocument.Factory.newInstance();
		Knowbase knowbase = knowbaseDocument.addNewKnowbase();
		KnowbaseNode rootNode = knowbase.addNewKnowbaseNode();
		rootNode.setTemplateName(KNOWBASE);
		rootNode.setID("ROOT");
		rootNode.setType("ROOT");
		rootNode.setIsFolder(true);

		try {
			// Order matters: getProcedureNodes walks the modality type nodes already attached to
			// the root, and getProcedureStepNodes walks the procedures under them, so each level
			// must be filled before the next one.
			getModalityTypeNodes(rootNode);
			getProcedureNodes(rootNode);

			//Depends on knowbaseTreeLevel, get ProcedureStep node data
			if (getTreeLevel() == 3) {
				getProcedureStepNodes(rootNode);
			}
		} catch (SQLException e) {
			// The error is only logged, so the caller receives whatever partial tree was built
			// before the failure.
			LOGGER.error(e.getMessage(), e);
		}

		return knowbaseDocument.xmlText();
	}

	/**
	 * For each procedure under each modality type, runs one reused statement with that pair of
	 * names and adds the distinct active step names as folders, in TreeIndex order.
	 */
	private void getProcedureStepNodes(KnowbaseNode rootNode) throws SQLException {
		String sql = "select distinct ProcedureStepName from ProcedureInfo,ProcedureStepInfo,ModalityTypeInfo,ModalityInfo where ModalityTypeInfo.ModalityTypeID=ModalityInfo.ModalityTypeID and ModalityInfo.ModalityID=ProcedureInfo.ProcedureIDType and ProcedureInfo.ProcedureID=ProcedureStepInfo.ProcedureID and ProcedureName=? and ModalityTypeName=? and ProcedureStepInfo.Status='active' order by ProcedureStepInfo.TreeIndex";

		Connection connection = ConnectionPool.getConnection();
		PreparedStatement statement = null;
		ResultSet resultSet = null;

		try {
			statement = connection.prepareStatement(sql);
			for (int i = 0; i < rootNode.getKnowbaseNodeArray().length; i++) {
				KnowbaseNode modalityTypeNode = rootNode.getKnowbaseNodeArray(i);
				for (int j = 0; j < modalityTypeNode.getKnowbaseNodeArray().length; j++) {

					// Procedures and modality types are matched by name here, because procedure
					// nodes carry IDs built by NodeIDFactory rather than database keys.
					statement.setString(1, modalityTypeNode.getKnowbaseNodeArray(j).getTemplateName());
					statement.setString(2, modalityTypeNode.getTemplateName());

					resultSet = statement.executeQuery();

					while (resultSet.next()) {
						KnowbaseNode procedureNode = modalityTypeNode.getKnowbaseNodeArray(j);
						KnowbaseNode procedureStepNode = procedureNode.addNewKnowbaseNode();
						procedureStepNode.setTemplateName(resultSet.getString("ProcedureStepName"));
						procedureStepNode.setIsFolder(true);
						// The step ID is composed by NodeIDFactory from the modality type,
						// procedure and step names, and the step's parent links point at its
						// procedure node.
						procedureStepNode.setID(NodeIDFactory.getProcedureStepNodeID(modalityTypeNode.getTemplateName(),
								procedureNode.getTemplateName(), procedureStepNode.getTemplateName()));
						procedureStepNode.setType(KnowbaseConstant.PROCEDURE_STEP);
						procedureStepNode.setParentID(modalityTypeNode.getKnowbaseNodeArray(j).getID());
						procedureStepNode.setParentType(modalityTypeNode.getKnowbaseNodeArray(j).getType());

					}
				}
			}

		} finally {
			DatabaseUtil.safeCloseAll(connection, statement, resultSet);
		}

	}

	/**
	 * For each modality type node, adds as folders the distinct procedures that have at least one
	 * active step, keyed by the numeric modality type ID.
	 */
	private void getProcedureNodes(KnowbaseNode rootNode) throws SQLException {
		String sql = "select distinct ProcedureName from ModalityTypeInfo,ModalityInfo,ProcedureInfo,ProcedureStepInfo where ModalityTypeInfo.ModalityTypeID=ModalityInfo.ModalityTypeID and ModalityInfo.ModalityID=ProcedureInfo.ProcedureIDType and ProcedureInfo.ProcedureID=ProcedureStepInfo.ProcedureID and ProcedureStepInfo.Status='active' and ModalityTypeInfo.ModalityTypeID =? order by ProcedureInfo.TreeIndex";

		Connection connection = ConnectionPool.getConnection();
		PreparedStatement statement = null;
		ResultSet resultSet = null;

		try {
			statement = connection.prepareStatement(sql);

			for (int i = 0; i < rootNode.getKnowbaseNodeArray().length; i++) {
				KnowbaseNode modalityTypeNode = rootNode.getKnowbaseNodeArray(i);
				// The modality node ID holds the ModalityTypeID string set by
				// getModalityTypeNodes; a non-numeric ID throws NumberFormatException, which
				// getCommonData does not catch.
				statement.setInt(1, Integer.valueOf(modalityTypeNode.getID()));
				resultSet = statement.executeQuery();

				while (resultSet.next()) {

					KnowbaseNode procedureNode = rootNode.getKnowbaseNodeArray(i).addNewKnowbaseNode();
					procedureNode.setTemplateName(resultSet.getString("ProcedureName"));
					procedureNode.setType(KnowbaseConstant.PROCEDURE);
					procedureNode.setIsFolder(true);

					procedureNode.setID(NodeIDFactory.getProcedureNodeID(modalityTypeNode.getTemplateName(),
							procedureNode.getTemplateName()));
					procedureNode.setParentID(rootNode.getKnowbaseNodeArray(i).getID());
					procedureNode.setParentType(rootNode.getKnowbaseNodeArray(i).getType());
				}
			}

		} finally {
			DatabaseUtil.safeCloseAll(connection, statement, resultSet);
		}

	}

	private void getModalityTypeNodes(KnowbaseNode rootNode) throws SQLException {
		// The joins keep only modality types that reach at least one procedure with a step; the
		// trailing "where 1" is a constant true condition.
		String sql = "select distinct ModalityTypeInfo.ModalityTypeID,ModalityTypeInfo.ModalityTypeName from ((ModalityTypeInfo inner join `ModalityInfo` on `ModalityTypeInfo`.`ModalityTypeID`=`ModalityInfo`.`ModalityTypeID`) inner join `ProcedureInfo` on `ModalityInfo`.`ModalityID`=`ProcedureInfo`.`ProcedureIDType`) inner join `ProcedureStepInfo` on `ProcedureInfo`.`ProcedureID`=`ProcedureStepInfo`.`ProcedureID` where 1";
		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet resultSet = null;

		try {
			connection = ConnectionPool.getConnection();
			statement = connection.prepareStatement(sql);
			resultSet = statement.executeQuery();

			while (resultSet.next()) {
				KnowbaseNode modalityTypeNode = rootNode.addNewKnowbaseNode();
				// The database key becomes the node ID, which getProcedureNodes later parses back
				// to an int.
				modalityTypeNode.setID(resultSet.getString("ModalityTypeID"));
				modalityTypeNode.setTemplateName(resultSet.getString("ModalityTypeName"));
				modalityTypeNode.setIsFolder(true);
				modalityTypeNode.setType(KnowbaseConstant.MODALITY_TYPE);
				modalityTypeNode.setParentID(rootNode.getID());
				modalityTypeNode.setParentType(rootNode.getType());
			}
		} finally {
			DatabaseUtil.safeCloseAll(connection, statement, resultSet);
		}

	}

	/**
	 * To get the knowbase data of an owner
	 *
	 * @param ownerID the owner id
	 * @param owerType the owner type
	 * @return the owner's knowbase tree data as XML text
	 */
	public String getOwnerData(int ownerID, String owerType) {
		// Any exception is logged and swallowed, leaving an empty or partial knowbase in the
		// returned XML.
		KnowbaseDocument knowbaseDocument = KnowbaseDocument.Factory.newInstance();
		Knowbase knowbase = knowbaseDocument.addNewKnowbase();

		try {
			getKnowbaseNode(ownerID, owerType, getParentType(), knowbase);

		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
		}

		return knowbaseDocument.xmlText();
	}

	/**
	 * Returns PROCEDURE at tree level 2 and PROCEDURE_STEP at level 3, so only templates attached
	 * to the current lowest frame level are loaded as top-level nodes.
	 */
	private String getParentType() {
		String parentType = KnowbaseConstant.PROCEDURE;
		if (ImpKnowbaseManager.this.getTreeLevel() == 3) {
			parentType = KnowbaseConstant.PROCEDURE_STEP;
		}
		return parentType;
	}

	/**
	 * Loads every top-level template of the owner for the given parent type, then fills each one's
	 * subtree on the same connection; the connection is closed only after the whole recursion
	 * finishes.
	 */
	private void getKnowbaseNode(int ownerID, String owerType, String parentType, Knowbase knowbase)
			throws SQLException {
		String sql = "select * from KnowbaseTemplateInfo where OwnerID=? and OwnerType=? and ParentType=? order by KnowbaseTemplateInfo.TreeIndex";
		LOGGER.debug(sql);
		Connection conn = null;
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		try {
			conn = ConnectionPool.getConnection();
			statement = conn.prepareStatement(sql);
			statement.setInt(1, ownerID);
			statement.setString(2, owerType);
			statement.setString(3, parentType);
			resultSet = statement.executeQuery();

			while (resultSet.next()) {
				KnowbaseNode node = knowbase.addNewKnowbaseNode();

				makeKnowbaseNode(resultSet, node);

			}

			// Children are loaded only after all top-level rows are read, so the recursion works
			// on the complete node array.
			for (int i = 0; i < knowbase.getKnowbaseNodeArray().length; i++) {
				getSubKnowbaseNode(ownerID, owerType, conn, knowbase.getKnowbaseNodeArray()[i]);
			}
		} finally {
			DatabaseUtil.safeCloseAll(conn, statement, resultSet);

		}
	}

	/**
	 * Child rows have ParentType TEMPLATE_NODE and ParentID equal to the parent's KTID; the method
	 * recurses depth-first and ends at nodes without children. It closes only its own statement
	 * and result set, because the connection belongs to the caller.
	 */
	private void getSubKnowbaseNode(int ownerID, String owerType, Connection conn, KnowbaseNode parentNode)
			throws SQLException {
		String sql = "select * from KnowbaseTemplateInfo where OwnerID=? and OwnerType=? and ParentType=? and ParentID=? order by KnowbaseTemplateInfo.TreeIndex";
		LOGGER.debug(sql);
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		try {

			statement = conn.prepareStatement(sql);
			statement.setInt(1, ownerID);
			statement.setString(2, owerType);
			statement.setString(3, KnowbaseConstant.TEMPLATE_NODE);
			statement.setString(4, parentNode.getID());
			resultSet = statement.executeQuery();

			while (resultSet.next()) {
				KnowbaseNode node = parentNode.addNewKnowbaseNode();
				makeKnowbaseNode(resultSet, node);
			}

			for (int i = 0; i < parentNode.getKnowbaseNodeArray().length; i++) {
				parentNode.getKnowbaseNodeArray()[i].getTemplateName();
				getSubKnowbaseNode(ownerID, owerType, conn, parentNode.getKnowbaseNodeArray()[i]);

			}

		} finally {
			DatabaseUtil.safeCloseResultSet(resultSet);
			DatabaseUtil.safeCloseStatement(statement);
		}

	}

	/**
	 * Copies one row into a node; the type is always TEMPLATE_NODE, and folder rows leave the
	 * mnemonic key, diagnosis and result unset.
	 */
	private void makeKnowbaseNode(ResultSet resultSet, KnowbaseNode node) throws SQLException {
		node.setTemplateName(resultSet.getString("TemplateName"));
		node.setID(resultSet.getString("KTID"));
		node.setType(KnowbaseConstant.TEMPLATE_NODE);
		node.setParentID(resultSet.getString("ParentID"));
		node.setParentType(resultSet.getString("ParentType"));
		node.setIsFolder(resultSet.getBoolean("IsFolder"));
		// The int owner ID reaches BigInteger through its decimal text, for example 42 becomes
		// "42" and then 42.
		node.setOwnerID(new BigInteger("" + resultSet.getInt("OwnerID")));
		node.setOwnerType(resultSet.getString("OwnerType"));

		if (!node.getIsFolder()) {
			node.setMnemonicKey(resultSet.getString("MnemonicKey"));
			node.setRadiologyDiagnose(resultSet.getString("RadiologyDiagnose"));
			node.setRadiologyResult(resultSet.getString("RadiologyResult"));
		}

	}

	/**
	 * To add the new node information into the existing knowbase tree
	 * @param  nodeXml the new created node's xml String
	 * @return  <code>String</code> the result of the dumped XML text for the inserted node
	 * @throws ServException if the XML can't be parsed or the insert fails
	 */
	public String insertNodeInto(String nodeXml) throws ServException {

		// Parsing errors become ServException before any connection is taken.
		KnowbaseNodeDocument knowbaseNodeDocument;

		try {
			knowbaseNodeDocument = KnowbaseNodeDocument.Factory.parse(nodeXml);
		} catch (XmlException e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(e.getMessage());
		}

		KnowbaseNode node = knowbaseNodeDocument.getKnowbaseNode();
		Connection connection = ConnectionPool.getConnection();
		PreparedStatement statement = null;

		String sql = "insert into KnowbaseTemplateInfo(TemplateName,ParentID,ParentType,OwnerID,OwnerType,IsFolder,RadiologyResult,RadiologyDiagnose,MnemonicKey,TreeIndex,IsInteractive) values(?,?,?,?,?,?,?,?,?,?,?)";
		try {
			statement = connection.prepareStatement(sql);
			// Auto-commit is switched off so that every row of the inserted subtree commits or
			// rolls back together.
			connection.setAutoCommit(false);
			insertNode(node, connection, statement, true);
			connection.commit();
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			DatabaseUtil.safeRollback(connection);
			throw new ServException(e.getMessage());
		} finally {
			// Auto-commit is restored before the connection goes back to the pool, on success and
			// failure alike.
			DatabaseUtil.safeSetAutoCommit(connection, true);
			DatabaseUtil.safeCloseAll(connection, statement, null);
		}
		LOGGER.debug(knowbaseNodeDocument.xmlText());
		// The returned XML is the caller's document with the new database IDs, TEMPLATE_NODE types
		// and the children's parent IDs filled in by insertNode.
		return knowbaseNodeDocument.xmlText();

	}

	/**
	 * Inserts a node and then its children in preorder on one statement. Only the top node
	 * (isFirst) is checked for a duplicate name. Each node gets TreeIndex one above the current
	 * maximum under its parent, and it takes its new KTID from the connection's last insert ID.
	 */
	private void insertNode(KnowbaseNode node, Connection connection, PreparedStatement statement, boolean isFirst)
			throws SQLException {

		if (isFirst) {
			if (isSameNameInSubNodes(node.getParentID(), node.getOwnerID().toString(), node.getIsFolder(),
					node.getTemplateName(), connection)) {
				// A folder and a template may share a name, because the check includes the folder
				// flag; the flag also picks which message is thrown.
				if (node.getIsFolder()) {
					throw new SQLException(FOLDERNAME_DOUBLEN_NAME);
				}
				throw new SQLException(KNOWBASENAME_DOUBLEN_NAME);

			}
		}
		// For a child the parent ID is the KTID just inserted, so the first child sees no rows,
		// MAX is NULL and getInt gives 0, which yields index 1; the second child then sees 1 and
		// gets 2.
		int maxTreeIndex = getMaxTreeIndexInSameNode(connection, node.getParentID());
		maxTreeIndex += 1;

		// The name is stored in escaped form, which is the same form the duplicate checks compare
		// against.
		statement.setString(1, L10NBean.escapeForSql(node.getTemplateName()));
		statement.setString(2, node.getParentID());
		statement.setString(3, node.getParentType());
		statement.setString(4, node.getOwnerID().toString());
		statement.setString(5, node.getOwnerType());
		// Booleans are written as "1" and "0".
		statement.setString(6, node.getIsFolder() ? "1" : "0");
		statement.setString(7, L10NBean.escapeForSql(node.getRadiologyResult()));
		statement.setString(8, L10NBean.escapeForSql(node.getRadiologyDiagnose()));
		statement.setString(9, L10NBean.escapeForSql(node.getMnemonicKey()));
		statement.setString(10, maxTreeIndex + "");
		statement.setString(11, node.getIsInteractive() ? "1" : "0");

		statement.executeUpdate();

		ResultSet resultSet = null;
		try {
			// LAST_INSERT_ID() is scoped to the connection, so it returns the key of the row this
			// statement just inserted.
			resultSet = statement.executeQuery("select LAST_INSERT_ID()");
			if (resultSet.next()) {

				node.setID(resultSet.getString(1));
				node.setType(KnowbaseConstant.TEMPLATE_NODE);
			}
		} finally {
			DatabaseUtil.safeCloseResultSet(resultSet);
		}
		for (int i = 0; i < node.getKnowbaseNodeArray().length; i++) {
			KnowbaseNode childNode = node.getKnowbaseNodeArray(i);
			// Children inherit the new parent ID and the parent's owner, whatever their own XML
			// says.
			childNode.setParentID(node.getID());
			childNode.setOwnerType(node.getOwnerType());
			childNode.setOwnerID(node.getOwnerID());

			insertNode(childNode, connection, statement, false);
		}
	}

	/**
	 * Returns the highest TreeIndex among rows with this ParentID across all owners and parent
	 * types. The aggregate always yields one row, and a NULL maximum reads as 0, so the starting 1
	 * survives only when the query fails. Errors are logged, not thrown, so the insert or move
	 * goes on.
	 */
	private int getMaxTreeIndexInSameNode(Connection conn, String parentID) {
		String sql = "select max(TreeIndex) maxIndex from KnowbaseTemplateInfo where ParentID = ?";
		PreparedStatement ps = null;
		ResultSet resultSet = null;
		int maxIndex = 1;
		try {
			ps = conn.prepareStatement(sql);
			ps.setString(1, parentID);
			resultSet = ps.executeQuery();
			if (resultSet.next()) {
				maxIndex = resultSet.getInt("maxIndex");
			}

		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
		} finally {

			DatabaseUtil.safeCloseResultSet(resultSet);
			DatabaseUtil.safeCloseStatement(ps);
		}
		return maxIndex;
	}

	/**
	 * Returns true when any row with the same parent, owner, folder flag and escaped name exists.
	 */
	private boolean isSameNameInSubNodes(String parentID, String ownerID, boolean isFolder, String templateName,
			Connection connection) throws SQLException {
		String sql = "select * from KnowbaseTemplateInfo where ParentID=? and OwnerID=? and IsFolder=? and TemplateName=?";
		LOGGER.debug(sql);
		PreparedStatement statement = null;
		ResultSet resultSet = null;

		try {
			statement = connection.prepareStatement(sql);
			statement.setString(1, parentID);
			// The owner ID arrives as the decimal text of the node's BigInteger and is bound as an
			// int.
			statement.setInt(2, Integer.valueOf(ownerID));
			statement.setInt(3, isFolder ? 1 : 0);
			statement.setString(4, (L10NBean.escapeForSql(templateName)));
			resultSet = statement.executeQuery();

			return resultSet.next();

		} finally {
			DatabaseUtil.safeCloseResultSet(resultSet);
			DatabaseUtil.safeCloseStatement(statement);
		}
	}

	/**
	 * Like isSameNameInSubNodes, but it skips the row whose KTID equals selfNodeID, so saving a
	 * node under its own name is not a conflict. For example, if matching rows 7 and 9 exist and
	 * self is 7, the result is true because of 9; if only 7 matches, it is false.
	 */
	private boolean isSameNameInSubNodesExceptSelf(String parentID, int ownerID, boolean isFolder, String templateName,
			Connection connection, String selfNodeID) throws SQLException {
		String sql = "select KTID from KnowbaseTemplateInfo where ParentID=? and OwnerID=? and IsFolder=? and TemplateName=?";
		LOGGER.debug(sql);
		PreparedStatement statement = null;
		ResultSet resultSet = null;

		try {
			statement = connection.prepareStatement(sql);
			statement.setString(1, parentID);
			statement.setInt(2, ownerID);
			statement.setInt(3, isFolder ? 1 : 0);
			statement.setString(4, (L10NBean.escapeForSql(templateName)));
			resultSet = statement.executeQuery();

			while (resultSet.next()) {
				String ktID = resultSet.getString("KTID");
				if (selfNodeID.equals(ktID)) {
					continue;
				} else {
					return true;
				}
			}
			return false;

		} finally {
			DatabaseUtil.safeCloseResultSet(resultSet);
			DatabaseUtil.safeCloseStatement(statement);
		}

	}

	/**
	 * Deletes a node and all its descendants in one transaction, committing only when deleteNode
	 * reports success for every node. Exceptions are logged and turn into a false result instead
	 * of being thrown.
	 */
	public boolean remove(String nodeID) {
		boolean isSuccess = false;

		Connection connection = ConnectionPool.getConnection();

		try {
			connection.setAutoCommit(false);
			isSuccess = deleteNode(nodeID, connection);

			if (isSuccess) {
				connection.commit();
			} else {
				DatabaseUtil.safeRollback(connection);
			}
		} catch (Exception e) {
			DatabaseUtil.safeRollback(connection);
			LOGGER.error(e);
			return isSuccess;
		} finally {
			DatabaseUtil.safeSetAutoCommit(connection, true);
			DatabaseUtil.safeCloseConnection(connection);
		}

		return isSuccess;
	}

	/**
	 * Removes keyword categories when the template is flagged, deletes the row, then collects the
	 * IDs of its TEMPLATE_NODE children and recurses into each. It returns false when the row does
	 * not exist, which makes remove roll back everything.
	 */
	private boolean deleteNode(String nodeID, Connection connection) throws SQLException {

		String delSql = "delete from KnowbaseTemplateInfo where KTID=?";
		String selSql = "select KTID from KnowbaseTemplateInfo where ParentType=? and ParentID=?";
		PreparedStatement delStmt = null;
		PreparedStatement selStmt = null;
		ResultSet resultSet = null;
		try {
			// A non-numeric ID throws NumberFormatException here, which remove catches as a plain
			// Exception and rolls back.
			if (isDisactiveTemplate(Integer.parseInt(nodeID), connection)) {
				deleteKnowbaseKeyword(Integer.parseInt(nodeID), connection);
			}

			delStmt = connection.prepareStatement(delSql);
			delStmt.setInt(1, Integer.valueOf(nodeID));
			if (delStmt.executeUpdate() > 0) {
				// Child IDs are fully read into a list before recursing; the lookup only needs the
				// ParentID column, not the parent row that was just deleted.
				ArrayList<String> childIDs = new ArrayList<String>();
				selStmt = connection.prepareStatement(selSql);
				selStmt.setString(1, KnowbaseConstant.TEMPLATE_NODE);
				selStmt.setString(2, nodeID);
				resultSet = selStmt.executeQuery();
				while (resultSet.next()) {
					childIDs.add(resultSet.getString("KTID"));
				}

				for (String childID : childIDs) {
					if (!deleteNode(childID, connection)) {
						return false;
					}
				}
				return true;
			} else {
				return false;
			}
		} finally {
			DatabaseUtil.safeCloseResultSet(resultSet);
			DatabaseUtil.safeCloseStatement(delStmt);
			DatabaseUtil.safeCloseStatement(selStmt);
		}
	}

	private void deleteKnowbaseKeyword(int nodeID, Connection connection) throws SQLException {
		//delete all the keyword related to inactive template 
		categoryDAO.deleteKeywordCategoryByTemplateID(nodeID, connection);

	}

	//inactive template's IsInteractive is 1
	private boolean isDisactiveTemplate(int nodeID, Connection connection) throws SQLException {
		// A missing row yields false, so no keyword deletion is attempted for it.
		String sql = "select IsInteractive from KnowbaseTemplateInfo where KTID=?";
		PreparedStatement statement = null;
		ResultSet resultSet = null;

		try {
			statement = connection.prepareStatement(sql);
			statement.setInt(1, nodeID);
			LOGGER.debug(DatabaseUtil.getFormattedSQL(statement));
			resultSet = statement.executeQuery();

			if (resultSet.next()) {
				return resultSet.getInt("IsInteractive") == 1;
			}
			return false;

		} finally {
			DatabaseUtil.safeCloseResultSet(resultSet);
			DatabaseUtil.safeCloseStatement(statement);
		}
	}

	/**
	 * Updates only the name, diagnosis, result and mnemonic key; the parent, owner and folder flag
	 * stay unchanged. It runs in auto-commit mode and returns true when a row was updated. A
	 * duplicate name or any error reaches the client as ServException carrying the message.
	 */
	public boolean nodeChanged(KnowbaseNodeInfo nodeInfo) throws ServException {
		String sql = "update KnowbaseTemplateInfo set TemplateName=?, RadiologyDiagnose=?, RadiologyResult=?, MnemonicKey=? where KTID=?";
		Connection connection = null;
		PreparedStatement statement = null;

		int nodeID = nodeInfo.nodeId;
		String templateName = L10NBean.escapeForSql(nodeInfo.templateName);
		String diagnose = L10NBean.escapeForSql(nodeInfo.diagnose);
		String result = L10NBean.escapeForSql(nodeInfo.result);
		String mnemonicKey = L10NBean.escapeForSql(nodeInfo.mnemonicKey);
		try {
			connection = ConnectionPool.getConnection();
			statement = connection.prepareStatement(sql);

			statement.setString(1, templateName);
			statement.setString(2, diagnose);
			statement.setString(3, result);
			statement.setString(4, mnemonicKey);
			statement.setInt(5, nodeID);

			// The raw name is passed because the check escapes it itself; the parent, owner and
			// folder flag come from nodeInfo, not from the stored row.
			if (isSameNameInSubNodesExceptSelf(nodeInfo.parentID, nodeInfo.ownerID, nodeInfo.isFolder,
					nodeInfo.templateName, connection, String.valueOf(nodeID))) {
				if (nodeInfo.isFolder) {
					throw new SQLException(FOLDERNAME_DOUBLEN_NAME);
				}
				throw new SQLException(KNOWBASENAME_DOUBLEN_NAME);

			}
			return statement.executeUpdate() > 0;
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(e.getMessage());

		} finally {
			DatabaseUtil.safeCloseAll(connection, statement, null);
		}

	}

	@Override
	public String setTreeLevel(int level) {
		return null;
	}

	@Override
	public int getTreeLevel() {
		// Defaults to 2; a numeric property other than 2 or 3, for example "4", also falls back to
		// 2.
		int level = 2;
		try {
			ImpClientInitiateInfo clientInitiateInfo = new ImpClientInitiateInfo();
			// A missing property makes parseInt receive null, which throws NumberFormatException
			// and takes the warning path.
			int tLevel = Integer.parseInt(clientInitiateInfo.getGlobalProperty(KnowbaseConstant.TREE_LEVEL_KEY));
			if (tLevel == 3 || tLevel == 2) {
				level = tLevel;
			}
		} catch (NumberFormatException e) {
			String warnString = "Can't parse the knowbaseTreeLevel to integer, use the default value 2 as the knowbase tree level.";
			LOGGER.warn(e.toString() + "; " + warnString);
		}
		return level;
	}

	@Override
	public KnowbaseNodeInfo[] getKnowbaseData(int ownerID, String ownerType, int pageIndex, int count) {

		final int index = pageIndex;
		final int perPageCount = count;
		Connection connection = null;
		PreparedStatement ps = null;
		ResultSet resultSet = null;
		List<KnowbaseNodeInfo> nodes = new ArrayList<KnowbaseNodeInfo>();

		try {
			StringBuilder stringBuilder = new StringBuilder();
			stringBuilder.append("select * from KnowbaseTemplateInfo where lower(OwnerType)= lower(?)");
			// The owner ID only narrows the result for the "UserManagement" owner type; other
			// owner types return templates of every owner. The owner type is compared ignoring
			// case.
			if (ownerType.equalsIgnoreCase(OWNERTYPE_USERMANAGEMENT)) {
				stringBuilder.append(" and OwnerID=");
				stringBuilder.append(ownerID);
			}

			// Rows are ordered by KTID first, so TreeIndex only breaks ties and pages stay stable
			// while nodes are moved.
			stringBuilder.append(" order by KnowbaseTemplateInfo.KTID,KnowbaseTemplateInfo.TreeIndex LIMIT ");
			stringBuilder.append(index * perPageCount);
			stringBuilder.append(" ,");
			stringBuilder.append(perPageCount);
			String sql = stringBuilder.toString();
			connection = ConnectionPool.getConnection();
			ps = connection.prepareStatement(sql);
			ps.setString(1, ownerType);
			resultSet = ps.executeQuery();
			while (resultSet.next()) {
				KnowbaseNodeInfo node = new KnowbaseNodeInfo();
				node.templateName = resultSet.getString("TemplateName") == null ? ""
						: resultSet.getString("TemplateName");

				node.nodeId = resultSet.getInt("KTID");

				node.parentID = resultSet.getString("ParentID") == null ? "" : resultSet.getString("ParentID");
				node.parentType = resultSet.getString("ParentType") == null ? "" : resultSet.getString("ParentType");
				node.isFolder = resultSet.getBoolean("IsFolder");
				node.ownerID = resultSet.getInt("OwnerID");
				node.ownerType = resultSet.getString("OwnerType") == null ? "" : resultSet.getString("OwnerType");
				node.index = resultSet.getInt("TreeIndex");
				if (!node.isFolder) {
					node.mnemonicKey = resultSet.getString("MnemonicKey") == null ? "" : resultSet
							.getString("MnemonicKey");
					node.diagnose = resultSet.getString("RadiologyDiagnose") == null ? "" : resultSet
							.getString("RadiologyDiagnose");
					node.result = resultSet.getString("RadiologyResult") == null ? "" : resultSet
							.getString("RadiologyResult");
					node.setIsInteractive(resultSet.getBoolean("IsInteractive"));
				}
				nodes.add(node);
			}
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
		} finally {
			DatabaseUtil.safeCloseAll(connection, ps, resultSet);
		}
		if (nodes.size() > 0) {
			return nodes.toArray(new KnowbaseNodeInfo[nodes.size()]);
		}

		return new KnowbaseNodeInfo[0];
	}

	@Override
	public int getRecordCount(int ownerID, String ownerType) {

		final String searchSql = "select count(*) AS NodeCount from KnowbaseTemplateInfo  where lower(OwnerType)=lower(?)";

		String sql = searchSql + " ";
		if (ownerType.equalsIgnoreCase(OWNERTYPE_USERMANAGEMENT)) {
			sql += " and OwnerID= " + ownerID;
		}
		int rows = 0;
		Connection conn = null;
		PreparedStatement st = null;
		ResultSet rs = null;
		try {
			conn = ConnectionPool.getConnection();
			st = conn.prepareStatement(sql);
			st.setString(1, ownerType);
			rs = st.executeQuery();
			while (rs.next()) {
				rows = rs.getInt("NodeCount");
			}
		} catch (SQLException ex) {
			LOGGER.error(ex, ex);

		} finally {
			DatabaseUtil.safeCloseAll(conn, st, rs);
		}
		return rows;
	}

	/*
	 * Swaps the tree index of the selected node with the previous node; if both indexes are equal,
	 * the previous node gets the next free index of the parent.
	 */
	public boolean ascendKnowbaseNodeIndex(String parentNodeID, String previousNodeID, String selectedNodeID) {
		Connection connection = null;
		PreparedStatement ps = null;
		PreparedStatement updateStatment = null;
		ResultSet resultSet = null;
		try {
			String searchSql = "select KTID,TreeIndex from KnowbaseTemplateInfo where ParentID=? and (KTID=? or KTID=?) order by KnowbaseTemplateInfo.KTID";
			connection = ConnectionPool.getConnection();
			// Auto-commit is switched off so both index updates commit together, and
			// getMaxTreeIndexInSameNode sees them on the same connection.
			DatabaseUtil.safeSetAutoCommit(connection, false);
			ps = connection.prepareStatement(searchSql);
			ps.setString(1, parentNodeID);
			ps.setInt(2, Integer.valueOf(previousNodeID));
			ps.setInt(3, Integer.valueOf(selectedNodeID));
			resultSet = ps.executeQuery();

			int firstNodeTreeIndex = 0;
			int secondNodeTreeIndex = 0;
			while (resultSet.next()) {
				// Rows come back in KTID order, not by role, so each row is matched to its node by
				// ID.
				if (resultSet.getInt("KTID") == Integer.parseInt(previousNodeID)) {
					firstNodeTreeIndex = resultSet.getInt("TreeIndex");
					continue;
				}
				if (resultSet.getInt("KTID") == Integer.parseInt(selectedNodeID)) {
					secondNodeTreeIndex = resultSet.getInt("TreeIndex");
					continue;
				}
			}

			String updateSql = "update KnowbaseTemplateInfo set TreeIndex=? where KTID=?";
			updateStatment = connection.prepareStatement(updateSql);

			// Example: previous at 3 and selected at 5 leaves previous at 5 and selected at 3.
			if (firstNodeTreeIndex != secondNodeTreeIndex) {
				updateStatment.setFloat(1, secondNodeTreeIndex);
				updateStatment.setInt(2, Integer.valueOf(previousNodeID));
				updateStatment.executeUpdate();

				updateStatment.setFloat(1, firstNodeTreeIndex);
				updateStatment.setInt(2, Integer.valueOf(selectedNodeID));
				updateStatment.executeUpdate();
			} else {
				// With equal indexes, such as both at 1 under a parent whose maximum is 2,
				// previous gets 3 and so moves after the selected node.
				int newMaxTreeIndex = getMaxTreeIndexInSameNode(connection, parentNodeID);
				newMaxTreeIndex += 1;
				updateStatment.setFloat(1, newMaxTreeIndex);
				updateStatment.setInt(2, Integer.valueOf(previousNodeID));
				updateStatment.executeUpdate();
			}

			connection.commit();
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			DatabaseUtil.safeRollback(connection);
			return false;
		} finally {
			DatabaseUtil.safeSetAutoCommit(connection, true);
			DatabaseUtil.safeCloseStatement(updateStatment);
			DatabaseUtil.safeCloseAll(connection, ps, resultSet);
		}
		return true;
	}

	/*
	 * Swaps the tree index of the selected node with the next node; if both indexes are equal,
	 * the selected node gets the next free index of the parent.
	 */
	public boolean descendKnowbaseNodeIndex(String parentNodeID, String nextNodeID, String selectedNodeID) {
		Connection connection = null;
		PreparedStatement ps = null;
		PreparedStatement updateStatment = null;
		ResultSet resultSet = null;
		try {
			String searchSql = "select KTID,TreeIndex from KnowbaseTemplateInfo where ParentID=? and (KTID=? or KTID=?) order by KnowbaseTemplateInfo.KTID";
			connection = ConnectionPool.getConnection();
			DatabaseUtil.safeSetAutoCommit(connection, false);
			ps = connection.prepareStatement(searchSql);
			ps.setString(1, parentNodeID);
			ps.setInt(2, Integer.valueOf(nextNodeID));
			ps.setInt(3, Integer.valueOf(selectedNodeID));
			resultSet = ps.executeQuery();

			int nextNodeTreeIndex = 0;
			int selectedNodeTreeIndex = 0;
			while (resultSet.next()) {
				if (resultSet.getInt("KTID") == Integer.parseInt(nextNodeID)) {
					nextNodeTreeIndex = resultSet.getInt("TreeIndex");
					continue;
				}
				if (resultSet.getInt("KTID") == Integer.parseInt(selectedNodeID)) {
					selectedNodeTreeIndex = resultSet.getInt("TreeIndex");
					continue;
				}
			}

			String updateSql = "update KnowbaseTemplateInfo set TreeIndex=? where KTID=?";
			updateStatment = connection.prepareStatement(updateSql);

			// Example: next at 4 and selected at 2 leaves next at 2 and selected at 4.
			if (nextNodeTreeIndex != selectedNodeTreeIndex) {
				updateStatment.setFloat(1, selectedNodeTreeIndex);
				updateStatment.setInt(2, Integer.valueOf(nextNodeID));
				updateStatment.executeUpdate();

				updateStatment.setFloat(1, nextNodeTreeIndex);
				updateStatment.setInt(2, Integer.valueOf(selectedNodeID));
				updateStatment.executeUpdate();
			} else {
				// With equal indexes the selected node, not the next one, moves to one past the
				// parent's maximum, which places it after the next node.
				int newMaxTreeIndex = getMaxTreeIndexInSameNode(connection, parentNodeID);
				newMaxTreeIndex += 1;
				updateStatment.setFloat(1, newMaxTreeIndex);
				updateStatment.setInt(2, Integer.valueOf(selectedNodeID));
				updateStatment.executeUpdate();
			}

			connection.commit();
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			DatabaseUtil.safeRollback(connection);
			return false;
		} finally {
			DatabaseUtil.safeSetAutoCommit(connection, true);
			DatabaseUtil.safeCloseStatement(updateStatment);
			DatabaseUtil.safeCloseAll(connection, ps, resultSet);
		}
		return true;
	}

}
