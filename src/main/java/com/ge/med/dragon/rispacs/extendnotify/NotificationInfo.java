package com.ge.med.dragon.rispacs.extendnotify;

/**
 * One notification of an exam change for the outside systems (row of Notification, later of its
 * history): whose patient, order and exam it is about, on both the RIS and the HIS side, the
 * event, its content and whether it was handled. Unset numbers are 0 and unset texts null.
 */
public class NotificationInfo {

	public int eventID;

	public int patientIntraID;

	public String hisPatientID;

	public String hisOutPatientID;

	public String hisHospitalID;

	public int orderID;

	public int orderPlacerHospitalID;

	public String hisOrderID;

	public int examID;

	public int examHospitalID;

	public String hisExamID;

	/**
	 * Event type, handled flag, dates and times are all plain text as stored. Nothing in this
	 * class parses, checks or defaults them.
	 */
	public String eventType;

	public String handled;

	public String createDate;

	public String createTime;

	public String lastUpdateTime;

	public String content;

	public String note;
}
