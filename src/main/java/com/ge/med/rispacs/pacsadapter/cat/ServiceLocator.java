package com.ge.med.rispacs.pacsadapter.cat;

import com.ge.med.rispacs.pacsadapter.utils.ServerSettings;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.ejb.EJBHome;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;

import org.apache.log4j.Logger;

/**
 * Class ServiceLocator
 * <p>
 * This class is responsible for handling all JNDI operations and provides an API for all JNDI
 * related activities used within the CPACS component. The initialize() method is synchronized so
 * that concurrent requests do not trigger repeated initial lookups.
 */

public class ServiceLocator
{
    private static final Logger LOGGER = Logger.getLogger(ServiceLocator.class);

    private static final String CONTEXT_FACTORY = "com.evermind.server.ApplicationClientInitialContextFactory";

    private static final String JNDI_NAME = "$JNDI_NAME$";

    private static final String RUMBA_SERVICE = "rumba.service";

    private static final String CREAT_METHOD = "create";

    private static Context ctx;

    private static Map interfaceMap = new HashMap<String, Object>(100);

    private static boolean initialized = false;

    /**
     * lookupHome
     * 
     * @param jndiName
     *            String
     * @param c
     *            Class
     * @throws NamingException
     * @return Object
     */
    protected static Object lookupHome(String jndiName, Class c) throws NamingException
    {
        Object home;

        try
        {
            // The flag is read without locking, so several threads may reach initialize(); being
            // synchronized, it runs for them one after another, each rebuilding the context and
            // cache.
            if (!initialized)
                initialize();
            synchronized (interfaceMap)
            {
                home = interfaceMap.get(jndiName);
            }
            if (home == null)
            {
                // A home not cached at start-up is looked up on demand and then cached; the get
                // above and the put below lock separately, so two threads may both look up the same name.
                home = ctx.lookup(jndiName);

                synchronized (interfaceMap)
                {
                    interfaceMap.put(jndiName, home);
                }
            }
            // Narrowing to the requested class throws ClassCastException, not NamingException,
            // when the type does not match.
            return PortableRemoteObject.narrow(home, c);
        }
        catch (NamingException ne)
        {
            HashMap m = new HashMap();
            m.put(JNDI_NAME, jndiName);
            LOGGER.error(ne.getMessage(), ne);
            throw ne;
        }
    }

    /**
     * Given the jndiName of the home to lookup, obtains the home and invokes create() on it to
     * obtain the remote interface to the EJBObject. Return generic Object.
     * 
     * @param jndiName
     *            String
     * @param homeClass
     *            Class Provide the type of the home interface needed by the client. In some cases
     *            callers of this generic operation need to perform casting to a specific type.
     * @throws NamingException
     * @return Object
     */
    protected static Object lookupSvc(String jndiName, Class homeClass) throws NamingException
    {
        EJBHome ejbHome = (EJBHome) lookupHome(jndiName, homeClass);
        return lookupSvc(ejbHome);
    }

    /**
     * Given the home interface, obtains the remote interface to the target object, and returns it.
     * Return generic Object.
     * 
     * @param ejbHome
     *            EJBHome
     * @throws NamingException
     * @return Object
     */
    protected static Object lookupSvc(EJBHome ejbHome) throws NamingException
    {
        try
        {

            Class classHome = ejbHome.getClass();
            // The home's no-argument create() is called by reflection so any EJB home type works;
            // any failure, including a missing create method, is rethrown as NamingException
            // carrying only the message.
            Method methodCreate = classHome.getMethod(CREAT_METHOD);
            Object remote = methodCreate.invoke(ejbHome);
            return PortableRemoteObject.narrow(remote, remote.getClass());
        }
        catch (Exception e)
        {
            LOGGER.error(e.getMessage(), e);
            throw new NamingException(e.getMessage());

        }
    }

    /**
     * initialize
     * 
     * @throws NamingException
     */
    private static synchronized void initialize() throws NamingException
    {

        Properties p = new Properties();
        p.put("java.naming.factory.initial", CONTEXT_FACTORY);
        // Provider URL and credentials come from ServerSettings, so a change there only takes
        // effect when initialize() runs again.
        p.put("java.naming.provider.url", ServerSettings.RMI_PROVIDER_URL);
        p.put("java.naming.security.principal", ServerSettings.RMI_SECURITY_PRINCIPAL);
        p.put("java.naming.security.credentials", ServerSettings.RMI_SECURITY_CREDENTIALS);

        
        ctx = new InitialContext(p);
        LOGGER.debug("ServiceLocator : initialize() : Starting lookup");
        NamingEnumeration namingenumeration = ctx.list("");
        LOGGER.debug("ServiceLocator : initialize() : Completed lookup");
        Object home = null;
        String jndiName;

        while (namingenumeration.hasMore())
        {
            NameClassPair binding = (NameClassPair) namingenumeration.next();
            jndiName = binding.getName();

            HashMap m = new HashMap();
            // Only bindings whose names start with "rumba.service" are looked up eagerly at
            // start-up; other names are resolved lazily in lookupHome.
            if (jndiName.startsWith(RUMBA_SERVICE))
            {
                m.put(JNDI_NAME, jndiName);
                home = ctx.lookup(jndiName);
                synchronized (interfaceMap)
                {
                    interfaceMap.put(jndiName, home);
                }
            }
        }
        // Set last, so a failed listing or lookup leaves the flag false and the next call retries
        // from the start.
        initialized = true;
    }

}
