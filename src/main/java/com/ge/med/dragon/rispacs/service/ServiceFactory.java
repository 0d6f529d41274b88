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

    private static final String CORBA_PROTOCOL = "corba";

    private static AbstractServiceProvider provider;

    private static final AbstractServiceProvider CORBA_PROVIDER = new CorbaServiceProvider();

    private ServiceFactory() {
    }

    /**
     * Synchronized so the provider is created only once, even when several threads ask for a
     * service at the same time.
     */
    public static synchronized Object getService(String serviceName) {
        if (provider == null) {
            try {
                // The named class needs a public no-argument constructor.
                provider = (AbstractServiceProvider) Class.forName(LOCAL_PROVIDER).newInstance();
            } catch (Exception e) {
                LOGGER.error("Cannot create the service provider " + LOCAL_PROVIDER, e);
                // The provider stays null after a failure, so the next call tries to load it
                // again.
                return null;
            }
        }
        return provider.getService(serviceName);
    }

    /**
     * A service of this server, or with the "corba" protocol a service that another program binds
     * in the naming service.
     */
    public static Object getService(String serviceName, String protocol) {
        // The constant is compared with the protocol, so a null protocol gives the local service.
        if (CORBA_PROTOCOL.equalsIgnoreCase(protocol)) {
            return CORBA_PROVIDER.getService(serviceName);
        }
        return getService(serviceName);
    }

    public static Object getServiceWithHelper(String serviceHelperName, String serviceName, String protocol) {
        if (CORBA_PROTOCOL.equalsIgnoreCase(protocol)) {
            return CORBA_PROVIDER.getService(serviceHelperName, serviceName);
        }
        // Without the corba protocol the helper name is not used.
        return getService(serviceName);
    }
}
