/*
 * Records, at CXF's RECEIVE phase, when each request arrived, its SOAP action and the caller's
 * address in ThreadLocals, so code running later on the same thread can read them through the
 * accessor methods. One shared instance is handed out by getInstance.
 */
package com.ge.med.dragon.rispacs.service;

import javax.servlet.http.HttpServletRequest;

import org.apache.cxf.binding.soap.interceptor.SoapActionInInterceptor;
import org.apache.cxf.message.Message;
import org.apache.cxf.phase.AbstractPhaseInterceptor;
import org.apache.cxf.phase.Phase;

public final class CXFSlowLogInInterceptor extends AbstractPhaseInterceptor<Message>
{

    private static CXFSlowLogInInterceptor instance;

    /**
     * Read on a thread before handleMessage has run there, this yields the time of that first
     * read; the string ThreadLocals below yield empty strings.
     */
    private static final ThreadLocal<Long> REQUEST_RECEIVED_AT = new ThreadLocal<Long>()
    {

        @Override
        protected Long initialValue()

        {
            return System.currentTimeMillis();
        }
    };

    private static final ThreadLocal<String> CURRENT_ACTION_NAME = new ThreadLocal<String>()
    {

        @Override
        protected String initialValue()
        {
            return "";
        }
    };

    private static final ThreadLocal<String> REMOTE_ADDRESS = new ThreadLocal<String>()
    {

        @Override
        protected String initialValue()
        {
            return "";
        }
    };

    private CXFSlowLogInInterceptor()
    {
        super( Phase.RECEIVE );
    }

    public static synchronized CXFSlowLogInInterceptor getInstance()
    {
        if ( instance == null )
        {
            instance = new CXFSlowLogInInterceptor();
        }
        return instance;
    }

    @Override
    public void handleMessage( Message message )
    {
        // Values are overwritten per request, so a reused thread keeps its last request's data
        // until the next one arrives.
        REQUEST_RECEIVED_AT.set( System.currentTimeMillis() );
        CURRENT_ACTION_NAME.set( SoapActionInInterceptor.getSoapAction( message ) );
        // Takes the servlet request CXF stores under HTTP.REQUEST to obtain the client's IP.
        HttpServletRequest httpRequest = (HttpServletRequest) message.get( "HTTP.REQUEST" );
        REMOTE_ADDRESS.set( httpRequest.getRemoteAddr() );
    }

    public long requestReceivedAt()
    {
        return REQUEST_RECEIVED_AT.get();
    }

    public String currentActionName()
    {
        return CURRENT_ACTION_NAME.get();
    }

    public String remoteAddress( )
    {
    	return REMOTE_ADDRESS.get();
    }
}
