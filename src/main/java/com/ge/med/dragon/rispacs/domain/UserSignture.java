package com.ge.med.dragon.rispacs.domain;

/**
 * The user who signs a report action; an empty signature has ID 0.
 */
public class UserSignture {

	/**
	 * ReportEvent.isSameAction compares users by this id, with a null user counting as 0.
	 */
	private int id;

	private String name;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
