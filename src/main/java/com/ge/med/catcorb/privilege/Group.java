/*
 * Holds one permission group's data restrictions as a table from category name to the Set of
 * values allowed, and tests values against it. An empty table, or a category that has no entry in
 * it, imposes no restriction, so a check fails only when a listed category's set lacks the value.
 */
package com.ge.med.catcorb.privilege;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Set;

public class Group
{
	private String name;
	private Hashtable data;

	public Group(String groupName, Hashtable dataCategory)
	{
		this.name = groupName;
		data = dataCategory;
	}

	public Hashtable getData()
	{
		return data;
	}

	public String getName()
	{
		return name;
	}

	public boolean hasPermission(String category, String value)
	{
		if (data.size() == 0)
		{// 不控制
			return true;
		}
		Set set = (Set) data.get(category);
		if (set == null)
		{// 属性集合中包括了对应category的，按照实际检测，否则返回true
			return true;
		}
		return set.contains(value);
	}

	public boolean hasPermission(Properties values)
	{
		if (data.size() == 0)
		{// 不控制
			return true;
		}
		// 遍历values，看每一个属性值是否满足条件
		Enumeration keys = values.keys();
		// Every key in values must pass. The first value outside its category's set returns false,
		// and keys with no set in data are skipped.
		while (keys.hasMoreElements())
		{
			String category = (String) keys.nextElement();
			String value = values.getProperty(category);

			Set set = (Set) data.get(category);
			if (set != null)
			{// 属性集合中包括了对应category的，按照实际检测，否则返回true
				if (!set.contains(value))
					return false;
			}
		}// end while
		return true;
	}
}
