/*
 * Finds the RIS exams that match a study item. It turns the match rules into search XML and runs
 * it through the SearchEngineer service, asking for two columns per hit. matchSUID first adds a
 * study-date rule when a study-time rule has no date partner. It then builds the XML with
 * getSearchXML, searches, and resolves the hits by whether order matching is enabled for the
 * item's station. With order matching on, all hits must belong to one order, and they are merged
 * with the other exams of that order from the OrderProcess service. With it off, exactly one hit
 * is required. Failures are raised as MatchException with negative codes.
 */
package com.ge.med.dragon.rispacs.qa.match;

import com.ge.med.dragon.rispacs.common.util.ValueConverterManager;
import com.ge.med.dragon.rispacs.model.StudyItem;
import com.ge.med.dragon.rispacs.search.SearchEngineerOperations;
import com.ge.med.dragon.rispacs.service.ServiceFactory;
import com.ge.med.dragon.rispacs.utils.L10NBean;
import com.ge.med.message.Messages;
import com.ge.med.rispacs.registerserver.OrderProcessOperations;
import com.ge.med.util.ConfigUtil;
import com.ge.med.util.converter.IValueConverter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.cxf.common.util.StringUtils;
import org.apache.log4j.Logger;

/**
 * Checking match via SearchEngineer
 * 
 */
public class RISMatchSearcher implements IMatchSearcher {

    @Override
    public String[] matchSUID(StudyItem raItem, List rules) throws Exception {

        // ruleCount is fixed before the loop, so a date rule appended here is not scanned again.
        // isContainStudyDate does see it, so several time rules still add only one date rule.
        int ruleCount = rules.size();
        for (int i = 0; i < ruleCount; i++) {
            //If StudyTime is in the match rule, StudyDate will be added to it.
            if (((MatchItem) rules.get(i)).pacsTag.equals("DCM00080030") && isContainStudyDate(rules) == false) {
                logger.debug("Add matchRule StudyDate to Match rule");

                //Create a StudyDate item and add to MatchItem 
                MatchItem dateItem = new MatchItem("", "", "e:WAIT,0009", "DCM00080020", "DA", "", EXAM_DATE);
                // This changes the caller's list, which therefore must support add.
                rules.add(dateItem);

            }
        }
        String searchXML = getSearchXML(raItem, rules);
        // getSearchXML returns null when a non-time rule has an empty value. That case is reported
        // as code -4.
        if (StringUtils.isEmpty(searchXML)) {
            throw new MatchException((short) -4);
        }

        logger.debug("searchXML:" + searchXML);

        SearchEngineerOperations searchEngineer = (SearchEngineerOperations) ServiceFactory.getService("SearchEngineer");

        String[][] raw_data = null;
        // In each returned row, index 0 is used as the exam id and index 1 as the order id.
        raw_data = searchEngineer.search(searchXML, new String[] { "e:WAIT,0004", "e:WAIT,0110" });
        if (raw_data == null || raw_data.length == 0) {
            // No hits at all is code -5.
            throw new MatchException((short) -5);
        }
        
        logger.debug("raw_data.length: " + raw_data.length);

        String stationName = raItem.getValue("DCM00081010");

        if (MatchConfig.isOrderMatchEnabled(stationName)) {
            if (raw_data.length == 1) {
                String matchedExamIDs[] = getOrderProcessOperations().getOtherAllowMatchedExamsSameOrderMod(raw_data[0][0]);
                return appendExamIds(matchedExamIDs, new String[] { raw_data[0][0] });
            } else {
                // Example: hits (E1,O1),(E2,O1) pass this check, while (E1,O1),(E2,O2) raise code
                // -6.
                String orderID = raw_data[0][1];
                for (int i = 0; i < raw_data.length; i++) {
                    if (!orderID.equals(raw_data[i][1])) {
                        logger.error("There are more than one exam which belongs to different order.");
                        throw new MatchException((short) -6);
                    }
                }

                // If all exams belong to one order, then look up match exams which belong to the order.
                String matchedExamIDs[] = getOrderProcessOperations().getOtherAllowMatchedExamsSameOrderMod(raw_data[0][0]);

                String mainExamIDs[] = new String[raw_data.length];
                for (int i = 0; i < raw_data.length; i++) {
                    mainExamIDs[i] = raw_data[i][0];
                }
                return appendExamIds(matchedExamIDs, mainExamIDs);
            }
        } else {
            // Order match is disabled
            if (raw_data.length == 1) {
                return new String[] { raw_data[0][0] };
            } else {
                logger.error("There are " + raw_data.length + " exams which matched the matchig rule.");
                // Two or more hits with order matching off is code -7.
                throw new MatchException((short) -7);
            }
        }
    }

    /**
     * Returns mainExamIds itself when there is nothing to add. Otherwise a HashSet drops
     * duplicates and loses order. Example: source {E2,E3} and main {E1,E2} give three ids in no
     * set order.
     */
    private String[] appendExamIds(String[] sourceExamIds, String[] mainExamIds) {
        if (sourceExamIds == null || sourceExamIds.length == 0) {
            return mainExamIds;
        }
        Set<String> examIdSet = new HashSet<String>();
        for(String tempExamId: sourceExamIds) {
            examIdSet.add(tempExamId);
        }
        for(String tempExamId: mainExamIds) {
            examIdSet.add(tempExamId);
        }
        return examIdSet.toArray(new String[] {});
    }

    /**
     * Check whether StudyDate is in the match rule
     * 
     * @param rules
     *            :Match rule list
     * @return true:StudyDate is contain in the rule.false:StudyDate is not contain in the rule.
     */
    private boolean isContainStudyDate(List rules) {
        for (int i = 0; i < rules.size(); i++) {
            // The tag compare is exact and case-sensitive, unlike the ignore-case compare in
            // RISMatchRuleDAO.copyMatchItem.
            if (((MatchItem) rules.get(i)).pacsTag.equals("DCM00080020")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the search XML from the match rules, or returns null if a matched value is empty.
     */
    public String getSearchXML(StudyItem raItem, List rules) throws Exception {
        int ruleCount = rules.size();

        ValueConverterManager manager = ValueConverterManager.getInstance();
        String searchXML = "<?xml version='1.0' encoding='utf-8' ?><fields>";
        for (int i = 0; i < ruleCount; i++) {
            MatchItem rule = (MatchItem) rules.get(i);
            
            // A time rule becomes two columns, risTag + ">" and risTag + "<", bounding a window of
            // hourRange hours on each side. Example with range 1: 14:30:00 gives >13:30:00 and
            // <15:30:00. 00:20:00 gives >00:00:00 and <01:20:00, and 23:10:00 gives >22:10:00 and
            // <23:59:59.
            if (rule.pacsVR.equals("TM")) {
                Calendar calendar = new GregorianCalendar();

                IValueConverter converter = manager.getConverter("RA", rule.pacsTag);
                try {
                    // A ParseException is only logged, and that rule then adds no column, so the
                    // search runs without a time window.
                    Date date = new SimpleDateFormat("HH:mm:ss").parse(converter.EAToRIS(raItem.getValue(rule.pacsTag)));
                    calendar.setTime(date);//set the time of exam
                    
                    //get time range from setup tool, default is 1 hour
                    int hourRange = 1;
                    // A missing property keeps the default of 1. A non-numeric value throws
                    // NumberFormatException, which this catch does not handle, so it propagates
                    // out of matchSUID.
                    String hourRangeStr = ConfigUtil.getGlobalPropertyValue("QAMatchHourRange");
                    if( hourRangeStr != null ) {
                        hourRange = Integer.parseInt(hourRangeStr);
                    }
                    
                    //get the start calendar
                    Calendar tmpCalendar = (Calendar) calendar.clone();
                    if( tmpCalendar.get(Calendar.HOUR_OF_DAY) == 0 ) {
                        tmpCalendar.set(0, 0, 0, 0, 0, 0);
                    } else {
                        tmpCalendar.add(Calendar.HOUR_OF_DAY, -hourRange);
                    }
                    
                    //construct and append the start datetime condition
                    searchXML += "<column name='";
                    // The entity is decoded by an XML parser, so the column name ends with the
                    // comparison operator.
                    searchXML += rule.risTag + "&gt;";
                    searchXML += "' value='";
                    searchXML += new SimpleDateFormat("HH:mm:ss").format(tmpCalendar.getTime());
                    searchXML += "'/>";
                    
                    //get end calendar
                    if( calendar.get(Calendar.HOUR_OF_DAY) == 23 ) {
                        calendar.set(0, 0, 0, 23, 59, 59);
                    } else {
                        calendar.add(Calendar.HOUR_OF_DAY, hourRange);
                    }
                    
                    //construct and append the end datetime condition
                    searchXML += "<column name='";
                    searchXML += rule.risTag + "&lt;";
                    searchXML += "' value='";
                    searchXML += new SimpleDateFormat("HH:mm:ss").format(calendar.getTime());
                    searchXML += "'/>";
                    
                } catch (ParseException e) {
                    logger.debug(e.getMessage(), e);
                }

            } else {
                searchXML += "<column name='";
                searchXML += rule.risTag;
                searchXML += "' value='";

                // Convert RA value to RIS value
                IValueConverter converter = manager.getConverter("RA", rule.pacsTag);
                // The converted value is escaped so that quotes or angle brackets cannot break the
                // attribute. An empty result abandons the whole search by returning null.
                String pacsValue = L10NBean.escapeForXml(converter.RAToRIS(raItem.getValue(rule.pacsTag)));

                if (StringUtils.isEmpty(pacsValue)) {
                    return null;
                }
                searchXML += pacsValue;
                searchXML += "'/>";
            }
        }
        // restrict the query to exam states 1, 2 and 3
        searchXML += "<column name='e:WAIT,0014' value='1;2;3'/>";
        searchXML += "</fields>";

        return searchXML;
    }

    /**
     * Fetched from ServiceFactory on first use and then reused. There is no synchronization.
     */
    private OrderProcessOperations getOrderProcessOperations() {
        if (orderProcessOperations == null) {
            orderProcessOperations = (OrderProcessOperations) ServiceFactory.getService("OrderProcess");
        }
        return orderProcessOperations;
    }

    private OrderProcessOperations orderProcessOperations;

    /**
     * A localized text passed into the MatchItem built for the added study-date rule.
     */
    private static final String EXAM_DATE = Messages.getString("RISMatchSearcher.ExamDate"); //$NON-NLS-1$

    private final static Logger logger = Logger.getLogger(RISMatchSearcher.class);

}
