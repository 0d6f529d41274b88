package com.ge.med.xds.rule.xml;

import com.ge.med.dragon.rispacs.searcher.SearchItem;
import com.ge.med.dragon.rispacs.searcher.SearchXML;

public class PJobXDSNotShareRule extends XDSNotShareRuleBuilder implements IXDSNotShareRule {
    private int examID;

    public PJobXDSNotShareRule(int examID) {
        super("pjob");
        this.examID = examID;
    }

    @Override
    public boolean notShareReport() {
        // A null result or no items means no pjob rules are configured, so the exam is shared by
        // default.
        SearchXML searchXML = super.buildByConfigFile();
        if (null == searchXML || searchXML.getSearchItems().isEmpty()) {
            return false;
        }

        // The exam ID item narrows the configured conditions to this one exam; without it the
        // search would match any exam.
        searchXML.addSearchItem(new SearchItem("e:WAIT,0004", examID, "e:WAIT,0004"));

        XDSNotShareRuleController controller = XDSNotShareRuleController.getInstance();
        return controller.notShareReport(searchXML);
    }
}
