package com.ge.med.rispacs;

import com.ge.med.catcorb.privilege.user.ImpUserMgmt;

import org.apache.log4j.Logger;

/**
 * Upgrade program: encrypts every user's plain password (the counterpart of DecryptPassword).
 */
public final class UpgradeUserPassword {
	private static final Logger LOGGER = Logger.getLogger(UpgradeUserPassword.class);

	private UpgradeUserPassword() {}

	/**
	 * Runs the user password encryption in local model mode, then exits even when it fails.
	 */
	public static void main(String[] args) {
		// Set before ImpUserMgmt is made, so anything that reads it during construction sees local
		// mode.
		System.setProperty("rispacs.model", "local");
		ImpUserMgmt userMgmt = new ImpUserMgmt();
		try {
			userMgmt.upgradeUserPassword();
		} catch (Exception ex) {
			LOGGER.error(ex.getMessage(), ex);
		}
		// Exits with 0 even after a failure; only the log shows the error.
		System.exit(0);
	}
}
