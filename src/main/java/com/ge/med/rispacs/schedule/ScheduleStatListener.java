/*
 * Takes batches of exam-change messages and passes on only those whose action type is in a fixed
 * list to the schedule cache helper. For each such message, the exam data map is converted to
 * case-insensitive properties and the action is added under JMS_ACTION_VALUE. Both are then passed
 * to updateCacheScheduleInfo. Each message is handled inside its own try, so a failure is logged
 * and the rest of the batch still runs.
 */
package com.ge.med.rispacs.schedule;

import com.ge.med.dragon.rispacs.jms.IgnoreCaseProperties;
import com.ge.med.dragon.rispacs.message.context.RISExamContext;
import com.ge.med.dragon.rispacs.message.handler.IMessageHandler;
import com.ge.med.dragon.rispacs.message.utils.HashMap2IgnoreCasePropertiesUtil;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * 接收患者状态变更通知消息，并更新统计缓存
 */
public class ScheduleStatListener implements IMessageHandler<RISExamContext>{
	
	private static final Logger LOGGER = Logger.getLogger(ScheduleStatListener.class);
	private static final String[] UPDATE_SCHEDULE_ACTION = new String[]{"newOrder", "schedule", "cancleArrived", "cancelSchedule",
							"arrived", "delExam", "modifyOrder", "examed",  
							"cancelExam","cancelExamed"};

	@Override
	public void handleMessage(List<RISExamContext> messageEntityList) {
		for(RISExamContext risExamEntity : messageEntityList){
			try{
				if(needUpdateScheduleCacheData(risExamEntity.getActionType())){
					IgnoreCaseProperties examsProp = HashMap2IgnoreCasePropertiesUtil.converter(risExamEntity.getExamData());
					examsProp.put("JMS_ACTION_VALUE", risExamEntity.getActionType());
					CacheScheduleStatHelper.getInstance().updateCacheScheduleInfo(risExamEntity.getActionType(), examsProp);
				}
			}catch(Exception e){
				LOGGER.error("Handle RISExamEntity ERROR: " + risExamEntity.toString());
				LOGGER.error(e.getMessage(), e);
			}
		}
		
	}
	
	/**
	 * Matching ignores case. A null action returns false, because equalsIgnoreCase(null) is false.
	 */
	private boolean needUpdateScheduleCacheData(String action){
		LOGGER.debug(" the action is: " + action);
		for(String updateAction : UPDATE_SCHEDULE_ACTION){
			if(updateAction.equalsIgnoreCase(action)){
				return true;
			}
		}
		return false;
	}

}
