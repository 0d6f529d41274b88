/*
 * Callback that maps a ResultSet into a value of type T.
 */
package com.ge.med.dragon.rispacs.ppm;

import java.sql.ResultSet;
import java.sql.SQLException;

public interface IResultAdapter<T> {
    public T getResult(ResultSet rs) throws SQLException;
}
