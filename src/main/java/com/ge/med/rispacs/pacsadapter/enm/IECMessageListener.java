package com.ge.med.rispacs.pacsadapter.enm;

/**
 * This interface must be implemented to listen on ENMExamStatusChange messages coming from ENM.
 */
public interface IECMessageListener {

    /**
     * On an ENMExamStatusChange message arrives. Response with the change exam info.
     */
    public void onMessage(ENMExamStatusChange examStatusChange);
}
