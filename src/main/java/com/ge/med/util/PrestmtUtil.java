package com.ge.med.util;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;

import org.apache.log4j.Logger;

public final class PrestmtUtil {
    private static final Logger LOGGER = Logger.getLogger(PrestmtUtil.class);

    private PrestmtUtil(){}

    /**
     * 验证数据合法性，防止PrestmtStatement日期字段因无效字符串发生时异常
     */
    public static void setDateToPreparedStatement(PreparedStatement prestmt, int index, String date) throws SQLException {
        // The parse is strict and must consume the whole string, so "2020-13-01" or "2020-01-01x"
        // is bound as null instead of the raw string. A null date makes parse throw
        // NullPointerException.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        sdf.setLenient(false);
        try {
            ParsePosition pos = new ParsePosition(0);
            if (sdf.parse(date, pos) == null || pos.getIndex() != date.length()) {
                throw new ParseException("Unparseable date: " + date, pos.getIndex());
            }
            prestmt.setString(index, date);
        }
        catch (ParseException e) {
            LOGGER.error(e.getMessage(), e);
            prestmt.setNull(index, Types.DATE);
        }
    }

}
