/*
 * Holds three strings fixed at construction, classes, prefix and suffix; the constructor takes
 * prefix before suffix.
 */
package com.ge.med.util;

public class KindS {

	private String classes;
	private String suffix;	
	private String prefix;
	
	public KindS(String classes, String prefix, String suffix)
	{
		this.classes = classes;
		this.suffix = suffix;
		this.prefix = prefix;
	}
	
	public String getClasses() {
		return classes;
	}
	public String getSuffix() {
		return suffix;
	}
	public String getPrefix() {
		return prefix;
	}	
	
}
