/*
 * Contract for producing an exam's accession ID using a connection supplied by the caller.
 */
package com.ge.med.util;

import java.sql.Connection;

public interface AccessionNumberGenerator {
	
	public String generate(String examid,Connection connection);

}
