/*
 * Creates objects from class names at runtime; newInstance makes a new one on each call, while
 * cachedInstance reuses the first one made per name.
 */
package com.ge.med.dragon.rispacs.report.myworklist.configuration.factory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class InstanceFactory<T> {
    protected final Map<String, T> cache = new ConcurrentHashMap<>();

    public T cachedInstance(String qualifiedClassName) {
        T t = cache.get(qualifiedClassName);

        if (null == t) {
            t = newInstance(qualifiedClassName);
            cache.put(qualifiedClassName, t);
        }

        return t;
    }

    public T newInstance(String qualifiedClassName) {
        T t = null;

        try {
            // Needs a public no-argument constructor; failures are rethrown unchecked, and the
            // cast to T is unchecked.
            t = (T) Class.forName(qualifiedClassName).newInstance();

        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        return t;
    }
}
