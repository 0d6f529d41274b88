/*
 * Serves per-station auto-match settings and per-modality rule lookups to the match code.
 * Auto-match flags and delays live in an XML file that every getter and setter parses afresh.
 * Station names are matched case-insensitively after trimming the argument, and the setters write
 * the whole document back. Order-match flags come from the ModalityInfo table and are cached in a
 * static map on first use. They stay unchanged until refreshOrderMatch reloads them. Match and
 * merge rules are delegated to their factories.
 */
package com.ge.med.dragon.rispacs.qa.match;

import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.qa.MatchRuleFactory;
import com.ge.med.dragon.rispacs.qa.MergeRuleFactory;
import com.ge.med.util.ConfigUtil;
import com.ge.med.util.DatabaseUtil;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import noNamespace.AutoMatchDocument;
import noNamespace.StationDocument;

import org.apache.log4j.Logger;
import org.apache.xmlbeans.XmlException;

public class MatchConfig {
    private static final Logger logger = Logger.getLogger(MatchConfig.class);

    /**
    * name of the XML file that stores the auto match setting
    */
    private static final String CONFIG_AUTO_MATCH = "./config/autoMatch.xml";
    /**
     * Maps station name to its OrderMatch flag. It stays null until isOrderMatchEnabled or
     * refreshOrderMatch fills it.
     */
    private static Map orderMatch = null;
    private static final String DEFAULT_MODALITY_NAME = "EmptyStationName";

    /**
     * A station absent from the file counts as enabled. A file that cannot be read or parsed
     * disables auto match for every station.
     */
    public static boolean isAutoMatchEnabled(String stationName) {
        File file = new File(CONFIG_AUTO_MATCH);
        boolean enable = true;

        try {
            AutoMatchDocument amDoc = AutoMatchDocument.Factory.parse(file);
            AutoMatchDocument.AutoMatch am = amDoc.getAutoMatch();
            StationDocument.Station[] stations = am.getStationArray();

            for (StationDocument.Station station : stations) {
                if (stationName.trim().equalsIgnoreCase(station.getName())) {
                    enable = station.getAutoMatchEnable();
                    break;
                }
            }
        } catch (XmlException e) {
            logger.error(e.getMessage(),e);
            enable = false;
        } catch (IOException e) {
            logger.error(e.getMessage(),e);
            enable = false;
        }

        return enable;
    }

    /**
     * Updates the first station whose name matches, or appends a new station entry with the name
     * as given. XML and IO errors are logged and rethrown.
     */
    public static void setAutoMatchEnabled(String stationName, boolean flag)
        throws Exception {
        File file = new File(CONFIG_AUTO_MATCH);
        boolean isExist = false;

        try {
            AutoMatchDocument amDoc = AutoMatchDocument.Factory.parse(file);
            AutoMatchDocument.AutoMatch am = amDoc.getAutoMatch();
            StationDocument.Station[] stations = am.getStationArray();

            for (StationDocument.Station station1 : stations) {
                if (stationName.trim().equalsIgnoreCase(station1.getName())) {
                    station1.setAutoMatchEnable(flag);
                    isExist = true;

                    break;
                }
            }

            if (!isExist) {
                StationDocument.Station station = am.addNewStation();

                station.setName(stationName);
                station.setAutoMatchEnable(flag);
            }

            amDoc.save(file);
        } catch (XmlException e) {
            logger.error(e.getMessage(), e);
            throw e;
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
            throw e;
        }
    }

    /**
     * Returns the station's delay, with negatives clamped to 0. An unknown station or any error
     * also gives 0. MatchTaskDAO treats the value as seconds.
     */
    public static int getDelay(String stationName) {
        File file = new File(CONFIG_AUTO_MATCH);
        int v;

        try {
            AutoMatchDocument amDoc = AutoMatchDocument.Factory.parse(file);
            AutoMatchDocument.AutoMatch am = amDoc.getAutoMatch();
            StationDocument.Station[] stations = am.getStationArray();

            for (StationDocument.Station station : stations) {
                if (stationName.trim().equalsIgnoreCase(station.getName())) {
                    v = station.getDelay();
                    return v >= 0 ? v : 0;
                }
            }

        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return 0;
    }

    /**
     * Unlike setAutoMatchEnabled, setting a delay also switches auto match on for that station.
     * Failures propagate without logging.
     */
    public static void setDelay(String stationName, int delay)
        throws Exception {
        File file = new File(CONFIG_AUTO_MATCH);
        boolean isExist = false;
        AutoMatchDocument amDoc = AutoMatchDocument.Factory.parse(file);
        AutoMatchDocument.AutoMatch am = amDoc.getAutoMatch();
        StationDocument.Station[] stations = am.getStationArray();

        for (StationDocument.Station station1 : stations) {
            if (stationName.trim().equalsIgnoreCase(station1.getName())) {
                station1.setAutoMatchEnable(true);
                station1.setDelay(delay);
                isExist = true;

                break;
            }
        }

        if (!isExist) {
            StationDocument.Station station = am.addNewStation();

            station.setName(stationName);
            station.setAutoMatchEnable(true);
            station.setDelay(delay);
        }

        amDoc.save(file);
    }

    /**
    * Get the match rules for a modality
    * @param modality modality name
    * @return rule list
    */
    public static List getMatchRules(String modality) {
        return MatchRuleFactory.getMatchRule(modality);
    }

    public static List<MergeItem> getMergeRules(String modality) {
        return MergeRuleFactory.getMergeRule(modality);
    }

    /**
     * The lookup is an exact key match on the station name as stored in ModalityInfo, unlike the
     * case-insensitive XML lookups. A missing or null flag means false.
     */
    public static boolean isOrderMatchEnabled(String modality) {
        if (orderMatch == null) {
            orderMatch = getAllOrderMatch();
        }

        Boolean isOrderMatch = (Boolean) orderMatch.get(modality);
        logger.debug("isOrderMatchEnabled " + modality + "===" + isOrderMatch);
        
        if (isOrderMatch != null && isOrderMatch) {
            return true;
        }
        return false;
    }

    /**
     * Builds a fresh map on each call. If no connection is available or the query fails, the map
     * comes back empty or partly filled. Once cached, it makes every absent modality read as
     * disabled until the next refresh.
     */
    private static Map<String,Boolean> getAllOrderMatch() {
        Map<String,Boolean> orderMatchTable = new HashMap<String,Boolean>();
        Connection con = ConnectionPool.getConnection();
        Statement stmt = null;
        ResultSet rs = null;

        if (con == null) {
            logger.error("cannot get connection");
            return orderMatchTable;
        }

        try {
            stmt = con.createStatement();
            rs = stmt.executeQuery(
                    "select StationName,OrderMatch from ModalityInfo");

            while (rs.next()) {
                // getBoolean maps a SQL NULL to false, and a repeated StationName keeps the last
                // row read.
                orderMatchTable.put(rs.getString(1), rs.getBoolean(2));
            }
            return orderMatchTable;
        } catch (SQLException e) {
            logger.error(e.getMessage(),e);
            return orderMatchTable;
        } finally {
            // This method owns its pooled connection, unlike the DAO methods that take one, so it
            // closes it with the statement and result set.
            DatabaseUtil.safeCloseAll(con, stmt, rs);
        }
    }

    public static void refreshOrderMatch() {
        orderMatch = getAllOrderMatch();
    }

    /*
    * Get the default station name. This value can be
    * set in global.properties file.
    */
    public static String getDefaultModalityName(String studyInstanceUID) {
        String modality = ConfigUtil.getGlobalPropertyValue("qa.DefaultStationName");

        if ((modality != null) && (modality.trim().length() > 0)) {
            logger.debug("Get default station name '" + modality + "' for study: " +
                studyInstanceUID);

            return modality;
        } else {
            logger.error("Cannot get default station name from for study: " +
                studyInstanceUID + ". Please add " +
                "property[qa.DefaultStationName] to global.properties.");
        }

        return DEFAULT_MODALITY_NAME;
    }
}
