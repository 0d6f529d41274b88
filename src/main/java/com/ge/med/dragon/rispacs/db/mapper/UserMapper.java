/*
 * Looks up a user's ID and name in UserManagement and returns a blank UserSignture when the ID is
 * unknown. ReportEventMapper uses it to name the user behind a report event.
 */
package com.ge.med.dragon.rispacs.db.mapper;

import com.ge.med.dragon.rispacs.domain.UserSignture;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public final class UserMapper extends AbstractMapper {
	private static final String FIND_STATEMENT = "select * from UserManagement where UserID=?";

	private static UserMapper instance;

	private UserMapper() {
	}

	public static UserMapper instance() {
		if (instance == null) {
			instance = new UserMapper();
		}
		return instance;
	}

	@Override
	protected Object getEmptyObject() {
		return new UserSignture();
	}

	public UserSignture findUserSignture(int userId) throws SQLException {
		return (UserSignture) abstractFind(FIND_STATEMENT, userId);
	}

	@Override
	protected Object doLoad(ResultSet result) throws SQLException {
		UserSignture signature = new UserSignture();
		// Only the ID and name are mapped from the row.
		signature.setId(result.getInt("UserID"));
		signature.setName(result.getString("UserName"));
		return signature;
	}

	/**
	 * Left empty: users are only read through this mapper.
	 */
	@Override
	protected void doUpdate(PreparedStatement pstmt, Object obj) throws SQLException {
	}
}
