/*
 * Sends one unsynchronized RIS message per exam ID, carrying an action type and a flag for whether
 * notification is wanted.
 */
package com.ge.med.report;

import com.ge.med.dragon.rispacs.jms.RISUnSynchroMess;

import java.sql.SQLException;
import java.util.List;

public final class JMSHelper
{
    private JMSHelper()
    {

    }

    public static void sentJMSMessage(List<String> examList, String actType, boolean shouldSendNotification) throws SQLException
    {
        // A null list sends nothing.
        if(examList == null)
            return;
        for (String anExamList : examList) {
            RISUnSynchroMess.send("" + anExamList, actType, shouldSendNotification);
        }
    }


    public static void sentJMSMessage(List<String> examList, boolean shouldSendNotification) throws SQLException
    {
        // Uses the action type "default".
        sentJMSMessage(examList, "default", shouldSendNotification);
    }
}
