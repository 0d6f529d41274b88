package com.ge.med.dragon.rispacs.common.util;

import com.ge.med.util.ConfigUtil;

/**
 * Role of this server in a high-availability pair, read from the global property HAServerType
 * ("MAIN" or "BACKUP"). The property is read on every call, so a switch over is seen at once.
 */
public final class HAServerTypeHelper {

	public static final String HA_SERVER_TYPE = "HAServerType";

	public static final String BACKUP = "BACKUP";

	private HAServerTypeHelper() {
	}

	/**
	 * A missing property means a single server, which is not a backup.
	 */
	public static boolean isBackupServer() {
		String type = ConfigUtil.getGlobalPropertyValue(HA_SERVER_TYPE);
		// Case and surrounding blanks are ignored, so " backup " counts. Any other value, MAIN
		// included, means not a backup.
		return type != null && BACKUP.equalsIgnoreCase(type.trim());
	}
}
