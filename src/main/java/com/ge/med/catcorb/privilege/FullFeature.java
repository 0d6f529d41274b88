/*
 * Grants every check: all three hasPermission overloads return true whatever their arguments.
 */
package com.ge.med.catcorb.privilege;

import java.util.Hashtable;
import java.util.Properties;

public class FullFeature extends BasicFeature
{

	public FullFeature(String name, Hashtable groups)
	{
		super(name, groups);
	}

	public FullFeature(String name)
	{
		super(name);
	}

	/**
	 * Uses a fixed name; PermissionControll.getFeature builds it this way for the svcadmin
	 * account.
	 */
	public FullFeature()
	{
		super("dummy");
	}

	@Override
	public boolean hasPermission()
	{
		return true;
	}

	@Override
	public boolean hasPermission(Properties values)
	{
		return true;
	}

	@Override
	public boolean hasPermission(String category, String value)
	{
		return true;
	}

}
