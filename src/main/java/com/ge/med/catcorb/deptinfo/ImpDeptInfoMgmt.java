/*
 * Exposes modality department management as a web service. Reads delegate to DeptInfoAgent or
 * ModalityDepartmentDao and turn database errors into ServException with the ServerError message.
 * Add, edit and delete each take a pooled connection, build their statement with ValueObjParser in
 * the matching mode and execute it. They then log the user name and pass num == 0 as a flag to
 * AuditUtil.auditSecurityEvent before returning an int status. Add and edit first call
 * DeptInfoProcess.checkRedundance on the same connection and return 1, without writing or
 * auditing, when the name already exists in the hospital.
 */
package com.ge.med.catcorb.deptinfo;

import com.ge.med.AuditCommon;
import com.ge.med.ServException;
import com.ge.med.catcorb.DeptInfoOB;
import com.ge.med.catcorb.ValueObjParser;
import com.ge.med.catcorb.privilege.ImpPermissionGain;
import com.ge.med.catcorb.privilege.PermissionControllerOperations;
import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.audittrail.AuditUtil;
import com.ge.med.dragon.rispacs.common.util.MapConverter;
import com.ge.med.dragon.rispacs.grouphospital.GroupHospitalInfo;
import com.ge.med.message.Messages;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.Map;

import javax.jws.WebService;

import org.apache.log4j.Logger;

@WebService(name = "DeptInfoMgmtService", endpointInterface = "com.ge.med.catcorb.deptinfo.DeptInfoMgmtOperations", targetNamespace = "http://med.ge.com/rispacs/")
public class ImpDeptInfoMgmt implements DeptInfoMgmtOperations
{
    private static final String USER_MODIFY_A_PIECE_OF_MODALITY_DEPT_INFO = "user {0} modify a piece of modality dept info";
    private static final String DISUPMODDEPT_EQUALS = "disupmoddept=={0}";
    private static final String UPDATE = "up";
    private static final String USER_DELETE_A_PIECE_OF_MODALITY_DEPT_INFO = "user \"{0}\" delete a piece of modality dept info";
    private static final String DELETE = "del";
    private static final String USER_ADD_A_PIECE_OF_MODALITY_DEPT_INFO = "user {0} add a piece of modality dept info";
    private static final String PARENTHESES = "(";
    private static final String ADD = "add";
    private static final String BLANK = "";

    private static final String SERVER_ERROR = Messages.getString("ServerError");
    private static final Logger LOGGER = Logger.getLogger(ImpDeptInfoMgmt.class);

    public DeptInfoOB[] disDeptInfo() throws ServException
    {
        try
        {
            DeptInfoAgent deptInfoAgent = new DeptInfoAgent();
            // The only difference from disDeptInfoByID is the empty id passed to the agent.
            return deptInfoAgent.getDeptInfoArrayByID(BLANK);

        }
        catch (Exception e)
        {
            LOGGER.error(e.getMessage(), e);
            throw new ServException(SERVER_ERROR);
        }

    }


    public DeptInfoOB[] disDeptInfoByID(String deptID) throws ServException
    {
        try
        {
            DeptInfoAgent deptInfoAgent = new DeptInfoAgent();
            return deptInfoAgent.getDeptInfoArrayByID(deptID);

        }
        catch (Exception e)
        {
            LOGGER.error(e.getMessage(), e);
            throw new ServException(SERVER_ERROR);
        }

    }
	
	public int addDept(DeptInfoOB deptInfoOB, AuditCommon auditCom)
	{
		Statement stmt = null;
		Connection con = ConnectionPool.getConnection();
		try
		{
			DeptInfoProcess pro = new DeptInfoProcess();
			int numb = pro.checkRedundance(con,deptInfoOB);
			if (numb == 1){
				return numb;
			}else{
				ValueObjParser vop = new ValueObjParser(ADD);
				String disSql = vop.parse(deptInfoOB);
				// Generated text without an opening parenthesis is returned as -1, with no
				// statement run and no audit.
				int chk = disSql.indexOf(PARENTHESES);
				if (chk == -1){
					return chk;
				}else{
					int num = -1;
					try
					{
						stmt = con.createStatement();
						num = stmt.executeUpdate(disSql);
						// The user name is logged only after executeUpdate returns without
						// throwing.
						LOGGER.info(MessageFormat.format(USER_ADD_A_PIECE_OF_MODALITY_DEPT_INFO,auditCom.username));
						
					}
					catch (Exception e)
					{
						LOGGER.error(e.getMessage(), e);
					}
					// Exactly one inserted row becomes 0; any other count is returned unchanged
					// and a failed statement keeps -1. Besides 0, and 1 from the duplicate check,
					// a caller may therefore see -1 or a raw row count.
					if (num == 1){
						num = 0;
					}
					AuditUtil.auditSecurityEvent(51, auditCom, 0,null, AuditUtil.OBtoPropArray(deptInfoOB), num == 0, null);

					return num;
				}
			}
		}
		finally
		{
			// Runs on every return path, including the duplicate and no-parenthesis returns.
			DatabaseUtil.safeCloseAll(con, stmt, null);
		}

	}

	/**
	 * Has no duplicate check; statement errors are logged and leave num at -1.
	 */
	public int delDept(DeptInfoOB deptInfoOB, AuditCommon auditCom)
	{
		ValueObjParser vop = new ValueObjParser(DELETE);
		String disSql = vop.parse(deptInfoOB);
		Connection con = ConnectionPool.getConnection();
		Statement stmt = null;
		int num = -1;
		try
		{
			stmt = con.createStatement();
			num = stmt.executeUpdate(disSql);
			LOGGER.info(MessageFormat.format(USER_DELETE_A_PIECE_OF_MODALITY_DEPT_INFO,auditCom.username));
		}
		catch (Exception e)
		{
			LOGGER.error(e.getMessage(), e);
		}
		finally
		{
			DatabaseUtil.safeCloseAll(con, stmt, null);
		}
		// Both one and zero affected rows yield 0, so deleting an id that matches nothing is
		// audited with the flag true. Two affected rows would return 2 with a false flag.
		if (num == 1){
			num = 0;
		}
		AuditUtil.auditSecurityEvent(53, auditCom, 0,null, AuditUtil.OBtoPropArray(deptInfoOB), num == 0, null);

		return num;

	}

	public int editDept(DeptInfoOB deptInfoOB, AuditCommon auditCom)
	{
		Statement stmt = null;
		Connection con = ConnectionPool.getConnection();

		try
		{
			DeptInfoProcess pro = new DeptInfoProcess();
			int numb = pro.checkRedundance(con,deptInfoOB);
			if (numb == 1){
				return numb;
			}else{
				ValueObjParser vop = new ValueObjParser(UPDATE);
				String disSql = vop.parse(deptInfoOB);
				LOGGER.debug(MessageFormat.format(DISUPMODDEPT_EQUALS, disSql));
				int num;
				try
				{
					// The update runs in a manual transaction. A commit gives 0 whatever the
					// affected row count, and any failure rolls back and gives -1.
					DatabaseUtil.safeSetAutoCommit(con, false);
					stmt = con.createStatement();
					stmt.executeUpdate(disSql);
					con.commit();
					num = 0;
					LOGGER.info(MessageFormat.format(USER_MODIFY_A_PIECE_OF_MODALITY_DEPT_INFO,auditCom.username));
				}
				catch (Exception e)
				{
					DatabaseUtil.safeRollback(con);
					num=-1;
					LOGGER.error(e.getMessage(), e);
				}
				AuditUtil.auditSecurityEvent(52, auditCom, 0,null, AuditUtil.OBtoPropArray(deptInfoOB), num == 0, null);
				return num;
			}
		}
        finally
        {
            DatabaseUtil.safeCloseStatement(stmt);
            // Auto-commit is restored before closing, since the update path turns it off; the
            // duplicate path reaches here with it unchanged.
            DatabaseUtil.safeSetAutoCommit(con, true);
            DatabaseUtil.safeCloseConnection(con);
        }
    }


    public GroupHospitalInfo getGroupHospitalByModaityDepID(int modalityDepID) throws ServException
    {
        ModalityDepartmentDao modalityDepartmentDao = new ModalityDepartmentDao();
        try
        {
            GroupHospitalInfo groupHospital = modalityDepartmentDao.getGroupHospitalByModaityDepID(modalityDepID);

            // A missing hospital becomes an empty GroupHospitalInfo, so callers get a non-null
            // value; only SQLException is wrapped.
            if (null == groupHospital)
            {
                groupHospital = new GroupHospitalInfo();
            }
            return groupHospital;
        }
        catch (SQLException e)
        {
        	LOGGER.error(e.getMessage(),e);
        	throw new ServException(SERVER_ERROR);
        }
    }

    @Override
    public DeptInfoOB[] getModalityDepartmentsWithPermission(String userLoginName, String applcationName,
            String moduleName, String featureName) throws ServException
    {

        PermissionControllerOperations permissionController = new ImpPermissionGain();
        // The permission conditions are fetched outside the try, so errors there are not turned
        // into ServException.
        Map<String, String> conditionMap = MapConverter.tranduceToMap(permissionController.getConditionInPermission(
                userLoginName, applcationName, moduleName, featureName));

        try
        {
            return (new ModalityDepartmentDao()).getModalityDepartmentsWithPermission(conditionMap);
        }
        catch (SQLException e)
        {
        	LOGGER.error(e.getMessage(),e);
        	throw new ServException(SERVER_ERROR);        }

    }

    /**According to index to find a object
     * @param index
     * @return the found department, or an empty one
     */
    public DeptInfoOB getDeptInfoBySequence(int index)
    {
        DeptInfoOB dept = null;
        // Index 0 skips the lookup, and a SQL error is only logged; either way a missing result
        // becomes an empty DeptInfoOB rather than null.
        if(index != 0){
            ModalityDepartmentDao modalityDepartmentDao = new ModalityDepartmentDao();
            try
            {
                dept = modalityDepartmentDao.getDeptInfoBySequence(index);
            }
            catch (SQLException e)
            {
                LOGGER.error(e.getMessage(),e);
            }
        }
        if(dept ==null){
            dept = new DeptInfoOB();
        }
        return dept;
    }
    
    /**
     * @param hospitalID
     * @return the departments of the hospital, or null if hospitalID is 0
     * @throws ServException
     */
    public DeptInfoOB[] getDeptInfoByHospital(int hospitalID) throws ServException
    {
        DeptInfoOB [] deptArray = null;
        // hospitalID 0 returns null without querying; unlike getDeptInfoBySequence, a SQL error
        // here is rethrown as ServException.
        if(hospitalID != 0){
            ModalityDepartmentDao modalityDepartmentDao = new ModalityDepartmentDao();
            try
            {
                deptArray = modalityDepartmentDao.getDeptInfoByHospital(hospitalID);
            }
            catch (SQLException e)
            {
                LOGGER.error(e.getMessage(),e);
                throw new ServException(SERVER_ERROR);
            }
        }
        return deptArray;
        
    }
}
