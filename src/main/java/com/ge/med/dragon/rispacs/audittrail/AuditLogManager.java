/*
 * Lazily creates one shared manager whose getLogService hands out the SyncAuditLogService built in
 * its private constructor.
 */
package com.ge.med.dragon.rispacs.audittrail;

public final class AuditLogManager implements IService{

	private static AuditLogManager manager;
	private IAuditLogger service;
	
	private AuditLogManager(){
		service = new SyncAuditLogService();
	}

	public static AuditLogManager getInstance(){
		if(manager == null)
			manager = new AuditLogManager();
		
		return manager;
	}
	
	public IAuditLogger getLogService() {
		return service;
	}
	
}
