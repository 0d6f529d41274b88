/*
 * Wraps a CORBA servant so that each incoming call first stores an address, the service name and
 * the method in the logging context. The call is then forwarded to the wrapped servant, and the
 * interface queries are delegated unchanged.
 */
package com.ge.med.rispacs;

import com.ge.med.dragon.rispacs.common.LoggingUtil;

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

/**
 * Servant wrapper that records the calling client, service and method in the log context before delegating.
 */
public class JacorbServantLogProxy extends org.omg.PortableServer.Servant
		implements InvokeHandler {
	
	private final static Logger LOGGER = Logger.getLogger(JacorbServantLogProxy.class);
	/**
	 * Must implement InvokeHandler, because _invoke casts it; otherwise the ClassCastException is
	 * logged and rethrown.
	 */
	private Servant proxy;
	private String serviceName;
	

	public JacorbServantLogProxy(Servant servant, String name) {
		this.proxy = servant;
		this.serviceName = name;
	}


	@Override
	public OutputStream _invoke(java.lang.String method,
			InputStream _input, ResponseHandler handler) throws SystemException {
		try {
			// The handler is taken to be a JacORB ServerRequest. The address read is that of the
			// transport's server profile, with the IP preferred and the host name used when the IP
			// is null.
			ServerRequest serverRequest = (ServerRequest) handler;
			IIOPProfile serverProfile = (IIOPProfile) serverRequest.getConnection().getTransport()
					.get_server_profile();
			String client = ((IIOPAddress) serverProfile.getAddress()).getIP();
			
			if (client==null){
				client = ((IIOPAddress) serverProfile.getAddress()).getHostName();
			
			}
			
			LoggingUtil.setLogContextValue("REMOTE_CLIENT_IP", client);
			LoggingUtil.setLogContextValue("INVOKED_SERVICE_NAME", this.serviceName);
			LoggingUtil.setLogContextValue("INVOKED_SERVICE_METHOD_NAME", method);			
			LOGGER.debug(client+","+this.serviceName + "."+ method);
			return ((InvokeHandler) proxy)._invoke(method, _input, handler);
		} catch (RuntimeException e) {
		    LOGGER.error("CORBA method invoke error:{"+ "{service=" + this.serviceName + ",method=" + method  + ",error=" + e.getMessage() +"}",e);
		    throw e;
		}
	}

	@Override
	public java.lang.String[] _all_interfaces(POA poa, byte[] objectId) {
		return proxy._all_interfaces(poa, objectId);
	}

	@Override
	public org.omg.CORBA.Object _get_interface_def() {
		return proxy._get_interface_def();
	}

	@Override
	public boolean _is_a(java.lang.String repositoryId) {
		return proxy._is_a(repositoryId);
	}

}
