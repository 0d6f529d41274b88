package com.ge.med.login;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * 用来存放用户活动状态
 */
public class UserActivityContainer {

    /**
     * 如果在一定时间间隔内没有活动就认为该用户非活动用户
     */
    private static final int MAX_UNACTIVE_TIME = 5;
    private static final int MILLS_OF_SECOND = 1000;
    private static final int SECONDS_OF_MINUTE = 60;
    /**
     * Eagerly created singleton. Entries are never expired; they stay in the map until remove is
     * called.
     */
    private static final UserActivityContainer INSTANCE = new UserActivityContainer();
    /**
     * 存放用户和最近一次活动时间，key 、value分别对应用户id、最近一次活动时间
     */
    private Map<Integer, Date> userLatestLogonMap = new Hashtable<Integer, Date>();


    /**
     * singleton , no one from outside could construct
     */
    private UserActivityContainer() {
    }

    public static final UserActivityContainer getInstance() {
        return INSTANCE;
    }

    /**
     * update latest time for user activity
     *
     * @param userID          the new user activity
     * @param latestLogonDate the time user happen
     */
    public void updateLatestLogonTime(int userID, Date latestLogonDate) {
        userLatestLogonMap.put(userID, latestLogonDate);
    }

    public void remove(int userID) {
        userLatestLogonMap.remove(userID);
    }


    /**
     * retrieve out online users
     *
     * @return current online users
     */
    public List<Integer> getOnlineUserList() {
        List<Integer> onlineUserList = new ArrayList<Integer>();

        Date date = new Date();

        // The cutoff is now minus 5 × 60 × 1000 = 300,000 ms. A user last updated at or before the
        // cutoff is left out.
        date.setTime(new Date().getTime() - MAX_UNACTIVE_TIME * SECONDS_OF_MINUTE * MILLS_OF_SECOND);

        // Hashtable does not lock iteration itself, so the loop holds the map's monitor to keep a
        // concurrent put or remove from breaking it.
        synchronized (userLatestLogonMap) {
            for (Map.Entry<Integer, Date> entry : userLatestLogonMap.entrySet()) {
                if (entry.getValue().after(date)) {
                    onlineUserList.add(entry.getKey());
                }
            }
        }

        return onlineUserList;
    }


}
