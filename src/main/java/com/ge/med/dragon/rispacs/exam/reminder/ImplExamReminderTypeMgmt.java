/*
 * Web service endpoint for reminder types that forwards each call to the ExamReminderTypeTM
 * singleton and keeps no state.
 */
package com.ge.med.dragon.rispacs.exam.reminder;

import com.ge.med.ServException;
import com.ge.med.dragon.rispacs.exam.reminder.dao.ExamReminderTypeTM;

import java.sql.SQLException;
import java.util.List;

import javax.jws.WebService;

import org.apache.log4j.Logger;

@WebService(name = "IExamReminderTypeMgmtService", endpointInterface = "com.ge.med.dragon.rispacs.exam.reminder.IExamReminderTypeMgmtOperations", targetNamespace = "http://med.ge.com/rispacs/")
public class ImplExamReminderTypeMgmt implements IExamReminderTypeMgmtOperations {
	private static final Logger LOGGER = Logger.getLogger(ImplExamReminderTypeMgmt.class);

	@Override
	public void deleteReminderType(int reminderTypeId) throws ServException {
		try {
			ExamReminderTypeTM.getInstance().deleteReminderType(reminderTypeId);
		} catch (SQLException ex) {
			LOGGER.error(ex.getMessage(), ex);
			throw new ServException("更新数据库时发生错误!");
		}

	}

	@Override
	public ExamReminderType[] getAllReminderTypes() throws ServException {
		try {
			List<ExamReminderType> types = ExamReminderTypeTM.getInstance().getAllReminderTypes();
			// The array length equals the list size, so no types gives an empty array.
			return types.toArray(new ExamReminderType[types.size()]);
		} catch (SQLException ex) {
			LOGGER.error(ex.getMessage(), ex);
			throw new ServException("查询数据库时发生错误!");
		}
	}

	@Override
	public void saveReminderType(ExamReminderType saveReminderType) throws ServException {
		try {
			ExamReminderTypeTM.getInstance().saveReminderType(saveReminderType);
		} catch (Exception ex) {
			LOGGER.error(ex.getMessage(), ex);
			// Unlike delete and list, any exception is caught and its own message is passed to the
			// caller in place of fixed text.
			throw new ServException(ex.getMessage());
		}
	}

}
