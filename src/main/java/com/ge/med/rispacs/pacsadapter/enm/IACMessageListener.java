package com.ge.med.rispacs.pacsadapter.enm;

import com.ge.med.rispacs.pacsadapter.task.IJob;

/**
 * This interface must be implemented to listen on AcquisitionChange messages coming from ENM.
 */
public interface IACMessageListener {

    /**
     * ENMServer never calls this; it calls only onMessage.
     */
    void	subscribe(IJob job);

    /**
     * On an AcquisitionChange message arrives. Response with the change exam info.
     */
    public void onMessage(ENMAcquisitionChange acquisitionChange);
}
