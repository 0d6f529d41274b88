/*
 * Lets callers create, update and look up departments and persons by their business code, and list
 * active procedure steps by step code. Department and person calls first fill defaults into the
 * passed object. They then look up existing records by code through the OrgInfoMgmt or PersonMgmt
 * service from ServiceFactory, and act only when the match count fits: zero to add, exactly one to
 * update. Failures surface as a ServException carrying one of the code constants: a ServException
 * raised inside the try passes through unchanged, and any other exception becomes SERVER_ERROR.
 * Procedure steps are read directly with SQL built from the non-empty fields of a
 * ProcedureStepItem.
 */
package com.ge.med.dragon.rispacs.integration.catalogsync;

import com.ge.med.AuditCommon;
import com.ge.med.ServException;
import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.ris.utils.StringTools;
import com.ge.med.dragon.rispacs.service.ServiceFactory;
import com.ge.med.dragon.rispacs.staff.MultiPagePersonInfo;
import com.ge.med.dragon.rispacs.staff.OrgInfo;
import com.ge.med.dragon.rispacs.staff.OrgInfoMgmtOperations;
import com.ge.med.dragon.rispacs.staff.OrgRelation;
import com.ge.med.dragon.rispacs.staff.PersonInfo;
import com.ge.med.dragon.rispacs.staff.PersonMgmtOperations;
import com.ge.med.dragon.rispacs.staff.PersonQuery;

import com.ge.med.message.Messages;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import javax.jws.WebService;

import org.apache.log4j.Logger;

@WebService(
		targetNamespace = "http://med.ge.com/rispacs/", 
		endpointInterface = "com.ge.med.dragon.rispacs.integration.catalogsync.DataSyncMgtOperations",
		name = "DataSyncMgtService")
public class ImpDataSyncMgt implements DataSyncMgtOperations {
	private static final Logger LOGGER = Logger.getLogger(ImpDataSyncMgt.class);
	/**
	 * These are the error codes used as the first ServException argument. DUPLICATE_CODE means a
	 * code already matches records, INACCURATE_CODE means an update found no record, EMPTY_CODE
	 * means a blank code, and SERVER_ERROR covers everything else.
	 */
	private static final String DUPLICATE_CODE = "DUPLICATE_CODE";
	private static final String INACCURATE_CODE = "INACCURATE_CODE";
	private static final String EMPTY_CODE = "EMPTY_CODE";
	private static final String SERVER_ERROR = "SERVER_ERROR";
	/**
	 * Read from the Messages bundle once, when the class loads. It is used as the relation name
	 * when a department arrives without relations.
	 */
	private static final String ORG_RELEATION_DEFAULT = Messages.getString("ImpCatalogSync.DefaultOrgRelation");
	private static final String ACTIVE = "active";

	@Override
	public void addDepartment(OrgInfo orgInfo, AuditCommon audit) throws ServException {
		// This check runs before the try, so EMPTY_CODE reaches the caller without being logged. A
		// null orgInfo fails here with an unwrapped NullPointerException.
		if(StringTools.isEmpty(orgInfo.orgCode)) {
			throw new ServException(EMPTY_CODE, "OrgCode is empty!");
		}
		if(StringTools.isEmpty(orgInfo.orgStatus)) {
			orgInfo.orgStatus = ACTIVE;
		}
		try {
			OrgInfoMgmtOperations orgService = (OrgInfoMgmtOperations) ServiceFactory.getService("OrgInfoMgmt");
			// The match count decides the outcome: 0 creates the department, and 1 or more throws
			// DUPLICATE_CODE with the count in the message.
			OrgInfo[] orgs = orgService.getOrgInfoByCode(orgInfo.orgCode);
			
			if(orgInfo.orgRelations == null || orgInfo.orgRelations.length == 0) {
				// This changes the caller's object and gives every department passed on to the
				// service at least one relation.
				orgInfo.orgRelations = new OrgRelation[]{new OrgRelation(ORG_RELEATION_DEFAULT, 0)};
			}
			if(orgs.length == 0){
				orgService.createOrgInfo(orgInfo);
			} else if(orgs.length == 1) {
				throw new ServException(DUPLICATE_CODE,
						"There is one department which OrgCode is : "
						+ orgInfo.orgCode);
			} else if(orgs.length > 1) {
				throw new ServException(DUPLICATE_CODE, "There are "
						+ orgs.length
						+ " departments which OrgCode is : "
						+ orgInfo.orgCode);
			}
		} catch (Exception ex) {
			LOGGER.error(ex.getMessage(), ex);
			// A ServException thrown above keeps its code. Only other exceptions are rewrapped as
			// SERVER_ERROR with the original message.
			if(ex instanceof ServException) {
				throw (ServException)ex;
			}
			throw new ServException(SERVER_ERROR,
					ex.getMessage());
		}
	}

	@Override
	public void updateDepartment(OrgInfo orgInfo, AuditCommon audit) throws ServException {
		if(StringTools.isEmpty(orgInfo.orgCode)) {
			throw new ServException(EMPTY_CODE, "OrgCode is empty!");
		}
		if(StringTools.isEmpty(orgInfo.orgStatus)) {
			orgInfo.orgStatus = ACTIVE;
		}
		try {
			OrgInfoMgmtOperations orgService = (OrgInfoMgmtOperations) ServiceFactory.getService("OrgInfoMgmt");
			OrgInfo[] orgs = orgService.getOrgInfoByCode(orgInfo.orgCode);
			
			if(orgInfo.orgRelations == null || orgInfo.orgRelations.length == 0) {
				orgInfo.orgRelations = new OrgRelation[]{new OrgRelation(ORG_RELEATION_DEFAULT, 0)};
			}
			
			if(orgs.length == 1) {
				// The caller identifies the department only by code, so the stored orgID is copied
				// onto the incoming object to let updateOrgInfo target the existing record.
				orgInfo.orgID = orgs[0].orgID;
				orgService.updateOrgInfo(orgInfo);
			} else if(orgs.length == 0) {
				throw new ServException(INACCURATE_CODE,
						"The department which OrgCode is : "
						+ orgInfo.orgCode
						+ " does not exist!");
			} else if(orgs.length > 1) {
				throw new ServException(DUPLICATE_CODE, "There are "
						+ orgs.length
						+ " departments which OrgCode is : "
						+ orgInfo.orgCode);
			}
		} catch (Exception ex) {
			LOGGER.error(ex.getMessage(), ex);
			if(ex instanceof ServException) {
				throw (ServException)ex;
			}
			throw new ServException(SERVER_ERROR,
					ex.getMessage());
		}
	}

	@Override
	public OrgInfo[] getDepartmentByCode(String orgCode, AuditCommon audit) throws ServException {
		OrgInfoMgmtOperations orgService;
		try {
			orgService = (OrgInfoMgmtOperations) ServiceFactory.getService("OrgInfoMgmt");
			// There is no empty-code check here: the code goes to getOrgInfoByCode as given, and
			// its array is returned unchanged.
			return orgService.getOrgInfoByCode(orgCode);
		} catch (Exception ex) {
			LOGGER.error(ex.getMessage(), ex);
			if(ex instanceof ServException) {
				throw (ServException)ex;
			}
			throw new ServException(SERVER_ERROR,
					ex.getMessage());
		}
	}

	@Override
	public void addPerson(PersonInfo personInfo, AuditCommon audit) throws ServException {
		if(StringTools.isEmpty(personInfo.personCode)) {
			throw new ServException(EMPTY_CODE, "PersonCode is empty!");
		}
		try {
			PersonMgmtOperations personService = (PersonMgmtOperations) ServiceFactory.getService("PersonMgmt");
			// These defaults are written into the caller's PersonInfo before the duplicate check,
			// so they remain on the object even when the call then throws.
			if(StringTools.isEmpty(personInfo.status)) {
				personInfo.status = ACTIVE;
			}
			if(StringTools.isEmpty(personInfo.birthDay)) {
				personInfo.birthDay = "1900-01-01";
			}
			
			PersonQuery pq = new PersonQuery();
			pq.personCode = personInfo.personCode;
			// A single queryPerson call with the fixed arguments 1 and 100000 supplies the
			// matches. A count of 0 adds the person, and 1 or more throws DUPLICATE_CODE.
			MultiPagePersonInfo personPage = personService.queryPerson(pq, 1, 100000);
			
			PersonInfo[] persons = personPage.persons;
			if(persons.length == 0) {
				personService.addPerson(personInfo);
			} else if(persons.length == 1) {
				throw new ServException(DUPLICATE_CODE, "There is one Person which PersonCode is : "
						+ personInfo.personCode);
			} else if(persons.length > 1) {
				throw new ServException(DUPLICATE_CODE, "There are "
						+ persons.length
						+ " Persons which PersonCode is : "
						+ personInfo.personCode);
			}
		} catch (Exception ex) {
			LOGGER.error(ex.getMessage(), ex);
			if(ex instanceof ServException) {
				throw (ServException)ex;
			}
			throw new ServException(SERVER_ERROR,
					ex.getMessage());
		}
	}

	@Override
	public void updatePerson(PersonInfo personInfo, AuditCommon audit) throws ServException {
		if(StringTools.isEmpty(personInfo.personCode)) {
			throw new ServException(EMPTY_CODE, "PersonCode is empty!");
		}
		try {
			PersonMgmtOperations personService = (PersonMgmtOperations) ServiceFactory.getService("PersonMgmt");
			if(StringTools.isEmpty(personInfo.status)) {
				personInfo.status = ACTIVE;
			}
			if(StringTools.isEmpty(personInfo.birthDay)) {
				personInfo.birthDay = "1900-01-01";
			}
			
			PersonQuery pq = new PersonQuery();
			pq.personCode = personInfo.personCode;
			MultiPagePersonInfo personPage = personService.queryPerson(pq, 1, 100000);
			
			PersonInfo[] persons = personPage.persons;
			if(persons.length == 1) {
				// As with departments, the stored personID is copied over so that updatePerson
				// changes the matched record.
				personInfo.personID = persons[0].personID;
				personService.updatePerson(personInfo);
			} else if (persons.length == 0) {
				throw new ServException(INACCURATE_CODE,
						"The Person which PersonCode is : "
						+ personInfo.personCode
						+ " does not exist");
			} else if(persons.length > 1) {
				throw new ServException(DUPLICATE_CODE, "There are "
						+ persons.length
						+ " Persons which PersonCode is : "
						+ personInfo.personCode);
			}
		} catch (Exception ex) {
			LOGGER.error(ex.getMessage(), ex);
			if(ex instanceof ServException) {
				throw (ServException)ex;
			}
			throw new ServException(SERVER_ERROR,
					ex.getMessage());
		}
	}

	@Override
	public PersonInfo[] getPersonByCode(String personCode, AuditCommon audit) throws ServException {
		PersonMgmtOperations personService;
		try {
			personService = (PersonMgmtOperations) ServiceFactory.getService("PersonMgmt");
			PersonQuery pq = new PersonQuery();
			pq.personCode = personCode;
			MultiPagePersonInfo personPage = personService.queryPerson(pq, 1, 100000);
			// The persons array from the page is returned as is. Unlike add and update, no
			// empty-code check is made.
			return personPage.persons;
		} catch (Exception ex) {
			LOGGER.error(ex.getMessage(), ex);
			if(ex instanceof ServException) {
				throw (ServException)ex;
			}
			throw new ServException(SERVER_ERROR,
					ex.getMessage());
		}
	}

	@Override
	public ProcedureStepItem[] getProcedureStepsByCode(String procedureStepCode, AuditCommon audit) throws ServException {
		// Only procedureStepCode is set, so exactly one filter is added. For example, code "X1"
		// gives params ["X1"], bound to the single placeholder.
		ProcedureStepItem item = new ProcedureStepItem();
		item.procedureStepCode = procedureStepCode;
		return getProcedureStepItems(item);
	}
	
	private ProcedureStepItem[] getProcedureStepItems(ProcedureStepItem queryCondt) throws ServException {
		// The base query joins active steps to their procedure, modality and modality department,
		// limited to valid modalities. In some places the tab characters are the only whitespace
		// between concatenated fragments, so removing them would run tokens together.
		String sql = " SELECT ps.ProcedureStepID, ps.ProcedureStepName, " +
				"ps.procedurestep_code  " +
				"\t\t, p.ProcedureID, p.ProcedureName, m.ModalityID, m.ModalityName " +
				"\t\t, m.ModalityLocation, m.deptid, md.deptName " +
				"FROM ProcedureStepInfo ps " +
				"\t\tINNER JOIN ProcedureInfo p on ps.ProcedureID = p.ProcedureID" +
				"\t\tINNER JOIN ModalityInfo m on p.ProcedureIDType = m.ModalityID" +
				"\t\tINNER JOIN modalitydept md on md.deptid = m.deptid " +
				"WHERE ps.Status = 'active'   " +
				"AND m.is_valid = 1";
		
		Connection con = ConnectionPool.getConnection();
		List<ProcedureStepItem> pss = new ArrayList<ProcedureStepItem>();
		// params holds values in the same order that their ? placeholders are appended to sql, and
		// value i is bound to placeholder i + 1.
		List<String> params = new ArrayList<String>();

		PreparedStatement st = null;
		ResultSet rs = null;
		
		try {
			// procedureId and procedureName each feed two clauses, one on the step and one on the
			// procedure. When either is set, a row must match both columns, and the value is added
			// to params twice.
			if (!StringTools.isEmpty(queryCondt.procedureId)) {
				sql += " AND ps.ProcedureStepID = ?";
				params.add(queryCondt.procedureId);
			}
			if (!StringTools.isEmpty(queryCondt.procedureName)) {
				sql += " AND ps.ProcedureStepName = ?";
				params.add(queryCondt.procedureName);
			}	
			if (!StringTools.isEmpty(queryCondt.procedureStepCode)) {
				sql += " AND ps.procedurestep_code = ?";
				params.add(queryCondt.procedureStepCode);
			}
			if (!StringTools.isEmpty(queryCondt.procedureId)) {
				sql += " AND p.ProcedureID = ?";
				params.add(queryCondt.procedureId);
			}
			if (!StringTools.isEmpty(queryCondt.procedureName)) {
				sql += " AND p.ProcedureName = ?";
				params.add(queryCondt.procedureName);
			}		
			if (!StringTools.isEmpty(queryCondt.modalityId)) {
				sql += " AND m.ModalityID = ?";
				params.add(queryCondt.modalityId);
			}
			if (!StringTools.isEmpty(queryCondt.modalityName)) {
				sql += " AND m.ModalityName = ?";
				params.add(queryCondt.modalityName);
			}	
			// modalityType filters on ModalityLocation, the same column that is mapped back into
			// modalityType below.
			if (!StringTools.isEmpty(queryCondt.modalityType)) {
				sql += " AND m.ModalityLocation = ?";
				params.add(queryCondt.modalityType);
			}				
			if (!StringTools.isEmpty(queryCondt.deptId)) {
				sql += " AND m.deptid = ?";
				params.add(queryCondt.deptId);
			}
			if (!StringTools.isEmpty(queryCondt.deptName)) {
				sql += " AND md.deptName = ?";
				params.add(queryCondt.deptName);
			}	
			// For example, a deptId of "D1" alone yields "... AND m.deptid = ? ORDER BY ..." with
			// params ["D1"]. Rows are sorted by department, then modality, procedure and step.
			sql += " ORDER BY m.deptid, m.ModalityID, p.ProcedureID, ps.ProcedureStepID";
			LOGGER.debug(sql);
			st = con.prepareStatement(sql);
			for (int i = 0; i < params.size(); i++) {
				st.setString(i + 1, params.get(i));
			}
			rs = st.executeQuery();
			while (rs.next()) {
				ProcedureStepItem ps = new ProcedureStepItem();

				ps.procedureStepId = rs.getString("ProcedureStepID");
				ps.procedureStepName = rs.getString("ProcedureStepName");

				// A null step code becomes an empty string. The other columns are copied as
				// returned and may be null.
				ps.procedureStepCode = (rs.getString("procedurestep_code") == null) ? "" :
					rs.getString("procedurestep_code");
				
				ps.procedureId = rs.getString("ProcedureID");
				ps.procedureName = rs.getString("ProcedureName");
				ps.modalityId = rs.getString("ModalityID");
				ps.modalityName = rs.getString("ModalityName");
				ps.modalityType = rs.getString("ModalityLocation");
				ps.deptId = rs.getString("deptid");
				ps.deptName = rs.getString("deptName");

				pss.add(ps);
			}
		} catch (Exception e) {
			LOGGER.error("Error happened when get ProcedureStepInfo.\r\n Exception is : "
					+ e.getMessage(), e);
			// Any failure, SQL or otherwise, becomes SERVER_ERROR without the original message,
			// which appears only in the log.
			throw new ServException(SERVER_ERROR);
		}
		finally {
			DatabaseUtil.safeCloseAll(con, st, rs);
		}
		// When no rows match, this returns an empty array, not null.
		return pss
				.toArray(new ProcedureStepItem[pss.size()]);
	}
}
