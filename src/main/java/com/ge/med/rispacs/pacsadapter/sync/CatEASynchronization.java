/*
 * No-op ICatSynchronization: each of its four sync callbacks returns without doing anything.
 */
package com.ge.med.rispacs.pacsadapter.sync;

public class CatEASynchronization implements ICatSynchronization {

    @Override
    public void onSyncProcedureStep() {
    }

    @Override
    public void onSyncStaff() {
    }

    @Override
    public void onSyncOrganization() {
    }

    @Override
    public void onSyncUser() {
    }

}
