/*
 * Caches service objects by name, creating each on first request from an implementation class
 * looked up in getNames() and built by the subclass's getNewObject. initMap runs inside the
 * constructor, before subclass field initialisers, so it must not rely on subclass fields.
 */
package com.ge.med.dragon.rispacs.service;

import java.util.Hashtable;
import java.util.Map;

import org.apache.log4j.Logger;

public abstract class LocalObjectProvider extends com.ge.med.dragon.rispacs.service.AbstractServiceProvider {
    private static final Logger logger = Logger.getLogger(LocalServiceProvider.class);
    private Map instances;

    public LocalObjectProvider() {
        this.instances = new Hashtable();
        this.initMap();
    }

    abstract void initMap();

    public Object getService(String serviceName) {
        Object cachedObject = this.instances.get(serviceName);
        // A null from getNewObject is not cached, so creation is retried next call; a null
        // serviceName makes Hashtable.get throw NullPointerException.
        if (cachedObject == null) {
            Class impl = this.getImplementClass(serviceName);
            if (impl == null) {
                logger.warn("Cannot find the Class for '" + serviceName + "'");
                return null;
            } else {
                cachedObject = this.getNewObject(impl, serviceName);
                if (cachedObject != null) {
                    this.instances.put(serviceName, cachedObject);
                }

                return cachedObject;
            }
        } else {
            return cachedObject;
        }
    }

    /**
     * The helper name is ignored.
     */
    public Object getService(String serviceHelperName, String serviceName) {
        return this.getService(serviceName);
    }

    private Class getImplementClass(String serviceName) {
        return (Class) this.getNames().get(serviceName);
    }

    protected abstract Object getNewObject(Class implementClass, String serviceName);
}
