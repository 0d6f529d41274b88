/*
 * A plain data holder: each field starts as null or false until its setter is called, and the
 * getters return the stored lists as they are, so a change made to a returned list changes this
 * result too.
 */
package com.ge.med.dragon.rispacs.exam.reminder.dto;

import java.util.List;

/**
 * Outcome of executing one task action: who was notified, by which reminder types, whether every
 * send succeeded, and the error notes when not.
 */
public class ExamReminderTaskActionResult {
	private ExamReminderTaskAction action;

	/**
	 * Stays false until setSuccess(true) is called.
	 */
	private boolean success;

	/**
	 * IDs of the owners who were notified; null when no list has been set.
	 */
	private List<Integer> owners;

	/**
	 * The reminder types used for the owners, held as one string.
	 */
	private String ownerReminderType;

	private List<Integer> admins;

	private String adminReminderType;

	private String memo;

	/**
	 * Kept as text, in whatever format the caller sets.
	 */
	private String actionExecuteTime;

	public ExamReminderTaskAction getAction() {
		return action;
	}

	public void setAction(ExamReminderTaskAction action) {
		this.action = action;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public List<Integer> getOwners() {
		return owners;
	}

	public void setOwners(List<Integer> owners) {
		this.owners = owners;
	}

	public String getOwnerReminderType() {
		return ownerReminderType;
	}

	public void setOwnerReminderType(String ownerReminderType) {
		this.ownerReminderType = ownerReminderType;
	}

	public List<Integer> getAdmins() {
		return admins;
	}

	public void setAdmins(List<Integer> admins) {
		this.admins = admins;
	}

	public String getAdminReminderType() {
		return adminReminderType;
	}

	public void setAdminReminderType(String adminReminderType) {
		this.adminReminderType = adminReminderType;
	}

	public String getMemo() {
		return memo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

	public String getActionExecuteTime() {
		return actionExecuteTime;
	}

	public void setActionExecuteTime(String actionExecuteTime) {
		this.actionExecuteTime = actionExecuteTime;
	}

}
