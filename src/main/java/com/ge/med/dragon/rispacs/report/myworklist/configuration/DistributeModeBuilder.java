/*
 * Builds the distribution modes described by an XML file read from a fixed relative path, and
 * caches them for the life of the builder. Each mode node becomes a DistributeMode whose type code
 * and maximum report count come from MyWlConfig according to the node's type. Each mode also gets
 * a final doctor picker and rule suites of filter and decision rules, all obtained from a cached
 * RuleFactory. MyWlConfig settings can drop whole modes. Suites and decision rules whose enable
 * value is "false" are skipped.
 */
package com.ge.med.dragon.rispacs.report.myworklist.configuration;

import com.ge.med.dragon.rispacs.report.myworklist.AbstractDecisionRule;
import com.ge.med.dragon.rispacs.report.myworklist.AbstractFilterRule;
import com.ge.med.dragon.rispacs.report.myworklist.MyWlConfig;
import com.ge.med.dragon.rispacs.report.myworklist.configuration.factory.InstanceFactory;
import com.ge.med.dragon.rispacs.report.myworklist.configuration.factory.RuleFactory;
import com.ge.med.dragon.rispacs.report.myworklist.configuration.factory.RulesConfigFactory;
import com.ge.med.dragon.rispacs.report.myworklist.configuration.rules.finalpicker.RandomPicker;
import com.ge.med.dragon.rispacs.report.myworklist.configuration.xml.bean.DecisionRuleRefBean;
import com.ge.med.dragon.rispacs.report.myworklist.configuration.xml.bean.FilterRuleRefBean;
import com.ge.med.dragon.rispacs.report.myworklist.configuration.xml.bean.ModeBean;
import com.ge.med.dragon.rispacs.report.myworklist.configuration.xml.bean.MyWorklistRuleConfig;
import com.ge.med.dragon.rispacs.report.myworklist.configuration.xml.bean.RuleSuiteBean;
import com.ge.med.dragon.rispacs.report.myworklist.dto.DistributeMode;
import com.ge.med.dragon.rispacs.report.myworklist.dto.RuleSuite;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBException;

import org.apache.log4j.Logger;

public class DistributeModeBuilder {

	private static final Logger LOGGER = Logger.getLogger(DistributeModeBuilder.class);
	// xml文件名称
	private static final String CONFIG_FILE_PATH = "./config/extends/MyWorklistExtend.xml";
	/**
	 * Only this exact lowercase text disables an entry; a null or any other enable value leaves it
	 * enabled.
	 */
	private static final String STRING_FALSE = "false";
	// 默认Picker
	private String defaultPicker = RandomPicker.class.getName();
	// 当前正在运行的degisiton rule mode
	private List<DistributeMode> distributeModes;

    public List<DistributeMode> buildDistributeModes() {
		// The list is cached even when empty, so a missing or unreadable file yields an empty list
		// that this instance never retries.
		if (null == distributeModes) {
			MyWorklistRuleConfig config = getMyWorklistRuleConfig();
			distributeModes = buildDistributeModes(config);
		}
		return distributeModes;
	}

	private MyWorklistRuleConfig getMyWorklistRuleConfig() {
		// 获取MyWorklistRuleConfig的配置文件，用来解析报告自动分配的xml
		MyWorklistRuleConfig config = null;
		try {
			// The path resolves against the process working directory. A missing file or a JAXB
			// error is logged and leaves config null.
			config = RulesConfigFactory.getInstance().build(
					new FileInputStream(CONFIG_FILE_PATH));
		} catch (JAXBException e) {
			LOGGER.error(e.getMessage(), e);
		} catch (FileNotFoundException e) {
			LOGGER.error(e.getMessage(), e);
		}

		return config;
	}

	private List<DistributeMode> buildDistributeModes(MyWorklistRuleConfig config) {
		List<DistributeMode> modes = new ArrayList<DistributeMode>();
		// A null config produces an empty list of modes.
		if (config != null) {
			// 获取MyWorklistRuleConfig中的所有mode节点
			List<ModeBean> modeBeans = config.getModes();

			for (ModeBean modeBean : modeBeans) {
				// 根据modeBean构造mode
				DistributeMode mode = buildDistributeMode(modeBean);
				// A null mode means configuration settings excluded it.
				if (mode != null) {
					modes.add(mode);
				}
			}
		}
		return modes;
	}

	/**
	 * 构建自动分配mode
	 */
	private DistributeMode buildDistributeMode(ModeBean modeBean) {
		DistributeMode mode = new DistributeMode();
		// Type codes are "0" for schedule, "1" for subscribe and "2" for ppmSchedule. A mode of
		// any other type is still built, but without a type code or maximum report count set here.
		if ("schedule".equals(modeBean.getType())) {
			// 本地值班
			mode.setTypeCode(String.valueOf(0));
			mode.setMaxReportCount(MyWlConfig.getDutyBottomLine());
		} else if ("subscribe".equals(modeBean.getType())) {
			// 订阅
			mode.setTypeCode(String.valueOf(1));
			mode.setMaxReportCount(MyWlConfig.getSubscribeBottomLine());
			String disTypeInRISCAT=MyWlConfig.getReportDistributeMethod();
			// The configured distribution method decides which subscribe mode survives.
			// "Performance" keeps only the mode named subscribe-performance, ignoring case, and
			// "Average" keeps only subscribe-average. Any other value keeps every subscribe mode.
			if("Performance".equals(disTypeInRISCAT)){
				if(!"subscribe-performance".equalsIgnoreCase(modeBean.getName())){
					return null;
				}
			}else if("Average".equals(disTypeInRISCAT)){
				if(!"subscribe-average".equalsIgnoreCase(modeBean.getName())){
					return null;
				}
			}
		} else if ("ppmSchedule".equals(modeBean.getType())) {
			// PPM值班
			mode.setTypeCode(String.valueOf(2));
			mode.setMaxReportCount(MyWlConfig.getDutyBottomLine());
			// PPM schedule modes are kept only when PPM integration is enabled.
			if(!MyWlConfig.isIntegWithPPMMyWl()){
				return null;
			}
		}
		
		// The RuleFactory is fetched through a cache keyed by its class name.
		RuleFactory ruleFactory = new InstanceFactory<RuleFactory>().cachedInstance(RuleFactory.class.getName());
		// When the mode names no picker class, the RandomPicker class name is used.
		mode.setFinalDoctorPicker(ruleFactory.getPicker(modeBean.getFinalPickerClass()==null? defaultPicker : modeBean.getFinalPickerClass()));
		mode.setName(modeBean.getName());
		mode.setType(modeBean.getType());
		List<RuleSuite> ruleSuites = buildRuleSuites(modeBean, ruleFactory);
		mode.setSuites(ruleSuites);
		return mode;
	}

	/**
	 * 构建自动分配需要用到的规则。ruleSuite主要分成两部分：过滤规则和排序规则。
	 */
	private List<RuleSuite> buildRuleSuites(ModeBean modeBean,
			RuleFactory ruleFactory) {
		List<RuleSuiteBean> ruleSuiteBeans = modeBean.getRuleSuites();
		List<RuleSuite> ruleSuites = new ArrayList<RuleSuite>();
        // 根据RuleSuiteBean构造ruleSuite
		for (RuleSuiteBean ruleSuiteBean : ruleSuiteBeans) {
			// A disabled suite is left out entirely, along with all of its filter and decision
			// rules.
			if (null!=ruleSuiteBean.getEnable() && STRING_FALSE.equals(ruleSuiteBean.getEnable())) {
				continue;
			}
            RuleSuite ruleSuite = new RuleSuite();
            ruleSuite.setName(ruleSuiteBean.getName());
            List<AbstractFilterRule> filterRules = new ArrayList<AbstractFilterRule>();
			// Add filter rules
			for (FilterRuleRefBean filterRuleRefBean : ruleSuiteBean.getFilterRules()) {
                // Filter rules have no enable check; each listed rule is added in XML order.
                AbstractFilterRule rule = ruleFactory.getFilterRule(filterRuleRefBean.getRefImpl());
                filterRules.add(rule);
			}
			ruleSuite.setFilterRules(filterRules);
            List<AbstractDecisionRule> decisionRules = new ArrayList<AbstractDecisionRule>();
			// Add decision rules
			for (DecisionRuleRefBean decisionRuleRefBean : ruleSuiteBean
					.getDecisionRules()) {
				// A disabled decision rule is skipped, and the rest keep their XML order.
				if (null!=decisionRuleRefBean.getEnable() && STRING_FALSE.equals(decisionRuleRefBean.getEnable())) {
					continue;
				} else {
                    AbstractDecisionRule rule = ruleFactory
                            .getDistRule(decisionRuleRefBean.getRefImpl());
                    decisionRules.add(rule);
				}
			}
			ruleSuite.setDistributionRules(decisionRules);
            ruleSuites.add(ruleSuite);
		}
		return ruleSuites;
	}

}
