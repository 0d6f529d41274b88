package com.ge.med.rispacs.schedule;

import com.ge.med.rispacs.registerserver.SameOrderScheduleInfo;
import com.ge.med.rispacs.registerserver.SchedulePeriodStatInfo;
import com.ge.med.rispacs.registerserver.ScheduleStatInfo;

/**
 * Schedule statistics per modality; dates are passed as strings and the implementation decides
 * their format.
 */
public interface IScheduleStat {

	/**
	 * 返回给定日期的排班数量，不判断设备状态
	 * @param modalityId 设备id
	 * @param beginDate 起始日期
	 * @param endDate 结束日期
	 * @return  ScheduleStatInfo数组
	 * @throws Exception
	 */
	ScheduleStatInfo[] getModalityStat(String modalityId, String beginDate,
				String endDate) throws Exception;
	/**
	 * 返回给定日期的排班数量，不判断设备状态
	 * @param modalityId 设备id
	 * @param beginDate 起始日期
	 * @param endDate 结束日期
	 * @return  SchedulePeriodStatInfo数组
	 * @throws Exception
	 */
	SchedulePeriodStatInfo[] getModalityPeriodStat(String modalityId, String beginDate,
			String endDate) throws Exception;

	/**
	 * 返回相同订单的排班信息列表
	 * @param modalityId 设备ID
	 * @return  相同订单的排班信息列表
	 * @throws Exception
	 */
	SameOrderScheduleInfo[] getAllScheduleInfos(String modalityId)throws Exception;

	/**
	 * 获取指定设备某天  相同订单的排班信息列表
	 * @param modalityId
	 * @param day
	 * @return  相同订单的排班信息列表
	 * @throws Exception
	 */
	SameOrderScheduleInfo[] getDayScheduleInfos(String modalityId,String day) throws Exception ;
 
}
