/*
 * Exposes staff management as a SOAP web service: each operation borrows a pooled JDBC connection,
 * hands it to a table-manager singleton (PersonInfoTM, StaffRoleRelationTM, EmployRelationTM or
 * OrgInfoMgmtTM), and closes it in a finally block. Adding, updating and deleting a person also
 * pushes the change to the PACS side through an IConfigStaff from RXServerFactory, after the
 * database step and on the same connection. Add and update first reject a person code already held
 * by another record, found through queryPerson. Failures are logged and rethrown as ServException
 * carrying a localized message. clearPerson and saveOrgAndPerson turn autocommit off and commit or
 * roll back themselves.
 */
package com.ge.med.dragon.rispacs.staff;

import com.ge.med.ServException;
import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.ris.utils.StringTools;
import com.ge.med.dragon.rispacs.utils.DateUtil;
import com.ge.med.message.Messages;
import com.ge.med.rispacs.pacsadapter.RXServerFactory;
import com.ge.med.rispacs.pacsadapter.cat.IConfigStaff;
import com.ge.med.rispacs.pacsadapter.exception.PacsException;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.SQLException;

import javax.jws.WebService;

import org.apache.log4j.Logger;

@WebService(name = "PersonMgmtService",
    endpointInterface = "com.ge.med.dragon.rispacs.staff.PersonMgmtOperations",
    targetNamespace = "http://med.ge.com/rispacs/")
public class ImpPersonMgmt implements PersonMgmtOperations {
    private static final Logger LOGGER = Logger.getLogger(ImpPersonMgmt.class);

    /**
     * Message texts are looked up once, when the class loads; the ServException a client receives
     * carries only this text, while the cause goes to the log.
     */
    private static final String ADD_PERSON_ERROR = Messages.getString("ImpPersonMgmt.AddPersonError");
    private static final String UPDATE_PERSON_ERROR = Messages.getString("ImpPersonMgmt.UpdatePersonError");
    private static final String DELETE_PERSON_ERROR = Messages.getString("ImpPersonMgmt.DeletePersonError");
    private static final String CLEAR_PERSONS_ERROR = Messages.getString("ImpPersonMgmt.ClearPersonsError");
    private static final String QUERY_PERSON_ERROR = Messages.getString("ImpPersonMgmt.QUERYPersonError");

    private static final String ADD_PERSON_ROLE_ERROR = Messages.getString("ImpPersonMgmt.ADDRoleToPersonError");
    private static final String UPDATE_PERSON_ROLE_ERROR = Messages.getString("ImpPersonMgmt.UpdateRoleToPersonError");
    private static final String TERMINATE_PERSON_ROLE_ERROR =
        Messages.getString("ImpPersonMgmt.TerminatePerson-RolerelationError");
    private static final String DELETE_PERSON_ROLE_ERROR =
        Messages.getString("ImpPersonMgmt.DeleteRoleFromPersonError");
    private static final String QUERY_PERSON_ROLE_ERROR = Messages.getString("ImpPersonMgmt.QueryRoleOfPersonError");

    private static final String ADD_PERSON_ORG_ERROR = Messages.getString("ImpPersonMgmt.ADDPersonToOrgError");
    private static final String UPDATE_PERSON_ORG_ERROR = Messages.getString("ImpPersonMgmt.UpdatePersonToOrgError");
    private static final String DELETE_PERSON_ORG_ERROR =
        Messages.getString("ImpPersonMgmt.DeletePersonFromOrgError");
    private static final String QUERY_PERSON_ORG_ERROR = Messages.getString("ImpPersonMgmt.QueryOrgOfPersonError");
    private static final String TERMINATE_PERSON_ORG_ERROR =
        Messages.getString("ImpPersonMgmt.TerminatePerson-orgRelationError");
    private static final String GET_PERSONS_ERROR = Messages.getString("ImpPersonMgmt.GetPersonsError");
    private static final String GET_EmpRelations_ERROR = Messages.getString("ImpPersonMgmt.GetempRelationsError");
    private static final String GET_USER_LINKED_STAFF_ERROR = Messages.getString("ImpPersonMgmt.GetUserLinkedStaffError");
    private static final String DUPLICATE_PERSONCODE = Messages.getString("ImpPersonMgmt.DuplicatePersonCode");
	/**
	 * One factory reference per service object; each person operation asks it for a fresh
	 * IConfigStaff.
	 */
	private RXServerFactory rxServFactory=RXServerFactory.instance();

    public ImpPersonMgmt() {
        super();
    }

    /**
     * @see com.ge.med.dragon.rispacs.staff.PersonMgmtOperations#addPerson(com.ge.
     * med.dragon.rispacs.staff.PersonInfo)
     */
    @Override
    public int addPerson(PersonInfo person) throws ServException {
        Connection conn = null;
        // The duplicate check runs before this method takes its own connection, because
        // queryPerson borrows and closes a separate one.
        if (existsPersonCode(person)) {
            throw new ServException(DUPLICATE_PERSONCODE);
        }
        try {
            conn = ConnectionPool.getConnection();
            IConfigStaff configStaff =rxServFactory.createConfigStaff();
            // The generated ID is written back into the caller's PersonInfo before the PACS call,
            // so toCreateStaff sees the new record's ID, and the caller's object is changed too.
            int personID = PersonInfoTM.getInstance().addPerson(conn, person);
            person.personID = personID;
            configStaff.toCreateStaff(person,conn);
            return personID;
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            throw new ServException(ADD_PERSON_ERROR);
        } finally {
            DatabaseUtil.safeCloseConnection(conn);
        }
    }

    /**
     * @see com.ge.med.dragon.rispacs.staff.PersonMgmtOperations#updatePerson(PersonInfo)
     */
    @Override
    public void updatePerson(PersonInfo person) throws ServException {
        Connection conn = null;
        // For an update the check skips the person's own record, so re-saving a person with an
        // unchanged code passes.
        if (existsPersonCode(person)) {
            throw new ServException(DUPLICATE_PERSONCODE);
        }
        try {
            conn = ConnectionPool.getConnection();
            // The database row is updated before the PACS side is told, on the same connection.
            PersonInfoTM.getInstance().updatePerson(conn, person);
            IConfigStaff configStaff = rxServFactory.createConfigStaff();
            configStaff.toUpdateStaff(person,conn);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            throw new ServException(UPDATE_PERSON_ERROR);
        } finally {
            DatabaseUtil.safeCloseConnection(conn);
        }
    }

    /**
     * @see com.ge.med.dragon.rispacs.staff.PersonMgmtOperations#deletePerson(int)
     */
    public void deletePerson(int personID) throws ServException {
        Connection conn = null;
        try {
            conn = ConnectionPool.getConnection();
            PersonInfoTM.getInstance().deletePerson(conn, personID);
            IConfigStaff configStaff = rxServFactory.createConfigStaff();
            // The PACS delete gets a PersonInfo with only personID set; no other field is loaded
            // from the database.
            PersonInfo person = new PersonInfo();
			person.personID=personID;
            configStaff.toDeleteStaff(person,conn);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            throw new ServException(DELETE_PERSON_ERROR);
        } finally {
            DatabaseUtil.safeCloseConnection(conn);
        }
    }

    /**
     * @see com.ge.med.dragon.rispacs.staff.PersonMgmtOperations#clearPerson()
     */
    public void clearPerson() throws ServException {
        Connection conn = null;
        PersonInfoTM tm = PersonInfoTM.getInstance();
        StringBuilder sbPacsException = new StringBuilder();
        StringBuilder sbSQLException = new StringBuilder();
        try {
            conn = ConnectionPool.getConnection();
            // With autocommit off, each person's PACS delete and database clear are committed
            // together by the commit inside the loop.
            DatabaseUtil.safeSetAutoCommit(conn, false);
            PersonInfo[] persons = tm.getPersonList(conn);
            IConfigStaff configStaff = RXServerFactory.instance()
                                                      .createConfigStaff();
            // One person's failure is rolled back and recorded, and the loop goes on with the next
            // person instead of stopping.
            for (PersonInfo person : persons) {
                try {
                    // Unlike deletePerson, the PACS delete runs before the database change here; a
                    // rollback after a later SQL failure undoes only work done on conn.
                    configStaff.toDeleteStaff(person, conn);
                    tm.clearPerson(conn, person.personID);
                    conn.commit();
                } catch (PacsException e) {
                    LOGGER.error(e.getMessage(), e);
                    DatabaseUtil.safeRollback(conn);
                    sbPacsException.append("  ").append(e.getMessage());
                } catch (SQLException e) {
                    LOGGER.error(e.getMessage(), e);
                    DatabaseUtil.safeRollback(conn);
                    sbSQLException.append("  ").append(e.getMessage());
                }
            }
            // The builders act only as flags: their collected messages are not put into the
            // exception, and both kinds of failure give the same message.
            if (sbPacsException.length() > 0) {
                throw new ServException(CLEAR_PERSONS_ERROR);
            }
            if (sbSQLException.length() > 0) {
                throw new ServException(CLEAR_PERSONS_ERROR);
            }
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
            throw new ServException(CLEAR_PERSONS_ERROR);
        } finally {
            // Autocommit is restored before the connection goes back to the pool, so later
            // borrowers get the default mode.
            DatabaseUtil.safeSetAutoCommit(conn, true);
            DatabaseUtil.safeCloseConnection(conn);
        }
    }

    /**
     * @see com.ge.med.dragon.rispacs.staff.PersonMgmtOperations#addPersonRole(com.
     * ge.med.dragon.rispacs.staff.StaffRoleRelation)
     */
    public int addPersonRole(StaffRoleRelation personRole) throws ServException {
        // Role and organization methods follow one pattern: borrow a connection, delegate a single
        // call to the table manager, and turn an SQLException into the matching message.
        Connection conn = null;
        try {
            conn = ConnectionPool.getConnection();
            // Returns whatever value StaffRoleRelationTM.addPersonRole returns; this method does
            // not check or change it.
            return StaffRoleRelationTM.getInstance().addPersonRole(conn, personRole);
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
            throw new ServException(ADD_PERSON_ROLE_ERROR);
        } finally {
            DatabaseUtil.safeCloseConnection(conn);
        }
    }

    /**
     * @see com.ge.med.dragon.rispacs.staff.PersonMgmtOperations#deletePersonRole(int
     *      )
     */
    public void deletePersonRole(int staffRoleID) throws ServException {

        Connection conn = null;
        try {
            conn = ConnectionPool.getConnection();
            // Deleting a role link touches only the database; no PACS call is made, unlike
            // deletePerson.
            StaffRoleRelationTM.getInstance().deletePersonRole(conn, staffRoleID);
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
            throw new ServException(DELETE_PERSON_ROLE_ERROR);
        } finally {
            DatabaseUtil.safeCloseConnection(conn);
        }
    }

    /**
     * @see com.ge.med.dragon.rispacs.staff.PersonMgmtOperations#getPersonRole(int)
     */
    public StaffRoleRelation[] getPersonRole(int personID) throws ServException {
        Connection conn = null;
        try {
            conn = ConnectionPool.getConnection();
            return StaffRoleRelationTM.getInstance().getPersonRole(conn, personID);
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
            throw new ServException(QUERY_PERSON_ROLE_ERROR);
        } finally {
            DatabaseUtil.safeCloseConnection(conn);
        }
    }

    /**
     * @see com.ge.med.dragon.rispacs.staff.PersonMgmtOperations#addPersonOrg(com.
     * ge.med.dragon.rispacs.staff.EmploymentRelation)
     */
    public int addPersonOrg(EmploymentRelation empRelation) throws ServException {
        Connection conn = null;
        try {
            conn = ConnectionPool.getConnection();
            // Returns whatever value EmployRelationTM.addPersonOrg returns, without checking it.
            return EmployRelationTM.getInstance().addPersonOrg(conn, empRelation);
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
            throw new ServException(ADD_PERSON_ORG_ERROR);
        } finally {
            DatabaseUtil.safeCloseConnection(conn);
        }
    }

    /**
     * @see com.ge.med.dragon.rispacs.staff.PersonMgmtOperations#deletePersonOrg(int
     *      )
     */
    public void deletePersonOrg(int empRelationID) throws ServException {
        Connection conn = null;
        try {
            conn = ConnectionPool.getConnection();
            EmployRelationTM.getInstance().deletePersonOrg(conn, empRelationID);
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
            throw new ServException(DELETE_PERSON_ORG_ERROR);
        } finally {
            DatabaseUtil.safeCloseConnection(conn);
        }
    }

    /**
     * @see com.ge.med.dragon.rispacs.staff.PersonMgmtOperations#getPersonOrg(int)
     */
    public EmploymentRelation[] getPersonOrg(int personID) throws ServException {
        Connection conn = null;
        try {
            conn = ConnectionPool.getConnection();
            return EmployRelationTM.getInstance().getPersonOrg(conn, personID);
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
            throw new ServException(QUERY_PERSON_ORG_ERROR);
        } finally {
            DatabaseUtil.safeCloseConnection(conn);
        }
    }

    /**
     * @see com.ge.med.dragon.rispacs.staff.PersonMgmtOperations#queryPerson(com.ge.
     * med.dragon.rispacs.staff.PersonQuery, int, int)
     */
    @Override
    public MultiPagePersonInfo queryPerson(PersonQuery queryCond, int pageNum, int counterPerPage)
        throws ServException {
        Connection conn = null;
        try {
            conn = ConnectionPool.getConnection();
            // Paging values pass through unchanged; existsPersonCode calls this with page 1 and
            // 1000 rows per page.
            return PersonInfoTM.getInstance().queryPerson(conn, queryCond, pageNum,
                                                          counterPerPage);
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
            throw new ServException(QUERY_PERSON_ERROR);
        } finally {
            DatabaseUtil.safeCloseConnection(conn);
        }
    }

    /**
     * Updates a role link in the database only; nothing is sent to the PACS side.
     */
    public void updatePersonRole(StaffRoleRelation personRole) throws ServException {
        Connection conn = null;
        try {
            conn = ConnectionPool.getConnection();
            StaffRoleRelationTM.getInstance().updatePersonRole(conn, personRole);
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
            throw new ServException(UPDATE_PERSON_ROLE_ERROR);
        } finally {
            DatabaseUtil.safeCloseConnection(conn);
        }
    }

    public void updatePersonOrg(EmploymentRelation empRelation) throws ServException {
        Connection conn = null;
        try {
            conn = ConnectionPool.getConnection();
            EmployRelationTM.getInstance().updatePersonOrg(conn, empRelation);
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
            throw new ServException(UPDATE_PERSON_ORG_ERROR);
        } finally {
            DatabaseUtil.safeCloseConnection(conn);
        }
    }

    /**
     * Calls terminatePersonRole on the table manager, a different call from deletePersonRole; how
     * the two differ is decided there.
     */
    public void terminatePersonRoel(int staffRoleID) throws ServException {
        Connection conn = null;
        try {
            conn = ConnectionPool.getConnection();
            StaffRoleRelationTM.getInstance().terminatePersonRole(conn, staffRoleID);
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
            throw new ServException(TERMINATE_PERSON_ROLE_ERROR);
        } finally {
            DatabaseUtil.safeCloseConnection(conn);
        }
    }

    /**
     * Calls terminatePersonOrg, a different table-manager call from deletePersonOrg.
     */
    public void terminatePersonOrg(int empRelationID) throws ServException {
        Connection conn = null;
        try {
            conn = ConnectionPool.getConnection();
            EmployRelationTM.getInstance().terminatePersonOrg(conn, empRelationID);
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
            throw new ServException(TERMINATE_PERSON_ORG_ERROR);
        } finally {
            DatabaseUtil.safeCloseConnection(conn);
        }
    }

    public PersonInfo[] getPersonsByRoleName(String[] roleNames) throws ServException {
        Connection conn = null;
        try {
            conn = ConnectionPool.getConnection();
            // Passes false as the last argument; getOnlinePersonsByRoleName differs from this
            // method only by passing true.
            return PersonInfoTM.getInstance().getPersonsByRoleName(conn, roleNames, false);
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
            throw new ServException(GET_PERSONS_ERROR);
        } finally {
            DatabaseUtil.safeCloseConnection(conn);
        }
    }

    public EmploymentRelation[] getEmpRelations() throws ServException {
        Connection conn = null;
        try {
            conn = ConnectionPool.getConnection();
            // Returns every employment relation that EmployRelationTM.getEmpRelations returns; no
            // filter is applied here.
            return EmployRelationTM.getInstance().getEmpRelations(conn);
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
            throw new ServException(GET_EmpRelations_ERROR);
        } finally {
			DatabaseUtil.safeCloseConnection(conn);
		}
    }
    public PersonInfo getUserLinkedStaff(int userID) throws ServException{
    	// The connection is taken outside the try, so if getting it fails, this method neither
    	// logs the failure nor reaches the finally block.
    	Connection conn = ConnectionPool.getConnection();
		try {
			return PersonInfoTM.getInstance().getUserLinkedStaff(conn, userID);
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(),e);
			throw new ServException(GET_USER_LINKED_STAFF_ERROR);
		}finally{
			DatabaseUtil.safeCloseConnection(conn);
		}
    }

	public PersonInfo[] getPersonsByOrgId(int orgId) throws ServException {
		// Same layout as getUserLinkedStaff, and a failure reports the same linked-staff message.
		Connection conn = ConnectionPool.getConnection();
		try {
			return PersonInfoTM.getInstance().getPersonsByOrgId(conn, orgId);
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(),e);
			throw new ServException(GET_USER_LINKED_STAFF_ERROR);
		}finally{
			DatabaseUtil.safeCloseConnection(conn);
		}
	}

    public PersonInfo[] getDSPersonsByRoleId(int roleId, String dsDate) throws ServException {
        // dsDate is passed to the table manager as the raw string; no parsing or checking happens
        // here, and failures reuse the linked-staff message.
        Connection conn = ConnectionPool.getConnection();
        try {
            return PersonInfoTM.getInstance().getPersonsByRoleId(conn, roleId, dsDate);
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(),e);
            throw new ServException(GET_USER_LINKED_STAFF_ERROR);
        } finally {
            DatabaseUtil.safeCloseConnection(conn);
        }
    }

    public PersonInfo[] getOnlinePersonsByRoleName(String[] roleNames) throws ServException {
        Connection conn = null;
        try {
            conn = ConnectionPool.getConnection();
            // Same lookup as getPersonsByRoleName, with the last flag set to true.
            return PersonInfoTM.getInstance().getPersonsByRoleName(conn, roleNames, true);
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
            throw new ServException(GET_PERSONS_ERROR);
        } finally {
            DatabaseUtil.safeCloseConnection(conn);
        }
    }

    /**
     * Find if there exist personCode.
     * @param person
     * @return true - exist personCode, false - not exist.
     * @throws ServException
     */
    private boolean existsPersonCode(PersonInfo person) throws ServException {
        // A person with no code is never treated as a duplicate, so such records skip the
        // uniqueness rule.
        if (StringTools.isEmpty(person.personCode)) {
            return false;
        }

        try {
            PersonQuery pq = new PersonQuery();
            pq.personCode = person.personCode;
            // Only the first page of up to 1000 matches is examined.
            MultiPagePersonInfo mp = this.queryPerson(pq, 1, 1000);
            if (mp.countOfRecord >= 1) {
                for (int i = 0; i < mp.persons.length; i++) {
                    // Any match whose ID differs from this person's counts as a duplicate. For
                    // example, for person 7 with code "A", a stored match on 7 alone gives false,
                    // and matches on 7 and 9 give true.
                    if (mp.persons[i].personID != person.personID) {
                        return true;
                    }
                }
                return false;
            }
            return false;
        } catch (ServException ex) {
            LOGGER.error(ex.getMessage(), ex);
            throw ex;
        }
    }
    
    public void saveOrgAndPerson(String orgCode, String orgName, String personCode, String personName)
			throws ServException {
    	// If any of the four values is empty, the method returns quietly without saving anything
    	// and without an exception.
    	if (StringTools.isEmpty(orgCode) || StringTools.isEmpty(orgName) || StringTools.isEmpty(personCode)
				|| StringTools.isEmpty(personName)) {
			return;
		}
		// Taken outside the try; a failure here skips the rollback and the close in finally.
		Connection conn = ConnectionPool.getConnection();
		try {
			// Autocommit off makes the organization upsert, the person upsert and the relation
			// insert succeed or roll back as one unit.
			DatabaseUtil.safeSetAutoCommit(conn, false);
			OrgInfo orgInfo = OrgInfoMgmtTM.addOrUpdateOrgInfo(orgCode, orgName, conn);
			PersonInfo personInfo = PersonInfoTM.getInstance().addOrUpdatePersonInfo(personCode, personName, conn);
			// If either upsert returns null, no relation is made, but the commit below still keeps
			// whatever was saved.
			if (null !=orgInfo && null != personInfo) {
				EmploymentRelation empRelation = new EmploymentRelation();
				empRelation.orgID = orgInfo.orgID;
				empRelation.personID = personInfo.personID;
				// The new relation starts today. isExistRelation is checked first so that calling
				// this again for the same pair adds no second relation.
				empRelation.startDate = DateUtil.getCurrentDate();
				boolean isExistRelation = EmployRelationTM.getInstance().isExistRelation(conn, empRelation);
				if (!isExistRelation) { 
					EmployRelationTM.getInstance().addPersonOrg(conn, empRelation);
				}
			}
			conn.commit();
		} catch (SQLException e) {
			DatabaseUtil.safeRollback(conn);
			LOGGER.error(e.getMessage(),e);
			// Unlike the other operations, the cause's own message is passed to the client here
			// instead of a localized text.
			throw new ServException(e.getMessage());
		} catch (PacsException e) {
			DatabaseUtil.safeRollback(conn);
			LOGGER.error(e.getMessage(),e);
			throw new ServException(e.getMessage());
		} finally {
			// Restores autocommit before the connection goes back to the pool, whether the method
			// committed or rolled back.
			DatabaseUtil.safeSetAutoCommit(conn, true);
			DatabaseUtil.safeCloseConnection(conn);
		}
	}

}
