/*
 * Resolves the login name of the user who holds the post-processing lock on an exam by joining
 * post_processing_info to UserManagement on locked_user_id. With no lock row or no matching user
 * it gives NULL.
 */
package com.ge.med.dragon.rispacs.search.comoposite;

public class PPMLockUserTag extends AbstractCompositeStatement {
    @Override
    public String getTableName() { return "ExamInfo"; }

    @Override
    public String getTableSign() { return "e"; }

    @Override
    public String getCompositeSQL() {
        return " (SELECT UserManagement.UserLoginName FROM post_processing_info,UserManagement "
                + " WHERE post_processing_info.ExamID = ExamInfo.`ExamID` and "
                + " post_processing_info.locked_user_id =UserManagement.UserID )";
    }

    @Override
    public String getAlias() { return "ppmLockUserRRTag"; }
}
