package com.ge.med.dragon.rispacs.pcws.handler;

import com.ge.med.dragon.rispacs.model.pc.PCException;

/**
 * Builds the chain relate, auto print, record, print; note that record runs before print.
 */
public abstract class PJobProcess {
    protected PJobHandler relateHandler=new RelateHandler();
    protected PJobHandler autoPrintHandler=new AutoPrintHandler();
    protected PJobHandler printHandler=new PrintHandler();
    protected PJobHandler recordHandler=new RecordHandler();

    protected PJobBO pJobBO;

    public PJobProcess(PJobBO pJobBO) {
        this.relateHandler.setNext(this.autoPrintHandler);
        this.autoPrintHandler.setNext(this.recordHandler);
        this.recordHandler.setNext(this.printHandler);
        this.pJobBO=pJobBO;
    }

    /**
     * Runs the chain for the print job of pJobBO, starting with the relate handler. Only the
     * relating processes (auto and manual) have this step; the others refuse it.
     */
    public void beginRelateProcess() throws PCException {
        throw new UnsupportedOperationException(getClass().getSimpleName() + " has no relate step");
    }

}
