package com.ge.med.xds;

import com.ge.med.util.DatabaseUtil;
import com.ge.med.xds.assembler.MetadataAssemblerHelper;
import com.ge.med.xds.connection.ConnectionPool;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.openehealth.ipf.commons.ihe.xds.core.metadata.Code;

/**
 * The fixed XDS codes (class code, format code, unique id prefixes, source id, assigning
 * authority, ...) configured in table xds_code, grouped by code name (a DocumentEntryField,
 * FolderField or SubmissionSetField name). Each group is read from the database when first asked
 * for and then kept; the codes of a name come in the order of their id.
 */
public final class XDSCodeMgr {

	private static final Logger LOGGER = Logger.getLogger(XDSCodeMgr.class);

	private static final String SELECT_CODES_BY_NAME = "select xds_code_id, code, display_name, scheme_name from xds_code where code_name=? order by xds_code_id";

	private static XDSCodeMgr instance;

	/**
	 * Only read and changed inside the synchronized getCode.
	 */
	private final Map<String, Map<Integer, Code>> codes = new LinkedHashMap<String, Map<Integer, Code>>();

	private XDSCodeMgr() {
	}

	/**
	 * Synchronized, so concurrent first calls still share one instance.
	 */
	public static synchronized XDSCodeMgr getInstance() {
		if (instance == null) {
			instance = new XDSCodeMgr();
		}
		return instance;
	}

	/**
	 * The codes configured under the name, keyed by their id; an empty map when none is (or the
	 * database cannot be read, which is logged and retried on the next call).
	 */
	public synchronized Map<Integer, Code> getCode(String codeName) {
		// A cached map is returned itself, so a change a caller makes to it is seen by later
		// callers.
		Map<Integer, Code> result = codes.get(codeName);
		if (result == null) {
			try {
				result = loadCodes(codeName);
				// Empty results are not cached. A name configured later is found without a
				// restart, at the cost of a query on every call until then.
				if (!result.isEmpty()) {
					codes.put(codeName, result);
				}
			} catch (SQLException e) {
				LOGGER.error("Can not read the XDS codes of " + codeName, e);
				result = Collections.emptyMap();
			}
		}
		return result;
	}

	private Map<Integer, Code> loadCodes(String codeName) throws SQLException {
		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet rs = null;
		Map<Integer, Code> result = new LinkedHashMap<Integer, Code>();
		try {
			connection = ConnectionPool.getConnection();
			// A null connection becomes an SQLException, so getCode logs it and answers an empty
			// map.
			if (connection == null) {
				throw new SQLException("no connection in the XDS connection pool");
			}
			statement = connection.prepareStatement(SELECT_CODES_BY_NAME);
			statement.setString(1, codeName);
			rs = statement.executeQuery();
			while (rs.next()) {
				Code code = MetadataAssemblerHelper.assembleCode(rs.getString("code"),
						rs.getString("display_name"), rs.getString("scheme_name"));
				// Rows with an empty code are skipped, since assembleCode gives null for them.
				if (code != null) {
					result.put(Integer.valueOf(rs.getInt("xds_code_id")), code);
				}
			}
			return result;
		} finally {
			DatabaseUtil.safeCloseAll(connection, statement, rs);
		}
	}
}
