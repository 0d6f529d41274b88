package com.ge.med.dragon.rispacs.jms;

import com.ge.med.dragon.rispacs.message.RISExamJMSExchange;
import com.ge.med.dragon.rispacs.message.RISExamNotificationExchange;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Sends unsynchronized exam messages.
 * 
 */
public final class RISUnSynchroMess {
  private static final Logger logger = Logger.getLogger(RISUnSynchroMess.class);

  private static RISExamNotificationExchange risJMSMessageExchange = RISExamNotificationExchange.getInstance();

  /**
   * the constructor.
   * 
   */
  private RISUnSynchroMess() {
    // do nothing
  }

  /**
   * send method.
   * 
   * @param examID
   *          the examID
   */
  public static void send(String examID) {
    // Sends with action type "default" and without the exam notification.
    RISUnSynchroMess.send(examID, "default",false);
  }

  /**
   * send method.
   * 
   * @param examID
   *          the examID
   * @param actType
   *          the actType
   * @param isSendExamNotification
   *          whether the exam notification is sent as well
   */
  public static void send(String examID, String actType, boolean isSendExamNotification) {
    // An empty or null exam ID, or the ID "0", sends nothing; the null check comes first so equals
    // is never called on null.
    if (StringUtils.isEmpty(examID) || examID.equals("0")) {
      return;
    }
    // The JMS exchange message is always sent for a valid ID; the notification only when the flag
    // asks for it.
    RISExamJMSExchange.getInstance().send(examID, actType);
    if (isSendExamNotification) {
      RISExamNotificationExchange.getInstance().send(examID, actType);
    }

  }
}
