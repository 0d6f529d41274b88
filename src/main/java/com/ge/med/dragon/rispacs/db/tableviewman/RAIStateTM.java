/*
 * Stores and loads the RAI state rows that belong to one function. The caller passes in the
 * connection and keeps ownership of it, while each method closes only its own statements and
 * result sets. insert picks the next StateID from the current maximum, and update rewrites a row
 * by its StateID. getStatesList reads a function's states in StateIndex order, then links each
 * active state to the next active one in a circular chain. The table name is set once, when
 * instance() first creates the singleton.
 */
package com.ge.med.dragon.rispacs.db.tableviewman;

import com.ge.med.ServException;
import com.ge.med.dragon.rispacs.report.rai.StatesDocument;
import com.ge.med.dragon.rispacs.report.rai.StatesDocument.States;
import com.ge.med.message.Messages;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public final class RAIStateTM extends TVMbase {
    private static final Logger LOGGER = Logger.getLogger(RAIStateTM.class);
    /**
     * Message text is looked up once, when the class loads, and is used when the MAX(StateID)
     * query returns no row.
     */
    private static final String GET_MAX_STATE_ID_ERROR = Messages.getString("RAIStateTM.GetMAXStateIDError"); //$NON-NLS-1$
    private static RAIStateTM inst;

    private RAIStateTM() {
    }

    /**
     * Synchronized so that concurrent first calls create a single instance and set its table name
     * only once.
     */
    public static synchronized RAIStateTM instance() {
        if (inst == null) {
            inst = new RAIStateTM();
            inst.setTableName("RAIState"); //$NON-NLS-1$
        }
        return inst;
    }

    /**
     * Writes a new state for functionID and returns the StateID it assigned; the statement and
     * result set are closed in finally, but the connection is left open for the caller.
     */
    public int insert(States states, int functionID, Connection connection) throws ServException, SQLException {
        String GET_STATEID_SQL = "SELECT MAX(StateID) FROM RAIState";
        PreparedStatement ps = null;
        PreparedStatement ps2 = null;
        ResultSet rs = null;
        try {
            ps = connection.prepareStatement(GET_STATEID_SQL);
            rs = ps.executeQuery();
            if (rs.next()) {
                // MAX over an empty table yields SQL NULL, which getInt reads as 0, so the first
                // state gets ID 1; with an existing maximum of 7 the new row gets 8.
                int stateID = rs.getInt(1) + 1;
                String INSERT_RAI_STATE_SQL =
                        "insert into RAIState(StateID,FunctionID,IsActive,StateIndex,DisplayName) " + //$NON-NLS-1$
                                " value(?, ?, ?, ?, ?)"; //$NON-NLS-1$
                LOGGER.debug(INSERT_RAI_STATE_SQL);
                ps2 = connection.prepareStatement(INSERT_RAI_STATE_SQL);
                ps2.setInt(1, stateID);
                ps2.setInt(2, functionID);
                ps2.setBoolean(3, states.getIsActive());
                ps2.setInt(4, states.getIndex());
                ps2.setString(5, states.getDisplayName());
                ps2.executeUpdate();
                return stateID;
            } else {
                // Reached only if the aggregate query returns no row at all.
                throw new ServException(GET_MAX_STATE_ID_ERROR);
            }

        } finally {
            DatabaseUtil.safeCloseResultSet(rs);
            DatabaseUtil.safeCloseStatement(ps);
            DatabaseUtil.safeCloseStatement(ps2);
        }
    }

    /**
     * Matches the row by the StateID carried inside states and overwrites all four other columns,
     * functionID included; no row-count check is made, so an unknown StateID updates nothing
     * without an error.
     */
    public void update(States states, int functionID, Connection connection) throws SQLException {
        String sql =
                "update RAIState set FunctionID=?, IsActive=?, StateIndex=?, DisplayName=? where stateID=?";
        LOGGER.debug(sql);
        PreparedStatement ps = null;
        try {
            ps = connection.prepareStatement(sql);
            ps.setInt(1, functionID);
            ps.setBoolean(2, states.getIsActive());
            ps.setInt(3, states.getIndex());
            ps.setString(4, states.getDisplayName());
            ps.setInt(5, states.getStateID());
            ps.executeUpdate();
        } finally {
            DatabaseUtil.safeCloseStatement(ps);
        }
    }

    /**
     * Returns an empty array when the function has no states; the order by StateIndex sets the
     * list order that setPreNextState walks.
     */
    public States[] getStatesList(int functionID, Connection connection) throws SQLException {
        String sql = "select * from RAIState where FunctionID = ? order by StateIndex";
        List<States> statesList = new ArrayList<States>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = connection.prepareStatement(sql);
            ps.setInt(1, functionID);
            rs = ps.executeQuery();
            while (rs.next()) {
                // Each state is added to its own new StatesDocument, so the returned objects do
                // not share a parent document.
                States state = StatesDocument.Factory.newInstance().addNewStates();
                state.setStateID(rs.getInt("StateID"));
                state.setIsActive(rs.getBoolean("IsActive"));
                state.setIndex(rs.getInt("StateIndex"));
                state.setDisplayName(rs.getString("DisplayName"));
                statesList.add(state);
            }
        } finally {
            DatabaseUtil.safeCloseResultSet(rs);
            DatabaseUtil.safeCloseStatement(ps);
        }
        // Linking runs only after the whole list is read, because each state's links depend on its
        // neighbours further along the list.
        this.setPreNextState(statesList);
        return statesList.toArray(new States[statesList.size()]);
    }

    /**
     * For each active state, this scans forward with wrap-around to the next active state, so the
     * last active state links back to the first. For example, with active IDs 10 and 12 around an
     * inactive state, 10 gets next 12 and 12 gets pre 10, then 12 gets next 10 and 10 gets pre 12.
     * A lone active state links to itself.
     */
    private void setPreNextState(List<States> statesList) {
        for (int i = 0; i < statesList.size(); i++) {
            States currentState = statesList.get(i);
            if (currentState.getIsActive()) {
                //find the next active state ID
                int nextIndex = (i + 1 == statesList.size()) ? 0 : i + 1;
                States nextState = statesList.get(nextIndex);
                // This loop always ends, because the scan returns to the current state, which is
                // active, after at most one full pass.
                while (!nextState.getIsActive()) {
                    nextIndex = (nextIndex + 1 == statesList.size()) ? 0 : nextIndex + 1;
                    nextState = statesList.get(nextIndex);
                }
                currentState.setNextState(nextState.getStateID());
                nextState.setPreState(currentState.getStateID());

            } else {
                //for an inactive state, just set next and pre states as itself.
                currentState.setNextState(currentState.getIndex());
                currentState.setPreState(currentState.getIndex());
            }
        }
    }
}
