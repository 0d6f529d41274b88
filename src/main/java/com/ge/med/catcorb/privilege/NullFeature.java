/*
 * Refuses every check: all three hasPermission overloads return false. Module and
 * PermissionControll return it when an application, module or feature is not found.
 */
package com.ge.med.catcorb.privilege;

import java.util.Hashtable;
import java.util.Properties;

public class NullFeature extends BasicFeature
{

	public NullFeature(String name, Hashtable groups)
	{
		super(name, groups);
	}

	public NullFeature(String name)
	{
		super(name);
		groups = new Hashtable();
	}

	public boolean hasPermission(Properties values)
	{
		return false;
	}

	public boolean hasPermission(String category, String value)
	{
		return false;
	}

	public boolean hasPermission()
	{
		return false;
	}

}
