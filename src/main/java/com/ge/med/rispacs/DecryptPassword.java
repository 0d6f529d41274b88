/*
 * Command-line entry point that sets rispacs.model to local and runs
 * ImpUserMgmt.decryptUserPassword once. It logs any exception under UpgradeUserPassword's logger
 * name and always exits with status 0.
 */
package com.ge.med.rispacs;

import com.ge.med.catcorb.privilege.user.ImpUserMgmt;

import org.apache.log4j.Logger;

public final class DecryptPassword {
	private static final Logger LOGGER = Logger.getLogger(UpgradeUserPassword.class);

	private DecryptPassword() {}

	public static void main(String[] args) {
		System.setProperty("rispacs.model", "local");
		ImpUserMgmt userMgmt = new ImpUserMgmt();
		try {
			userMgmt.decryptUserPassword();
		} catch (Exception ex) {
			LOGGER.error(ex.getMessage(), ex);
		}
		System.exit(0);
	}
}
