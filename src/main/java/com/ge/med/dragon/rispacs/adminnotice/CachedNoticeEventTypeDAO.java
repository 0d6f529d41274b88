/*
 * Memoizes notice event type lookups per DAO instance, so each type name reaches the database
 * through the parent class only the first time it is asked for.
 */
package com.ge.med.dragon.rispacs.adminnotice;

import com.ge.med.dragon.rispacs.adminNotice.NoticeEventType;

import java.sql.SQLException;
import java.util.Map;
import java.util.TreeMap;

/**
 * DAO for operating NoticeEventType information
 *
 */
public class CachedNoticeEventTypeDAO extends NoticeEventTypeDAO {
    private Map<String, NoticeEventType> cache = new TreeMap<String, NoticeEventType>();

    @Override
    public NoticeEventType getNoticeTypeByName(String noticeEventTypeName) throws SQLException {
        // A name with no matching row still caches the empty NoticeEventType the parent returns,
        // so that name is not queried again either.
        if (!cache.containsKey(noticeEventTypeName)) {
            cache.put(noticeEventTypeName, super.getNoticeTypeByName(noticeEventTypeName));
        }
        return cache.get(noticeEventTypeName);
    }
}
