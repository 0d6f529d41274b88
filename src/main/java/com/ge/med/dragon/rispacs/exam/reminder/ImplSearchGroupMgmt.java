/*
 * Web service endpoint for reminder search groups that forwards each call to the
 * ReminderSearchGroupTM singleton and keeps no state.
 */
package com.ge.med.dragon.rispacs.exam.reminder;

import com.ge.med.ServException;
import com.ge.med.dragon.rispacs.exam.reminder.dao.ReminderSearchGroupTM;

import java.util.List;

import javax.jws.WebService;

import org.apache.log4j.Logger;

@WebService(name = "ISearchGroupMgmtService", endpointInterface = "com.ge.med.dragon.rispacs.exam.reminder.ISearchGroupMgmtOperations", targetNamespace = "http://med.ge.com/rispacs/")
public class ImplSearchGroupMgmt implements ISearchGroupMgmtOperations {
	private static final Logger LOGGER = Logger.getLogger(ImplSearchGroupMgmt.class);

	@Override
	public void deleteSearchGroup(int searchGroupId) throws ServException {
		try {
			ReminderSearchGroupTM.getInstance().deleteSearchGroup(searchGroupId);
		} catch (Exception ex) {
			LOGGER.error(ex.getMessage(), ex);
			throw new ServException("更新数据库时发生错误!");
		}

	}

	@Override
	public SearchGroup[] getAllSearchGroups() throws ServException {
		try {
			List<SearchGroup> groups = ReminderSearchGroupTM.getInstance().getAllSearchGroups();
			// Sized to the list, so no groups gives an empty array.
			return groups.toArray(new SearchGroup[groups.size()]);
		} catch (Exception ex) {
			LOGGER.error(ex.getMessage(), ex);
			throw new ServException("查询数据库时发生错误!");
		}
	}

	@Override
	public void saveSearchGroup(SearchGroup saveSearchGroup) throws ServException {
		try {
			ReminderSearchGroupTM.getInstance().saveSearchGroup(saveSearchGroup);
		} catch (Exception ex) {
			LOGGER.error(ex.getMessage(), ex);
			throw new ServException("更新数据库时发生错误!");
		}
	}

}
