/*
 * Holds the singleton RIS tag registry, filled once at creation. It takes a fixed list of tags,
 * the active and valid entries of ./config/RISTagRegistrar.xml, and StatisticInfoTranslator's exam
 * tags. All tags except the fixed ones pass through convertCase. Creation goes through a
 * synchronized initialiser that checks the field again.
 */
package com.ge.med.dragon.rispacs.jms;

import com.ge.med.dragon.rispacs.search.comoposite.CompositeStatementHelper;
import com.ge.med.dragon.rispacs.search.comoposite.ICompositeStatement;
import com.ge.med.dragon.rispacs.tech.StatisticInfoTranslator;
import com.ge.med.util.AllTableFieldInfo;
import com.ge.med.util.JdomUtils;
import com.ge.med.util.TagHelper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;

public final class RISTagRegistrar extends AbstractTagRegistrar {
    private static final Logger LOGGER = Logger.getLogger(RISTagRegistrar.class);
    private static RISTagRegistrar instance = null;
    private static final String RISTAG_REG_XML =
            "./config/RISTagRegistrar.xml";
    private RISTagRegistrar() {
        tagsSet.add("e:WAIT,0004");
        tagsSet.add("p:WAIT,0128");
        tagsSet.add("o:WAIT,0203");
        tagsSet.add("e:WAIT,0304");
        tagsSet.add("e:WAIT,0353");
        tagsSet.add("e:WAIT,0034");
        tagsSet.add("e:WAIT,0018");
        tagsSet.add("dg:WAIT,0366");
        // File tags were already checked with isTagValid; if the file cannot be read, only these
        // extra tags are lost.
        Set<String> addationSet = this.getAddationTags();
        for (String addationTag : addationSet) {
            tagsSet.add(convertCase(addationTag));
        }
        String[] statisticTags = StatisticInfoTranslator.getExamTags();
        for (String statisticTag : statisticTags) {
            tagsSet.add(convertCase(statisticTag));
        }
    }
    public static RISTagRegistrar getInstance() {
        if (instance == null) {
            initTagRegister();
        }
        return instance;
    }
    /**
     * The second null check inside the lock stops two threads that both saw null in getInstance
     * from each building an instance.
     */
    private static synchronized void initTagRegister() {
        if (instance == null) {
            instance = new RISTagRegistrar();
        }
    }
    @Override
    public boolean isTagValid(String tag) {
        return (TagHelper.isValidRegisterRISTag(tag)
                && AllTableFieldInfo.getFieldNameByTag(tag).length() > 0)
                || TagHelper.isSpecialRISTag(tag);
    }
    @Override
    protected String convertCase(String tag) {
        // Composite special tags are cut just after their RRTag marker; special tags with no
        // composite statement are kept unchanged.
        if (CompositeStatementHelper.isSpecialRISTag(tag)) {
            ICompositeStatement statement = CompositeStatementHelper.getCompositeStatement(tag);
            if (statement != null) {
                return tag.substring(0, tag.indexOf("RRTag") +
                        "RRTag".length());
            }
            return tag;
        }
        // Keeps at most the colon and the nine characters after it, then lower-cases. For
        // e:WAIT,0004X the colon is at 1, so index is min(11, 12) = 11 and the result is
        // e:wait,0004. With no colon, indexOf gives -1, so at most the first nine characters are
        // kept.
        int index = Math.min(tag.indexOf(":") + 10, tag.length());
        String newTag = tag.substring(0, index);
        return newTag.toLowerCase();
    }
    private Set<String> getAddationTags() {
        Set<String> tagSet = new HashSet<String>();
        try {
            LOGGER.info("RISTAG_REG_XML file is : " + RISTAG_REG_XML);
            Document document = JdomUtils.parseXmlFile(RISTAG_REG_XML);
            Element root = document.getRootElement();
            List elementList = root.getChildren("tag");
            for (Object child : elementList) {
                Element e = (Element) child;
                String tag = e.getAttributeValue("value").trim();
                String active = e.getAttributeValue("active");
                // A tag is kept only when active equals true in any letter case and the tag passes
                // isTagValid; anything else is logged as invalid. An exception ends the loop, and
                // the tags gathered until then are still returned.
                if ("true".equalsIgnoreCase(active) && isTagValid(tag)) {
                    tagSet.add(tag);
                } else {
                    LOGGER.error("invalid tag : " + tag);
                }
            }
        } catch (Exception ex) {
            LOGGER.error("Error happened when getAddationTags()! Exception is : \n" + ex.getMessage(), ex);
        }
        LOGGER.info(" finish load added tags ...........");
        return tagSet;
    }
}
