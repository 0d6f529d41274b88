package com.ge.med.xds.util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.dcm4che2.tool.dcmsnd.DcmSnd;

/**
 * a Dicom SCU implementation, it sends a given dicom file to a dicom server (SCP).
 */
public class DcmSender {
	
	private static final Logger LOGGER = Logger.getLogger(DcmSender.class);
    
	/**
	 * DICOM sender object.
	 */
	private transient DcmSnd sender;
	
	/**
     * AETitle of remote host
     */
	private transient String calledAETitle;
	
	/**
     * Host Address of remote host
     */
	private transient String remoteHost;
	
	/**
     * Port of the remote host
     */
	private transient int remotePort;
	/**
	 * AETitle of DICOM caller
	 */
	private transient String callingAETitle;
	/**
     * Host Address of the local machine
     */
	private transient String localHost;
	/**
     * Port of the local machine
     */
	private transient int localPort;
	
	/**
	 * Enable storage commitment or not
	 */
	private transient boolean enableStrgCmt;
	
	/**
	 * Constructor using the default sender name.
	 */
    public DcmSender() {
    	this("DcmSND");
    }

    /**
     * Constructor creating the DICOM sender with the given name.
     */
    public DcmSender(String name) {
    	sender = new DcmSnd(name);
    }
    
    public void start() throws IOException{
    	sender.start();
    }
    
    public void stop() {
    	sender.stop();
    }
    
    /**
     * The fields mirror every setter so a fresh DcmSnd gets the same connection settings. It is
     * built with the no-argument constructor, so a custom name passed to the constructor is not
     * kept.
     */
    private void restart() throws IOException{
    	this.stop();
    	sender = new DcmSnd();
    	sender.setCalledAET(calledAETitle);
        sender.setCalling(callingAETitle);
    	sender.setLocalHost(localHost);
    	sender.setLocalPort(localPort);
        sender.setRemoteHost(remoteHost);
        sender.setRemotePort(remotePort);
        sender.setStorageCommitment(enableStrgCmt);
        this.start();
    }
    
    /**
     * Sends a single file through the same path as a list.
     */
    public synchronized void send(File dcmFile) throws IOException {
    	List<File> dcmFiles = new ArrayList<File>();
    	dcmFiles.add(dcmFile);
    	this.send(dcmFiles);
    }

    public synchronized void send(List<File> dcmFiles) throws IOException {        
        try {
            // Added files and the sent-file count persist across calls, so the sender is rebuilt
            // when earlier files remain or the count reaches MAX_FILE_NUM. This happens before
            // files are added so they go to the new instance.
            if (sender.getNumberOfFilesToSend() > 0
            		|| sender.getNumberOfFilesSent() >= Constants.MAX_FILE_NUM) {
            	this.restart();
            }
			for (File dcmFile : dcmFiles) {
				sender.addFile(dcmFile);
			}
            // Transfer capabilities are negotiated from the files just added, so they must be
            // added before this call and before open.
            sender.configureTransferCapability();
            sender.open();
            sender.send();
        } catch(IOException e) {
        	LOGGER.error("IOException is encountered: ", e);
            throw e;        	
        } catch (Exception e) {
			// Other checked and runtime failures are wrapped so callers only deal with
			// IOException; these are not logged here.
			throw new IOException(e);
		} finally {        	
            // The association is closed even when sending fails.
            if(null != sender) {
                sender.close();
            }
        }
    }
    
    /**
     * Each setter stores the value for restart and also applies it to the current sender.
     */
    public void setLocalHost(String localHost) {
    	this.localHost = localHost;
		sender.setLocalHost(localHost);
	}

	public void setCalledAETitle(String calledAETitle) {
		this.calledAETitle = calledAETitle;
		sender.setCalledAET(calledAETitle);
	}

	public void setRemoteHost(String remoteHost) {
		this.remoteHost = remoteHost;
		sender.setRemoteHost(remoteHost);
	}

	public void setRemotePort(int remotePort) {
		this.remotePort = remotePort;
		sender.setRemotePort(remotePort);
	}

	public void setCallingAETitle(String callingAETitle) {
		this.callingAETitle = callingAETitle;
		sender.setCalling(callingAETitle);
	}

	public void setLocalPort(int localPort) {
		this.localPort = localPort;
		sender.setLocalPort(localPort);
	}
	
	public void setStorageCommitment(boolean enableStgCm) {
		this.enableStrgCmt = enableStgCm;
		sender.setStorageCommitment(enableStgCm);
	}

	/**
	 * A sender set here replaces the current one, but restart reapplies only the stored fields.
	 */
	public void setSender(DcmSnd sender) {
		this.sender = sender;
	}

}
