package com.ge.med.catcorb.privilege;

import com.ge.med.Pair;

import java.util.Properties;

/**
 * Turns the key/value pairs that a CORBA or SOAP caller sends into the Properties that the
 * permission checks (Group.hasPermission) read: each key is a data category ("table;field") and
 * its value the value of the checked object.
 */
public final class PropertiesConverter
{
	private PropertiesConverter()
	{
	}

	/**
	 * A null array gives empty properties; a pair without key is left out, a null value becomes "".
	 * A key given twice keeps its last value.
	 */
	public static Properties fromCorba(Pair[] pairs)
	{
		Properties properties = new Properties();
		if (pairs == null)
		{
			return properties;
		}
		for (int i = 0; i < pairs.length; i++)
		{
			// Properties rejects null keys, so a null pair or a pair without a key is skipped
			// rather than thrown on.
			if (pairs[i] == null || pairs[i].key == null)
			{
				continue;
			}
			// Properties also rejects null values, hence "". A later pair with the same key
			// overwrites an earlier one.
			properties.setProperty(pairs[i].key, pairs[i].value == null ? "" : pairs[i].value);
		}
		return properties;
	}
}
