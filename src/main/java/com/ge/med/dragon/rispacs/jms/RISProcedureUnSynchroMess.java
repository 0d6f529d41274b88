/*
 * Static entry points that forward a procedure change or a procedure-step change, with its action
 * type, to the singleton JMS exchange for that kind; no message building or error handling happens
 * here.
 */
package com.ge.med.dragon.rispacs.jms;

import com.ge.med.catcorb.ProcedureInfoOB;
import com.ge.med.catcorb.ProcedureStepInfoOB;
import com.ge.med.dragon.rispacs.message.RISProcedureJMSExchange;
import com.ge.med.dragon.rispacs.message.RISProcedureStepJMSExchange;

public final class RISProcedureUnSynchroMess {
    private RISProcedureUnSynchroMess() {

    }
    public static void sendProcedureChangeMess(String actType, ProcedureInfoOB proObj) {
        RISProcedureJMSExchange.getInstance().send(actType, proObj);
    }
    public static void sendProcedureStepChangeMess(String actType, ProcedureStepInfoOB proStepOb) {
        RISProcedureStepJMSExchange.getInstance().send(actType, proStepOb);
    }
}
