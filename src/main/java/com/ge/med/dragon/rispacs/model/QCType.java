package com.ge.med.dragon.rispacs.model;

/**
 * Kinds of quality control results, as stored in QCResult.QCResultsType and passed by the
 * clients.
 */
public final class QCType {

	/** Quality of the images of an exam. */
	public static final String TYPE_IMAGE = "image";

	/** Quality of the report of an exam. */
	public static final String TYPE_REPORT = "report";

	/** Quality of the follow-up report of an exam. */
	public static final String TYPE_FR = "fr";

	/** Quality of the service given for an order. */
	public static final String TYPE_SERVICE = "service";

	/** Service quality check of a report (ServiceQCInfo type 1). */
	public static final String TYPE_SREPORT = "sreport";

	/** Service quality check of the images (ServiceQCInfo type 2). */
	public static final String TYPE_IREPORT = "ireport";

	/**
	 * Constants only. The values are compared with the stored QCResult.QCResultsType text, so
	 * changing one leaves rows stored with the old text unmatched.
	 */
	private QCType() {
	}
}
