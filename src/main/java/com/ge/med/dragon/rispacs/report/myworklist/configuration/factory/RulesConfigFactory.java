/*
 * Provides one eagerly created shared factory that reads a rule configuration from an XML stream
 * into a MyWorklistRuleConfig object.
 */
package com.ge.med.dragon.rispacs.report.myworklist.configuration.factory;

import com.ge.med.dragon.rispacs.report.myworklist.configuration.xml.XmlUtil;
import com.ge.med.dragon.rispacs.report.myworklist.configuration.xml.bean.MyWorklistRuleConfig;

import java.io.InputStream;

import javax.xml.bind.JAXBException;

public class RulesConfigFactory {

    /**
     * Created when the class loads; the protected constructor keeps outside code on getInstance.
     */
    protected static RulesConfigFactory instance = new RulesConfigFactory();

    protected RulesConfigFactory() {}

    /**
     * Return a single instance of this class.
     *
     * @return <code>RulesConfigFactory</code>
     */
    public static RulesConfigFactory getInstance() {
        return instance;
    }

    public MyWorklistRuleConfig build(InputStream inputStream) throws JAXBException {
        // Parsing errors reach the caller as JAXBException.
        return (MyWorklistRuleConfig) XmlUtil.unmarshal(inputStream, MyWorklistRuleConfig.class);
    }
}
