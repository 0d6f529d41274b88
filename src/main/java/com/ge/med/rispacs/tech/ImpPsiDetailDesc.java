/*
 * Exposes management of procedure-step detail descriptions as a web service. Most operations take
 * a pooled connection, hand it to PsiDetailDescTM or DBQueryer, and close it in finally whatever
 * the outcome. A SQLException becomes a ServException carrying only the generic server-error
 * message, while a CEException is rethrown as a ServException with its own message.
 * updateExamPsiDetailDesc builds and runs its own UPDATE so that one description can be set on
 * many exams at once.
 */
package com.ge.med.rispacs.tech;

import com.ge.med.ServException;
import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.common.exception.CEException;
import com.ge.med.dragon.rispacs.db.tableviewman.PsiDetailDescTM;
import com.ge.med.dragon.rispacs.search.DBQueryer;
import com.ge.med.dragon.rispacs.tech.PsiDetailDescInfoOB;
import com.ge.med.dragon.rispacs.tech.PsiDetailDescMgmtOperations;
import com.ge.med.message.Messages;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.jws.WebService;

import org.apache.log4j.Logger;

/**
 * The JAX-WS endpointInterface makes PsiDetailDescMgmtOperations define the published operations
 * and their signatures.
 */
@WebService(name = "PsiDetailDescService", endpointInterface = "com.ge.med.dragon.rispacs.tech.PsiDetailDescMgmtOperations",
targetNamespace = "http://med.ge.com/rispacs/")
public class ImpPsiDetailDesc implements PsiDetailDescMgmtOperations {
    private static final Logger LOGGER = Logger.getLogger(ImpPsiDetailDesc.class);
    /**
     * Sent to clients in place of SQL error details, which go only to the log.
     */
    private static final String SERVER_ERROR = Messages.getString("ServerError");

	/**
	 * 根据procedure step name, modality type name 获取psi details description;
	 * @param procedureStepName
	 * @param modalityTypeName
	 * @return
	 * @throws com.ge.med.ServException
	 */
	@Override
	public PsiDetailDescInfoOB[] getPsiDetailDescs(String procedureStepName, String modalityTypeName) throws ServException {
		LOGGER.debug("procedureStepName:" + procedureStepName
				+ ",modalityTypeName:" + modalityTypeName);
		PsiDetailDescInfoOB[] descInfoOB = null;
		
		// The connection is taken before the try, so the finally closes it only once it has been
		// obtained.
		Connection conn = ConnectionPool.getConnection();
		try {				
			descInfoOB = PsiDetailDescTM.instance().getPsiDetailDescs(procedureStepName, modalityTypeName, conn);	
		} catch (SQLException sex) {
			LOGGER.error(sex.getMessage(), sex);
			throw new ServException(SERVER_ERROR);
		} catch (CEException cex) {
			LOGGER.error(cex.getMessage(), cex);
			// CEException messages reach the client unchanged, unlike SQL errors.
			throw new ServException(cex.getMessage());
		} finally {
			DatabaseUtil.safeCloseConnection(conn);
		}
		
		return descInfoOB;
	}
	
	/**
	 * 添加一个psi details description;
	 * @param descInfoOB
	 * @return
	 * @throws com.ge.med.ServException
	 */
	public PsiDetailDescInfoOB addPsiDetailDesc(PsiDetailDescInfoOB descInfoOB) throws ServException {
		Connection conn = ConnectionPool.getConnection();
		try {				
			return PsiDetailDescTM.instance().addPsiDetailDesc(descInfoOB, conn);	
		} catch (SQLException sex) {
			LOGGER.error(sex.getMessage(), sex);
			throw new ServException(SERVER_ERROR);
		} catch (CEException cex) {
			LOGGER.error(cex.getMessage(), cex);
			throw new ServException(cex.getMessage());		
		} finally {
			DatabaseUtil.safeCloseConnection(conn);
		}
	}
	
	/**
	 * 删除一个psi details description;
	 * @param descInfoOB
	 * @throws com.ge.med.ServException
	 */
	public void delPsiDetailDesc(PsiDetailDescInfoOB descInfoOB) throws ServException {
		Connection conn = ConnectionPool.getConnection();
		try {				
			PsiDetailDescTM.instance().delPsiDetailDesc(descInfoOB, conn);	
		} catch (SQLException sex) {
			LOGGER.error(sex.getMessage(), sex);
			throw new ServException(SERVER_ERROR);
		} catch (CEException cex) {
			LOGGER.error(cex.getMessage(), cex);
			throw new ServException(cex.getMessage());
		} finally {
			DatabaseUtil.safeCloseConnection(conn);
		}
	}
	
	/**
	 * 更新一个psi details description
	 * @param descInfoOB
	 * @throws com.ge.med.ServException
	 */
	public void updatePsiDetailDesc(PsiDetailDescInfoOB descInfoOB) throws ServException {
		Connection conn = ConnectionPool.getConnection();
		try {				
			PsiDetailDescTM.instance().updatePsiDetailDesc(descInfoOB, conn);	
		} catch (SQLException sex) {
			LOGGER.error(sex.getMessage(), sex);
			throw new ServException(SERVER_ERROR);
		} catch (CEException cex) {
			LOGGER.error(cex.getMessage(), cex);
			throw new ServException(cex.getMessage());
		} finally {
			DatabaseUtil.safeCloseConnection(conn);
		}
	}
	
	/**
	 * 通过检查说明ID获取一个Pis details description
	 * @param detailDescID
	 * @return
	 * @throws com.ge.med.ServException
	 */
	public PsiDetailDescInfoOB getPsiDetailDesc(int detailDescID) throws ServException {
		Connection conn = ConnectionPool.getConnection();
		PsiDetailDescInfoOB descInfoOB = null;
		try {				
			// Only SQLException is translated here; the getter is not wrapped for CEException.
			descInfoOB = PsiDetailDescTM.instance().getPsiDetailDesc(detailDescID, conn);	
		} catch (SQLException sex) {
			LOGGER.error(sex.getMessage(), sex);
			throw new ServException(SERVER_ERROR);
		} finally {
			DatabaseUtil.safeCloseConnection(conn);
		}
		
		return descInfoOB;
	}
	
	/**
	 * 获取modality type 列表;
	 * @return
	 * @throws com.ge.med.ServException 
	 **/ 
	public String[] getModalityTypeList() throws ServException {
		String[] modalityTypes = null;
		Connection conn = ConnectionPool.getConnection();
		try {				
			modalityTypes = DBQueryer.getModalityTypeList(conn);
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(SERVER_ERROR);
		} finally {
			DatabaseUtil.safeCloseConnection(conn);
		}
		
		return modalityTypes;
	}
	
	/**
	 * 获取procedure step 列表;
	 * @param modalityTypeName
	 * @return
	 * @throws com.ge.med.ServException
	 */
	public String[] getProcedureStepList(String modalityTypeName) throws ServException {
		String[] procedureStepNames = null;
		Connection conn = ConnectionPool.getConnection();
		try {				
			procedureStepNames = DBQueryer.getProcedureStepList(modalityTypeName, conn);
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(SERVER_ERROR);
		} finally {
			DatabaseUtil.safeCloseConnection(conn);
		}
		
		return procedureStepNames;
	}

	/*
	 * 所有的examID使用同一个psiDetailDesc
	 */
	@Override
	public void updateExamPsiDetailDesc(String[] examID, String psiDetailDesc, boolean isSetVerified ) throws ServException {
		// At least one ID is required because the WHERE clause is built from the first ID onwards.
		if (examID == null || examID.length == 0) {
			throw new ServException(Messages.getString("ImpPsiDetailDesc.ParameterError"));
		}
		
		StringBuilder builder = new StringBuilder("update ExamInfo set PsiDetailDescription=?");
		if (isSetVerified) {
			// With isSetVerified the same statement also marks each description as verified.
			builder.append(",DescVerified=1");
		}
		builder.append(" where ExamID=?");
		// Adds one OR term per extra ID; three IDs give "where ExamID=? or ExamID=? or ExamID=?".
		for (int i = 1; i < examID.length; i++) {
			builder.append(" or ExamID=?");
		}
		
		Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = ConnectionPool.getConnection();
            stmt = conn.prepareStatement(builder.toString());

			stmt.setString(1, psiDetailDesc);
            for (int i = 0; i < examID.length; i++) {
				// Placeholder 1 holds the description, so exam IDs bind from 2; with three IDs
				// they fill placeholders 2 to 4.
				stmt.setString(i + 2, examID[i]);
			}
            LOGGER.debug(DatabaseUtil.getFormattedSQL(stmt));
            // One statement updates all the listed exams; the number of rows changed is not
            // checked.
            stmt.executeUpdate();
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
            throw new ServException(SERVER_ERROR);
        } finally {
            // The statement is closed before its connection is returned.
            DatabaseUtil.safeCloseStatement(stmt);
            DatabaseUtil.safeCloseConnection(conn);
        }
	}
}
