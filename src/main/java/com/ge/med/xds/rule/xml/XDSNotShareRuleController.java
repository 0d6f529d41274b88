/*
 * Runs a not-share search request through the "SearchEngineer" service obtained from
 * ServiceFactory and reports whether it matched. One instance is created on the first getInstance
 * call and reused afterwards. It holds no state of its own.
 */
package com.ge.med.xds.rule.xml;

import com.ge.med.dragon.rispacs.search.SearchEngineerOperations;
import com.ge.med.dragon.rispacs.searcher.SearchXML;
import com.ge.med.dragon.rispacs.service.ServiceFactory;

import org.apache.log4j.Logger;

public class XDSNotShareRuleController {
    private static XDSNotShareRuleController instance;
    private static final Logger LOGGER = Logger.getLogger(XDSNotShareRuleController.class);

    public static XDSNotShareRuleController getInstance() {
        if (instance == null) {
            instance = new XDSNotShareRuleController();
        }
        return instance;
    }

    public boolean notShareReport(SearchXML searchXML) {
        LOGGER.debug("The searchXml is : " + searchXML.toXML());
        if (hasResult(searchXML)) {
            return true;
        }
        return false;
    }

    private boolean hasResult(SearchXML searchXML) {
        SearchEngineerOperations operations = (SearchEngineerOperations) ServiceFactory.getService("SearchEngineer");
        // Only column e:WAIT,0004 is requested, and the row contents are ignored. A null or empty
        // result counts as no match.
        String[][] data = operations.search(searchXML.toXML(), new String[]{"e:WAIT,0004"});
        if (data != null && data.length > 0) {
            return true;
        }
        return false;
    }
}
