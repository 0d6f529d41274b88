package com.ge.med.dragon.rispacs.service;

import org.apache.log4j.Logger;

/**
 * Hands out the service objects of the server by name, through the local provider, which creates
 * each service once and reuses it.
 */
public final class ServiceFactory {
    private static final Logger LOGGER = Logger.getLogger(ServiceFactory.class);

    // Loaded by name: the local provider names every service class of the server.
    private static final String LOCAL_PROVIDER = "com.ge.med.dragon.rispacs.service.LocalServiceProvider";

    private static AbstractServiceProvider provider;

    private ServiceFactory() {
    }

    public static synchronized Object getService(String serviceName) {
        if (provider == null) {
            try {
                provider = (AbstractServiceProvider) Class.forName(LOCAL_PROVIDER).newInstance();
            } catch (Exception e) {
                LOGGER.error("Cannot create the service provider " + LOCAL_PROVIDER, e);
                return null;
            }
        }
        return provider.getService(serviceName);
    }
}
