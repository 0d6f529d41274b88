/*
 * Receives batches of RIS exam messages and, through ExtendNotifyProcess, turns those whose action
 * type is configured for notification into Notification rows. For each such message the exam data
 * is copied, the action type is added under JMS_ACTION_VALUE, and the map is serialized to JSON as
 * the notification content. A failure on one message is logged and the loop moves on to the next.
 */
package com.ge.med.dragon.rispacs.extendnotify;

import com.ge.med.dragon.rispacs.message.context.RISExamContext;
import com.ge.med.dragon.rispacs.message.handler.IMessageHandler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.jetty.util.ajax.JSON;

/**
 * Extend Notify Exam Status Change Listener class.
 */
public class ExtendNotifyExamStatusChangeListener implements IMessageHandler<RISExamContext> {

    private static final Logger LOGGER = Logger.getLogger(ExtendNotifyExamStatusChangeListener.class);

    @Override
    public void handleMessage(List<RISExamContext> messageEntityList) {
        for (RISExamContext risExamEntity : messageEntityList) {
            try {
                if (ExtendNotifyProcess.getInstance().isNotifyStatus(risExamEntity.getActionType())) {
                    // Copied so that the extra key goes into a new map rather than into the one
                    // returned by getExamData.
                    Map<String, String> examData = new HashMap<String, String>(risExamEntity.getExamData());
                    examData.put("JMS_ACTION_VALUE", risExamEntity.getActionType());
                    String examJsonData = JSON.toString(examData);
                    ExtendNotifyProcess.getInstance().processNotify(examJsonData, risExamEntity.getActionType(), risExamEntity.getExamID());
                }
            } catch (Exception e) {
                LOGGER.error("Handle RISExamEntity ERROR: " + risExamEntity.toString());
                LOGGER.error(e.getMessage(), e);
            }
        }
    }

}
