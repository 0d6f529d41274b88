/*
 * Loads the not-share rule configuration from ./config/extends/XDSNotShareRuleConfig.xml through
 * JAXB and keeps it for the life of the process. The relative path resolves against the working
 * directory. The file is read once, when the first getInstance call builds the single instance, so
 * later edits to the file are not seen.
 */
package com.ge.med.xds.rule.xml;

import com.ge.med.dragon.rispacs.report.myworklist.configuration.xml.XmlUtil;
import com.ge.med.xds.rule.xml.bean.XDSNotShareRulesConfig;

import java.io.FileInputStream;
import java.io.FileNotFoundException;

import javax.xml.bind.JAXBException;

import org.apache.log4j.Logger;

public class XDSNotShareRulesConfigFactory {
    private static XDSNotShareRulesConfigFactory instance;
    private static final String CONFIG_FILE_PATH = "./config/extends/XDSNotShareRuleConfig.xml";
    private static final Logger LOGGER = Logger.getLogger(XDSNotShareRulesConfigFactory.class);
    private XDSNotShareRulesConfig object;

    /**
     * A missing file or unparsable XML is logged and leaves object null. getObject then returns
     * null, which the builder treats as no rules configured.
     */
    private XDSNotShareRulesConfigFactory() {
        try {
            object = (XDSNotShareRulesConfig) XmlUtil.unmarshal(new FileInputStream(CONFIG_FILE_PATH),
                    XDSNotShareRulesConfig.class);
            if (null != object) {
                LOGGER.debug(object.toString());
            }
        } catch (JAXBException e) {
            LOGGER.error(e.getMessage(), e);
        } catch (FileNotFoundException e) {
            LOGGER.error(e.getMessage(), e);
        }
    }

    public static XDSNotShareRulesConfigFactory getInstance() {
        if (null == instance) {
            instance = new XDSNotShareRulesConfigFactory();
        }
        return instance;
    }

    public XDSNotShareRulesConfig getObject() {
        return object;
    }
}
