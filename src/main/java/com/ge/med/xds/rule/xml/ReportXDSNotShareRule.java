/*
 * Decides whether one report is withheld from sharing. It asks the builder for the search items
 * configured under type "report", adds the report ID under tag e:WAIT,0073, and passes the request
 * to the shared controller. The controller returns true only when the search finds at least one
 * row.
 */
package com.ge.med.xds.rule.xml;

import com.ge.med.dragon.rispacs.searcher.SearchItem;
import com.ge.med.dragon.rispacs.searcher.SearchXML;

public class ReportXDSNotShareRule extends XDSNotShareRuleBuilder implements IXDSNotShareRule {
    private int reportID;

    public ReportXDSNotShareRule(int reportID) {
        super("report");
        this.reportID = reportID;
    }

    @Override
    public boolean notShareReport() {
        SearchXML searchXML = super.buildByConfigFile();
        // An empty item list also returns false, so a report with no matching suite is always
        // shared.
        if (null == searchXML || searchXML.getSearchItems().isEmpty()) {
            return false;
        }
        searchXML.addSearchItem(new SearchItem("e:WAIT,0073", reportID, "e:WAIT,0073"));
        XDSNotShareRuleController controller = XDSNotShareRuleController.getInstance();
        return controller.notShareReport(searchXML);
    }
}
