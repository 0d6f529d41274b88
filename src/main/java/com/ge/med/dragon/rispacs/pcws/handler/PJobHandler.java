/*
 * Base of a chain of handlers. dealHandler validates the shared PJobBO, lets the subclass process
 * it, then passes the result and the database connection to the next handler. It stops if
 * validation failed or the handler set isProcessEnd. setPJobBO and setConn must be called on the
 * first handler before dealHandler.
 */
package com.ge.med.dragon.rispacs.pcws.handler;

import com.ge.med.dragon.rispacs.model.pc.PCException;

import java.sql.Connection;

public abstract class PJobHandler {
    
    protected PJobBO pJobBO;
    
    protected Connection conn;
    
    protected boolean isProcessEnd;
    
    private PJobHandler nextHandler;
    
    public final void dealHandler() throws PCException{

        if(validateBO()){
            // The handler's returned object replaces the job that is passed on.
            this.pJobBO = processPJob();        
        }else{
            this.isProcessEnd=true;
        }

        if(nextHandler != null  && !this.isProcessEnd){
            nextHandler.pJobBO= pJobBO;
            nextHandler.conn=this.conn;
            // After the handover this handler drops its job and connection references. Closing the
            // connection stays with the caller, as PrintProcess does.
            pJobBO=null;
            conn=null;
            nextHandler.dealHandler();
        }
    };

    public void setNext(PJobHandler handler){
        this.nextHandler = handler;
    }
    
    public void setPJobBO(PJobBO jobBO){
        this.pJobBO=jobBO;
    }
    
    public void setConn(Connection conn){
        this.conn=conn;
    }
    
    public abstract PJobBO processPJob() throws PCException;

    public abstract boolean validateBO();
}
