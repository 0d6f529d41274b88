/*
 * Lets collections compare user records by user ID alone; equals and hashCode both read the ID
 * through getUserID, so they stay consistent.
 */
package com.ge.med.rispacs.tech;

import com.ge.med.UserInfoItem;

/**
 * 包装UserInfoItem, 以用户ID判断两个人员是否相同(IDL生成的UserInfoItem没有equals);
 * DSGetDutyUser用它过滤掉已经在值班列表中的人员.
 */
public class DSUserInfoItem {
	private final UserInfoItem value;

	public DSUserInfoItem(UserInfoItem value) {
		this.value = value;
	}

	public UserInfoItem getValue() {
		return value;
	}

	private String getUserID() {
		// A null wrapped record and one whose userID is null both give null, so such wrappers
		// count as equal to each other.
		return value == null ? null : value.userID;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof DSUserInfoItem)) {
			return false;
		}
		String userID = getUserID();
		String otherID = ((DSUserInfoItem) obj).getUserID();
		return userID == null ? otherID == null : userID.equals(otherID);
	}

	@Override
	public int hashCode() {
		String userID = getUserID();
		return userID == null ? 0 : userID.hashCode();
	}
}
