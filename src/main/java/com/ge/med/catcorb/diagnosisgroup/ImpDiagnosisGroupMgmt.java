/*
 * Web service that queries, adds, deletes and edits diagnosis groups. Each call takes its own
 * pooled connection, has ValueObjParser turn the DiagGroupInfoOB into SQL text for the operation,
 * runs that text through a plain Statement, and closes everything in a finally block. Add and edit
 * first reject a name already used by another group through DiagnosisGroupProcess.checkRedundance.
 * The write methods report their outcome through the int result rather than exceptions, and record
 * an audit security event whose success flag is a result of 0.
 */
package com.ge.med.catcorb.diagnosisgroup;

import com.ge.med.AuditCommon;
import com.ge.med.ServException;
import com.ge.med.catcorb.DiagGroupInfoOB;
import com.ge.med.catcorb.ValueObjParser;
import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.audittrail.AuditUtil;
import com.ge.med.message.Messages;
import com.ge.med.util.DatabaseUtil;
import com.ge.med.util.TypeConvert;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.jws.WebService;

import org.apache.log4j.Logger;

/** 
* 作用:实现DiagnosisGroupMgmtOperations,实现对diagnosis信息的corb操作
*/

@WebService(
        name = "DiagnosisGroupMgmtService",
        endpointInterface = "com.ge.med.catcorb.diagnosisgroup.DiagnosisGroupMgmtOperations",
        targetNamespace = "http://service.example/rispacs/")
public class ImpDiagnosisGroupMgmt implements DiagnosisGroupMgmtOperations
{
	private static final String SERVER_ERROR = Messages.getString("ServerError");
	private final static Logger logger = Logger.getLogger(ImpDiagnosisGroupMgmt.class);

	/**
	 * 实现对diagnosis group信息的查询操作
	 * @param diagGroupOB
	 * @return DiagGroupInfoOB[]
	 * @throws ServException 
	 */
	@Override
	public DiagGroupInfoOB[] disDiagGroupInfoc(DiagGroupInfoOB diagGroupOB)	throws ServException
	{

		// This empty instance and the AttriToValDiagGroup mapping are handed to
		// TypeConvert.resultToOBArr, whose returned objects are then cast to DiagGroupInfoOB one
		// by one.
		DiagGroupInfoOB diagGroupTemplate = new DiagGroupInfoOB();
		ValueObjParser vop = new ValueObjParser("sel");
		String disSql = vop.parse(diagGroupOB);
		Connection con = ConnectionPool.getConnection();
		Statement stmt = null;
		ResultSet rs = null;
		DiagGroupInfoOB diagOb[] = null;
		try
		{
			stmt = con.createStatement();
			rs =stmt.executeQuery(disSql);
			AttriToValDiagGroup atv = new AttriToValDiagGroup();
			Object []obTem = TypeConvert.resultToOBArr(rs, diagGroupTemplate, atv);
			int len = obTem.length;
			diagOb = new DiagGroupInfoOB[len];
			for(int i=0;i<len;i++)
			{
				diagOb[i] = (DiagGroupInfoOB)obTem[i];
			}
		}
		catch(Exception e)
		{
			logger.error(e.getMessage(),e);
			// Any failure reaches the client only as the generic ServerError message, while the
			// details go to the log.
			throw new ServException(SERVER_ERROR);
		}
		finally
		{
			DatabaseUtil.safeCloseAll(con, stmt, rs);
		}
		return diagOb;
	}
	/**
	 * 实现对diagnosis group信息的增加操作
	 * @param diagGroupOB
	 * @param auditCom
	 * @return int
	 */
	@Override
	public int addDiagGroupInfo(DiagGroupInfoOB diagGroupOB,AuditCommon auditCom)
	{
		Statement stmt = null;
		Connection con = ConnectionPool.getConnection(); 		
		try
		{		
			DiagnosisGroupProcess pro = new DiagnosisGroupProcess();
			int numb = 0;
			// An empty id excludes no row, so any existing group with this name counts as a
			// duplicate, and 1 is returned before anything is written or audited.
			numb = pro.checkRedundance(con, diagGroupOB.diagGroupName, "");
			if(numb == 1)
			{
				return numb;
			}
			ValueObjParser vop = new ValueObjParser("add");
			String disSql = vop.parse(diagGroupOB);
			// A statement without "(" makes the method return -1 without running it or recording
			// an audit event.
			int chk = disSql.indexOf("(");
			if(chk == -1 )
			{
				return chk;
			}		
			int num = -1;
			try
			{		
				stmt = con.createStatement();
				num = stmt.executeUpdate(disSql);
				logger.info("user " + auditCom.username + " add a piece of diagnosis group info");
			}
			catch(Exception e)
			{
				logger.error(e.getMessage(),e);
			}
			// Result codes are 0 when one row is inserted, 1 only for a duplicate name because an
			// update count of 1 is remapped to 0, and -1 when the insert throws.
			if(num == 1)
			{
				num = 0;
			}
			// 48: diagnosis group added
			AuditUtil.auditSecurityEvent(48, auditCom, 0, null, AuditUtil.OBtoPropArray(diagGroupOB),(num==0),null);
			return num;
		}
		finally
		{
			DatabaseUtil.safeCloseAll(con, stmt, null);
		}		
	}
	
	/**
	 * 实现对diagnosis group信息的删除操作
	 * @param diagGroupOB
	 * @param auditCom
	 * @return int ，0代表一条记录删除成功
	 */
	@Override
	public int delDiagGroupInfo(DiagGroupInfoOB diagGroupOB,AuditCommon auditCom)
	{
		// The statement text is built before a connection is taken, and a failed delete leaves num
		// at -1.
		ValueObjParser vop = new ValueObjParser("del");
		String disSql = vop.parse(diagGroupOB);	
		Connection con = ConnectionPool.getConnection();
		Statement stmt = null;
		int num = -1;
		try
		{
			stmt = con.createStatement();
			num = stmt.executeUpdate(disSql);
			logger.info("user \""+ auditCom.username + "\" delete a piece of diagnosis group info");
		}
		catch(Exception e)
		{
			logger.error(e.getMessage(),e);
		}
		finally
		{
			DatabaseUtil.safeCloseAll(con, stmt, null);
		}
		// Returns 0 when exactly one row was deleted; the audit event is recorded whether or not
		// the delete succeeded.
		if(num == 1)
		{
			num = 0;
		}
		// 50: diagnosis group deleted
		AuditUtil.auditSecurityEvent(50, auditCom, 0, null, AuditUtil.OBtoPropArray(diagGroupOB),(num==0),null);
		return num;
	}
	/**
	 * 实现对diagnosis group信息的修改操作
	 * @param diagGroupOB
	 * @param auditCom
	 * @return int ，0代表一条记录修改成功
	 */
	@Override
	public int upDiagGroupInfo(DiagGroupInfoOB diagGroupOB,AuditCommon auditCom)
	{
		Connection con = ConnectionPool.getConnection();	
		DiagnosisGroupProcess pro = new DiagnosisGroupProcess();
		Statement stmt = null;
		int num = -1;
		try
		{
			int numb = 0;
			// Passing the group's own id excludes its row, so keeping the same name is not a
			// duplicate; a clash returns 1 with no update and no audit event.
			numb = pro.checkRedundance(con, diagGroupOB.diagGroupName, diagGroupOB.diagGroupId);
			if(numb == 1)
			{
				return numb;
			}
			ValueObjParser vop = new ValueObjParser("up");
			String disSql = vop.parse(diagGroupOB);
			logger.debug("disdiagUp=="+ disSql);
			stmt = con.createStatement();
			num = stmt.executeUpdate(disSql);
			logger.info("user " + auditCom.username +" modify a piece of diagnosis group info" );
		}
		catch(Exception e)
		{
			logger.error(e.getMessage(),e);
		}
		finally
		{
			DatabaseUtil.safeCloseAll(con, stmt, null);
		}
		// Same mapping as in add: one updated row gives 0, and an exception leaves -1.
		if(num == 1)
		{
			num = 0;
		}
		// 49: diagnosis group modified
		AuditUtil.auditSecurityEvent(49, auditCom, 0, null, AuditUtil.OBtoPropArray(diagGroupOB),(num==0),null);
		return num;
	}
	
}
