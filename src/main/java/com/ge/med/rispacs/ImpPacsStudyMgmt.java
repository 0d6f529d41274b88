/*
 * Exposes PACS study records as a SOAP endpoint backed by PacsStudyTM. Create and update parse an
 * XML parameter into a map with XmlParaParser, write it through PacsStudyTM, and then send an
 * IWUnSynchroMess message carrying the PACS study ID, with UPDATE for both. Delete sends DELETE
 * the same way. The remaining queries delegate directly, and the report lookup gathers linked
 * study UIDs through ImplExamProcess.
 */
package com.ge.med.rispacs;

import com.ge.med.ServException;
import com.ge.med.dragon.rispacs.db.tableviewman.ExamInfoTM;
import com.ge.med.dragon.rispacs.db.tableviewman.PacsStudyTM;
import com.ge.med.dragon.rispacs.jms.ActionCode;
import com.ge.med.dragon.rispacs.jms.IWUnSynchroMess;
import com.ge.med.message.Messages;
import com.ge.med.pacsStudy.PacsStudyMgmtOperations;
import com.ge.med.util.XmlParaParser;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.jws.WebService;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

@WebService(name = "PacsStudyMgmtService", endpointInterface = "com.ge.med.pacsStudy.PacsStudyMgmtOperations", targetNamespace = "http://med.ge.com/rispacs/")
public class ImpPacsStudyMgmt implements PacsStudyMgmtOperations
{
	private static final Logger LOGGER = Logger.getLogger(ImpPacsStudyMgmt.class);
	private static final String SERVER_ERROR = Messages.getString("ServerError");

	public int createStudy(String xmlPara) throws ServException
	{
		LOGGER.debug("create PacsStudy===" + xmlPara);
		try
		{
			XmlParaParser xmlPar = new XmlParaParser(xmlPara);
			Map<String, String> pacsStudyInfo = xmlPar.getPacsStudys();
			int pacsStudyID = PacsStudyTM.getInstance().createStudy(pacsStudyInfo);

			// Sent only after the create succeeded; if sending throws, the study already exists
			// but the caller still gets a ServException.
			IWUnSynchroMess.send(String.valueOf(pacsStudyID), ActionCode.UPDATE);
			return pacsStudyID;
		}
		catch (Exception e)
		{
			LOGGER.error(e.getMessage(), e);
			throw new ServException(e.getMessage());
		}
	}

	public String[][] getStudyByRequestedProcedureID(String rpID) throws ServException
	{
		return PacsStudyTM.getInstance().getStudyByRequestedProcedureID(rpID);
	}

	public String getPacsStudyIDByStudyInstanceUID(String studyInstanceUID) throws ServException
	{
		return PacsStudyTM.getInstance().getStudyPacsIDByStudyInstanceUID(studyInstanceUID);
	}

	public void updateStudy(String xml, String pacsStudyID) throws ServException
	{
		LOGGER.debug("Update study: " + xml);
		try
		{
			XmlParaParser xmlPar = new XmlParaParser(xml);
			Map<String, String> pacsStudyInfo = xmlPar.getPacsStudys();

			PacsStudyTM.getInstance().updateStudy(pacsStudyInfo, pacsStudyID);

			IWUnSynchroMess.send(String.valueOf(pacsStudyID), ActionCode.UPDATE);
		}
		catch (Exception e)
		{
			LOGGER.error(e.getMessage(), e);
			throw new ServException(e.getMessage());
		}
	}

	public void deleteStudy(String studyInstanceUID) throws ServException
	{
		try
		{
			// The PACS ID is read before deleting because the DELETE message needs it. An unknown
			// UID is only logged and returns without error.
			String pacsStudyID = PacsStudyTM.getInstance().getStudyPacsIDByStudyInstanceUID(studyInstanceUID);
			if (StringUtils.isEmpty(pacsStudyID))
			{
				LOGGER.error("Can not get Study By AccessionNO. Delete Study Failed");
			}
			else
			{
				PacsStudyTM.getInstance().deleteStudy(studyInstanceUID);
				IWUnSynchroMess.send(String.valueOf(pacsStudyID), ActionCode.DELETE);
			}
		}
		catch (SQLException e)
		{
			LOGGER.error(e.getMessage(), e);
			throw new ServException(SERVER_ERROR);
		}
	}

	public String[][] searchStudy(String xmlcon, String[] columns, int rowcount) throws ServException
	{

		try
		{
			return PacsStudyTM.getInstance().searchStudy(xmlcon, columns, rowcount);
		}
		catch (Exception e)
		{
			LOGGER.error(e.getMessage(), e);
			throw new ServException(e.getMessage());
		}
	}

	public List<String> getStudyInstanceUUIDsByReportID(String reportID) throws SQLException
	{
		List<String> examIDs = ExamInfoTM.instance().getExamIDListByReportID(reportID);
		List<String> studyInstanceUUIDs = new ArrayList<String>();
		ImplExamProcess implExamProcess = new ImplExamProcess();
		for (String examID : examIDs)
		{
			// Integer.valueOf throws NumberFormatException for a non-numeric exam ID, and it is
			// not caught here. UIDs keep first-seen order, and the contains check drops duplicates
			// shared between exams.
			String[] suids = implExamProcess.getLinkedSUIDs(Integer.valueOf(examID).longValue());
			if (suids != null)
				for (String suid : suids)
				{
					if (!studyInstanceUUIDs.contains(suid))
					{
						studyInstanceUUIDs.add(suid);
					}
				}
		}
		return studyInstanceUUIDs;
	}

}
