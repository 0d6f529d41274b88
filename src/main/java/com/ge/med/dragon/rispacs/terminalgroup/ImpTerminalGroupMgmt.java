/*
 * Exposes create, read, update and delete of terminal groups as a SOAP web service whose contract
 * is TerminalGroupMgmtOperations. Each operation forwards to one TerminalGroupDao created with the
 * instance. Any SQLException is logged with its stack trace and rethrown as a ServException that
 * carries only the message. Other exceptions are not caught.
 */
package com.ge.med.dragon.rispacs.terminalgroup;

import com.ge.med.ServException;

import java.sql.SQLException;
import java.util.List;

import javax.jws.WebService;

import org.apache.log4j.Logger;

@WebService(name = "TerminalGroupMgmtService", targetNamespace = "http://vendor.example/rispacs/", endpointInterface = "com.ge.med.dragon.rispacs.terminalgroup.TerminalGroupMgmtOperations")
public class ImpTerminalGroupMgmt implements TerminalGroupMgmtOperations {
	private static final Logger logger = Logger.getLogger(ImpTerminalGroupMgmt.class);
	
	/**
	 * Holds no connection itself; each DAO call borrows and releases its own, and the DAO keeps no
	 * per-call state.
	 */
	private TerminalGroupDao dao;
	
	public ImpTerminalGroupMgmt() {
		dao = new TerminalGroupDao();
	}
	
	@Override
	public void addTerminalGroup(TerminalGroupInfo terminalGroup) throws ServException {
		try {
			dao.addTerminalGroup(terminalGroup);
		} catch (SQLException ex) {
			logger.error(ex.getMessage(), ex);
			throw new ServException(ex.getMessage());
		}		
	}

	@Override
	public void deleteTerminalGroup(int terminalGroupID) throws ServException {
		try {
			dao.deleteTerminalGroup(terminalGroupID);
		} catch (SQLException ex) {
			logger.error(ex.getMessage(), ex);
			throw new ServException(ex.getMessage());
		}		
	}

	@Override
	public TerminalGroupInfo[] getAllTerminalGroups() throws ServException {
		TerminalGroupInfo[] terminalGroups = null;
		try {
			List<TerminalGroupInfo> terminalGroupList = dao.getAllTerminalGroups();
			// Turns the DAO list into the array the service returns; no groups gives an empty
			// array, not null.
			terminalGroups = terminalGroupList.toArray(new TerminalGroupInfo[terminalGroupList.size()]);
		} catch (SQLException ex) {
			logger.error(ex.getMessage(), ex);
			throw new ServException(ex.getMessage());
		}
		return terminalGroups;
	}

	@Override
	public TerminalGroupInfo getTerminalGroupByID(int terminalGroupID)
			throws ServException {
		try {
			// When no group matches, the DAO returns an empty TerminalGroupInfo, not null or an
			// error.
			return dao.getTerminalGroupByID(terminalGroupID);
		} catch (SQLException ex) {
			logger.error(ex.getMessage(), ex);
			throw new ServException(ex.getMessage());
		}		
	}

	@Override
	public TerminalGroupInfo getTerminalGroupByName(String terminalGroupName)
			throws ServException {
		try {
			return dao.getTerminalGroupByName(terminalGroupName);
		} catch (SQLException ex) {
			logger.error(ex.getMessage(), ex);
			throw new ServException(ex.getMessage());
		}		
	}

	@Override
	public void updateTerminalGroup(TerminalGroupInfo terminalGroup) throws ServException {
		try {
			dao.updateTerminalGroup(terminalGroup);
		} catch (SQLException ex) {
			logger.error(ex.getMessage(), ex);
			throw new ServException(ex.getMessage());
		}		
	}
}
