/*
 * Reads the stored properties of one operation event from the audit database and returns them as
 * EventProp objects. A single shared instance is created lazily by getInstance.
 */
package com.ge.med.dragon.rispacs.audittrail;

import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.audittrail.exception.AuditException;
import com.ge.med.dragon.rispacs.db.tableviewman.TVMbase;
import com.ge.med.message.Messages;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class OperationEventPropTM extends TVMbase{

    private static OperationEventPropTM operationEventPropTM;
    
    private static final Logger logger = Logger.getLogger(OperationEventPropTM.class);
 
    /**
     * Holds the localized failure message, loaded once when the class initializes.
     */
    private static final String ACQUIRE_OPERATIONEVENTPROP_FAILED = Messages.getString("OperationEventPropTM.OperationEventPropTM.ACQUIRE_OPERATIONEVENTPROP_FAILED");
    
    public static OperationEventPropTM getInstance()
    {
        if (operationEventPropTM == null)
        {
           operationEventPropTM = new OperationEventPropTM();
        }
        
        return operationEventPropTM;
    } 
    
    /**
     * Runs one parameterized query on an audit connection and builds one EventProp per row, in the
     * order the database returns them; no rows gives an empty array.
     */
    public EventProp[] acquireOperationEventProp(int operationEventId) throws AuditException
    {
		Connection con = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;

		StringBuffer buffer = new StringBuffer();
		
		buffer.append(" SELECT OperEPropName, OperEPropValue, OperEPropOldValue FROM ");
		buffer.append(" OperationEventProp ");
		buffer.append(" where OperEID = ?");
			
		ArrayList list = new ArrayList();
		
		try 
		{
			con = ConnectionPool.getAuditConnection();
			logger.debug(buffer.toString());
			pstmt = con.prepareStatement(buffer.toString());
			pstmt.setInt(1, operationEventId);
			
			rs = pstmt.executeQuery();
			
			while(rs.next())
			{
				EventProp operEventProp = new EventProp();
				
				// A null name or value leaves that field as the no-argument EventProp constructor
				// set it.
				if (rs.getString("OperEPropName") != null)
				{
					operEventProp.name = rs.getString("OperEPropName");
				}
				
				if (rs.getString("OperEPropValue") != null)
				{
					operEventProp.value = rs.getString("OperEPropValue");
				}
				
				if (rs.getString("OperEPropOldValue") != null)
				{
					operEventProp.oldValue = rs.getString("OperEPropOldValue");
				}
				else
				{
					// A missing old value becomes an empty string instead of staying unset.
					operEventProp.oldValue = "";
				}
				
				list.add(operEventProp);
			}
		}
		catch (SQLException e)
		{
			logger.error(e.getMessage(), e);
			// The SQLException is logged here and replaced by an AuditException carrying only the
			// localized message.
			throw new AuditException(ACQUIRE_OPERATIONEVENTPROP_FAILED);
		}
		finally
		{
			// Closes result set, statement and connection in reverse order of opening, on success
			// and failure alike.
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(pstmt);
			DatabaseUtil.safeCloseConnection(con);
		}

		return(EventProp[]) list.toArray(new EventProp[] {});
    }
    
}
