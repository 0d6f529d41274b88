/*
 * Four no-argument sync callbacks, one each for users, staff, organizations and procedure steps.
 */
package com.ge.med.rispacs.pacsadapter.sync;

public interface ICatSynchronization {
    
    public void onSyncUser();
    
    public void onSyncStaff();
    
    public void onSyncOrganization();
    
    public void onSyncProcedureStep();
}
