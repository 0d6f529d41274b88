package com.ge.med.dragon.rispacs.audittrail;

import com.ge.med.AuditCommon;
import com.ge.med.dragon.rispacs.common.util.NetUtil;

/**
 * Audit information for operations the server does on its own (automatic match, exam status from
 * the archive, HL7 merges), which have no client user.
 */
public final class AuditHelper {

	/**
	 * -1 and "Server" stand in the audit record where a client user would otherwise be named.
	 */
	public static final int SERVER_USER_ID = -1;

	public static final String SERVER_USER_NAME = "Server";

	private AuditHelper() {
	}

	/**
	 * The server user on this host, for the application with the given appNameId.
	 */
	public static AuditCommon getAuditCommon(int appNameId) {
		// The host name and address are looked up again on every call.
		return new AuditCommon(SERVER_USER_ID, SERVER_USER_NAME, appNameId, NetUtil.getLocalHostName(),
				NetUtil.getLocalHostAddress());
	}
}
