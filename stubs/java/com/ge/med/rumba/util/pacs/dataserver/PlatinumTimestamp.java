/*
 * Stand-in for the PACS (Centricity PACS "rumba") EJB client library, which no public registry
 * serves. Only the members that com.ge.med.rispacs.pacsadapter.cat calls; the services are looked
 * up through JNDI at run time, so here they are plain interfaces and value-object beans.
 */
package com.ge.med.rumba.util.pacs.dataserver;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;

/**
 * A date/time read from the PACS database, printed as yyyy-MM-dd HH:mm:ss.
 */
public class PlatinumTimestamp {

	private final Timestamp timestamp;

	private PlatinumTimestamp(Timestamp timestamp) {
		this.timestamp = timestamp;
	}

	public static PlatinumTimestamp getPlatinumTimestamp(Timestamp timestamp) {
		return new PlatinumTimestamp(timestamp);
	}

	@Override
	public String toString() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(timestamp);
	}
}
