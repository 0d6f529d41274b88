package com.ge.med.dragon.rispacs.model.pc;

/**
 * The print result of a print job, as the print server reports it.
 */
public class PJobStatus {

	private String pJobUID;

	private int status;

	private int printerID;

	/**
	 * With getpJobUID and setpJobUID, JavaBeans introspection names the property pJobUID.
	 * getPJobUID would name it PJobUID.
	 */
	public String getpJobUID() {
		return pJobUID;
	}

	public void setpJobUID(String pJobUID) {
		this.pJobUID = pJobUID;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getPrinterID() {
		return printerID;
	}

	public void setPrinterID(int printerID) {
		this.printerID = printerID;
	}
}
