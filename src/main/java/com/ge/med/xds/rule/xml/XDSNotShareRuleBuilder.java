/*
 * Turns the XML-configured not-share rules into one search request for a given rule type, such as
 * "report" or "pjob". It reads the cached config and keeps only rules whose type matches, ignoring
 * case, and that have suites. Each suite's operator becomes a tag suffix or a value pattern.
 * Subclasses then add their own ID item and hand the request to the controller.
 */
package com.ge.med.xds.rule.xml;

import com.ge.med.dragon.rispacs.searcher.SearchItem;
import com.ge.med.dragon.rispacs.searcher.SearchXML;
import com.ge.med.xds.rule.xml.bean.RuleSuite;
import com.ge.med.xds.rule.xml.bean.XDSNotShareRule;
import com.ge.med.xds.rule.xml.bean.XDSNotShareRulesConfig;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class XDSNotShareRuleBuilder {
    private String type;

    public XDSNotShareRuleBuilder(String type) {
        this.type = type;
    }

    public SearchXML buildByConfigFile() {
        XDSNotShareRulesConfigFactory factory = XDSNotShareRulesConfigFactory.getInstance();
        XDSNotShareRulesConfig config = factory.getObject();

        // A null return means there is no configuration at all, and callers treat null as nothing
        // to block.
        if (null == config || null == config.getNotShareRules() || config.getNotShareRules().isEmpty()) {
            return null;
        }

        SearchXML searchXML = new SearchXML();
        List<XDSNotShareRule> rules = config.getNotShareRules();
        for (XDSNotShareRule rule : rules) {
            if (null == rule.getRuleSuites() || rule.getRuleSuites().isEmpty()) {
                continue;
            }
            // A type mismatch skips the rule, so a config with no matching rule yields an empty
            // SearchXML rather than null.
            if (!type.equalsIgnoreCase(rule.getType())) {
                continue;
            }

            List<RuleSuite> ruleSuites = rule.getRuleSuites();
            for (RuleSuite suite : ruleSuites) {
                StringBuffer value = new StringBuffer();
                StringBuffer tag = new StringBuffer(suite.getTag());

                // Example with tag T and value V: an empty operator, == or = gives T and V; !=
                // gives T! and V; like gives T and *V*; any other operator, such as >=, is
                // appended to the tag, giving T>= and V.
                if (StringUtils.isEmpty(suite.getOperator()) || "==".equals(suite.getOperator())
                        || "=".equals(suite.getOperator())) {
                    value.append(suite.getValue());
                } else if ("!=".equals(suite.getOperator())) {
                    tag.append("!");
                    value.append(suite.getValue());
                } else if ("like".equalsIgnoreCase(suite.getOperator())) {
                    value.append("*").append(suite.getValue()).append("*");
                } else {
                    tag.append(suite.getOperator());
                    value.append(suite.getValue());
                }

                SearchItem item = new SearchItem(tag.toString(), value.toString(), "");
                searchXML.addSearchItem(item);
            }
        }
        return searchXML;
    }
}
