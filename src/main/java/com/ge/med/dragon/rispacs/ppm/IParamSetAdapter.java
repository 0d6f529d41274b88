/*
 * Callback that binds parameters onto a prepared statement.
 */
package com.ge.med.dragon.rispacs.ppm;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public interface IParamSetAdapter {
    public void setArg(PreparedStatement pstm) throws SQLException;
}
