/*
 * Decides whether a job relate or unrelate event for an exam should be shared, applying three
 * checks in order and returning true only when all of them pass.
 */
package com.ge.med.xds.rule;

import com.ge.med.rispacs.ImpClientInitiateInfo;
import com.ge.med.xds.rule.xml.PJobXDSNotShareRule;

import org.apache.log4j.Logger;

/**
 * 关系协作分享规则
 * 
 * 
 */
public class PJobShareRule {
    
    private static final Logger  LOGGER         = Logger.getLogger(PJobShareRule.class);

    /**
     * 判断指定的检查和指定动作是否分享
     * @param examID 检查ID
     * @param triggerEvent 触发事件，包括：
     * <ul>
     *   <li>{@code relatePJob} - 关系协作影像关联事件</li>
     *   <li>{@code unRelatePJob} - 关系协作影像解除关联事件</li>
     * </ul>
     * @return true 需要分享，false表示不需要分享
     */
    public boolean needShare(int examID, String triggerEvent) {
        LOGGER.debug("examID[" + examID + "]; triggerEvent[" + triggerEvent +
                     "]");
        String isXDSSource = isXDSSource();
        // Boolean.parseBoolean accepts "true" in any case and yields false for null or any other
        // text, so a missing XDSSource property disables sharing.
        if (! Boolean.parseBoolean(isXDSSource)) {
            return false;
        }
        
        if (!"relatePJob".equals(triggerEvent) && !"unRelatePJob".equals(triggerEvent)) {
            return false;
        }
        
        // Reached only for relate and unrelate events from an XDS source.
        if (new PJobXDSNotShareRule(examID).notShareReport()) {
            return false;
        }

        return true;
    }
    
    private String isXDSSource() {
        return new ImpClientInitiateInfo().getGlobalProperty("XDSSource");
    }
}
