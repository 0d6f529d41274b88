package com.ge.med.dragon.rispacs.service;

import java.lang.reflect.Method;

import org.apache.log4j.Logger;
import org.jacorb.orb.Delegate;
import org.omg.CORBA.ORB;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CosNaming.NamingContextExt;
import org.omg.CosNaming.NamingContextExtHelper;

/**
 * Looks a service up by name in the CORBA naming service (ORBInitRef.NameService) and narrows it
 * with the helper of the interface that its reference names, so that callers can cast it to the
 * Operations interface. Nothing is cached: a remote service may go away and come back.
 */
public class CorbaServiceProvider extends AbstractServiceProvider {
    private static final Logger LOGGER = Logger.getLogger(CorbaServiceProvider.class);

    private ORB orb;

    /**
     * Synchronized so the ORB is initialised once and shared by all lookups.
     */
    @Override
    public synchronized Object getService(String serviceName) {
        try {
            if (orb == null) {
                // No arguments or properties are passed, so the naming service reference comes
                // from the ORB's own configuration.
                orb = ORB.init(new String[0], null);
            }
            NamingContextExt nce = NamingContextExtHelper.narrow(orb.resolve_initial_references("NameService"));
            org.omg.CORBA.Object reference = nce.resolve_str(serviceName);
            // "IDL:com/ge/med/dragon/rispacs/ps/PSController:1.0" is narrowed by
            // com.ge.med.dragon.rispacs.ps.PSControllerHelper.
            String typeId = ((Delegate) ((ObjectImpl) reference)._get_delegate()).typeId();
            // The interface name is the text between the first and last colon, with slashes turned
            // into dots.
            String interfaceName = typeId.substring(typeId.indexOf(':') + 1, typeId.lastIndexOf(':')).replace('/', '.');
            Method narrow = Class.forName(interfaceName + "Helper").getMethod("narrow", org.omg.CORBA.Object.class);
            return narrow.invoke(null, reference);
        } catch (Exception e) {
            LOGGER.error("Cannot get the CORBA service '" + serviceName + "'", e);
            return null;
        }
    }

    /**
     * The helper name is not needed: the reference itself names its interface.
     */
    @Override
    public Object getService(String serviceHelperName, String serviceName) {
        return getService(serviceName);
    }
}
