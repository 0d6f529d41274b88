package com.ge.med.dragon.rispacs.service;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the service providers: a table from service name to the class that serves it, and the
 * lookup of a service object by name.
 */
@SuppressWarnings("rawtypes")
public abstract class AbstractServiceProvider {
    private Map names = new HashMap();

    /**
     * Returns the map itself, not a copy, so entries callers put in it become the provider's
     * table.
     */
    public Map getNames() {
        return names;
    }

    public abstract Object getService(String serviceName);

    public abstract Object getService(String serviceHelperName, String serviceName);
}
