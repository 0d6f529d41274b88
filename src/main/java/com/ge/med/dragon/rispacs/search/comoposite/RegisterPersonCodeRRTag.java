/*
 * Looks up the person_code of the person behind the user stored in ExamInfo.PreRegisterID, through
 * UserManagement.PersonID. The scalar subquery must find at most one person, and it gives NULL
 * when it finds none.
 */
package com.ge.med.dragon.rispacs.search.comoposite;

public class RegisterPersonCodeRRTag extends AbstractCompositeStatement{

	@Override
	public String getAlias() {
		return "registerPersonCodeRRTag";
	}

	@Override
	public String getTableName() {
		return "ExamInfo";
	}

	@Override
	public String getTableSign() {
		return "e";
	}

	@Override
	public String getCompositeSQL() {
		return "(select PersonInfo.person_code "
    		 	+ "from PersonInfo " 
    		 	+ "where PersonInfo.PersonID in "
    		 	+ "(select PersonID "
    		 	+ "from UserManagement "
    		 	+ "where UserManagement.UserID=ExamInfo.PreRegisterID))";
	}

}
