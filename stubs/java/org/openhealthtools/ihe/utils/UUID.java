/*
 * Stand-in for org.openhealthtools.ihe.utils.UUID (Open Health Tools IHE profiles, not served by
 * any registry): only the member the XDS sharing code calls. generateURN() gives a random
 * (version 4) UUID as a URN, "urn:uuid:xxxxxxxx-xxxx-xxxx-xxxx-xxxxxxxxxxxx", the form XDS entry
 * uuids take.
 */
package org.openhealthtools.ihe.utils;

public final class UUID {

	private UUID() {
	}

	public static String generateURN() {
		return "urn:uuid:" + java.util.UUID.randomUUID().toString();
	}
}
