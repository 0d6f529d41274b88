/*
 * Wraps a CORBA servant so that each invocation is timed and, when it runs past a threshold,
 * logged at debug level with an address and the call as serviceName.method. _invoke delegates to
 * the wrapped servant, which must also implement InvokeHandler, and the interface queries pass
 * straight through to it. Runtime exceptions from the call are logged at error level and rethrown
 * unchanged.
 */
package com.ge.med.dragon.rispacs.service;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;
import org.jacorb.orb.dsi.ServerRequest;
import org.jacorb.orb.iiop.IIOPAddress;
import org.jacorb.orb.iiop.IIOPProfile;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.Servant;

public class JacorbSlowLogServant extends Servant implements InvokeHandler {
    private static final Logger LOGGER = Logger.getLogger(JacorbSlowLogServant.class);
    private static final long MAX_PROCESSING_TIME_IN_MILLISECONDS = Long.parseLong(System.getProperty(
            "com.ge.med.dragon.rispacs.service.MaxProcessingTimeInMilliseconds", "10000"));

    /**
     * SimpleDateFormat is not thread-safe, so each request thread gets its own instance.
     */
    private static final ThreadLocal<SimpleDateFormat> FORMATTER = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat("yyMMdd HH:mm:ss");
        }
    };

    private final Servant servant;

    private final String serviceName;

    public JacorbSlowLogServant(final Servant servant, final String serviceName) {
        this.servant = servant;
        this.serviceName = serviceName;
    }

    @Override
    public OutputStream _invoke(final String method, final InputStream input, final ResponseHandler handler) throws SystemException {
        try {
            final long requestReceivedAt = System.currentTimeMillis();
            // The cast throws ClassCastException if the wrapped servant is not an InvokeHandler;
            // the timing covers only this delegated call.
            final OutputStream response = ((InvokeHandler) servant)._invoke(method, input, handler);
            final long processTime = System.currentTimeMillis() - requestReceivedAt;
            if (processTime > MAX_PROCESSING_TIME_IN_MILLISECONDS) {
                // The reported address comes from the transport's server profile, reached through
                // the handler cast to JacORB's ServerRequest.
                final ServerRequest request = (ServerRequest) handler;
                final IIOPProfile profile = (IIOPProfile) request.getConnection().getTransport().get_server_profile();
                String client = ((IIOPAddress) profile.getAddress()).getIP();
                // Falls back to the host name when no IP string is available.
                if (client == null) {
                    client = ((IIOPAddress) profile.getAddress()).getHostName();
                }

                LOGGER.debug(String.format("# Time: %s%n# Remote Address: %s%n# Processing Time: %s ms%n%s%n", FORMATTER.get().format(new Date()),
                        client, Long.valueOf(processTime), serviceName + "." + method));
            }
            return response;

        } catch (final RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            throw e;
        }
    }

    @Override
    public String[] _all_interfaces(final POA poa, final byte[] objectId) {
        return servant._all_interfaces(poa, objectId);
    }

    @Override
    public org.omg.CORBA.Object _get_interface_def() {
        return servant._get_interface_def();
    }

    @Override
    public boolean _is_a(final String repository_id) {
        return servant._is_a(repository_id);
    }

}
