package com.ge.med.rispacs.tech;

import com.ge.med.Pair;
import com.ge.med.UserInfoItem;
import com.ge.med.dragon.rispacs.common.exception.CEException;

import java.util.List;

/**
 * 获取值班人员的接口;
 */
public interface IDutyUsersProvider {

	/**
	 * 获取值班用户信息
	 * @param deptID
	 * @param tags
	 * @return 值医生segmentID,操作员segmentID等的数据格式为：segmentID1,segmentID2,...,segmentIDn。
	 * @throws com.ge.med.dragon.rispacs.common.exception.CEException
	 */
	public String[] getDutyUsers(String deptID, String[] tags)
			throws CEException;
	
	/**
	 * 获取用户信息
	 * @param deptID
	 * @param tag
	 * @return
	 * @throws CEException
	 */
	public UserInfoItem[] getUserInfo(String deptID, String tag)
			throws CEException;
	
	/**
	 * 根据USER ID获取USER chinese name
	 * @param userID
	 * @return
	 *         如果找不到用户，那么返回""
	 */
	public String getUserNameByID(String userID);

	/**
	 * 取出缺省的值班人员
	 * @param examID
	 * @param tags
	 * @return
	 * @throws com.ge.med.dragon.rispacs.common.exception.CEException
	 */
	public List<Pair> getDefaultInformation(String examID, String[] tags) throws CEException;

}
