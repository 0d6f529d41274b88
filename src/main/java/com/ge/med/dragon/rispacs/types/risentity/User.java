package com.ge.med.dragon.rispacs.types.risentity;

/**
 * The user who did a report action (UserManagement.UserID and UserName).
 */
public class User {

	/**
	 * A primitive int, so id reads 0 until it is set.
	 */
	private int id;

	private String userName;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
}
