package com.ge.med.dragon.rispacs.jms;

import java.util.Properties;

/**
 * Properties whose keys (RIS tags such as "e:WAIT,0014") are found regardless of case: a value put
 * under "e:WAIT,0014" is read back under "e:wait,0014". Keys are kept lower-cased.
 */
public class IgnoreCaseProperties extends Properties {

	private static final long serialVersionUID = 1L;

	public IgnoreCaseProperties() {
		super();
	}

	@Override
	public synchronized Object put(Object key, Object value) {
		// Keys are stored lower-cased, so keySet and propertyNames return "e:wait,0014" even for a
		// key put as "e:WAIT,0014".
		return super.put(toKey(key), value);
	}

	@Override
	public Object get(Object key) {
		return super.get(toKey(key));
	}

	@Override
	public String getProperty(String key) {
		// Properties.getProperty does not go through get, so it lower-cases the key itself.
		return super.getProperty((String) toKey(key));
	}

	@Override
	public String getProperty(String key, String defaultValue) {
		return super.getProperty((String) toKey(key), defaultValue);
	}

	@Override
	public boolean containsKey(Object key) {
		return super.containsKey(toKey(key));
	}

	@Override
	public synchronized Object remove(Object key) {
		return super.remove(toKey(key));
	}

	/**
	 * Keys that are not Strings are left as they are.
	 */
	private static Object toKey(Object key) {
		if (key instanceof String) {
			return ((String) key).toLowerCase();
		}
		return key;
	}
}
