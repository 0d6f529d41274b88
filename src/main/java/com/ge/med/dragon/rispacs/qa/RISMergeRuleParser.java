/*
 * Builds QA update (merge) rules from the XML file stored under the key QAMergePath in the same
 * config/matchconf.properties file the match parser uses. Each modality element becomes a
 * MergeRule whose name is resolved to a database ID through the shared modality map, and each
 * nested item element becomes a MergeItem that also carries its isToRIS and strategy attributes.
 */
package com.ge.med.dragon.rispacs.qa;

import com.ge.med.dragon.rispacs.qa.match.MergeItem;
import com.ge.med.dragon.rispacs.qa.match.MergeRule;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 
 * <p>
 * 解析更新规则XML文件
 * 
 */
public class RISMergeRuleParser extends AbstractXMLParser {

	public RISMergeRuleParser(String file) {
		super(file);
	}

	/**
	 * Nothing is prepared up front; getRules reads doc on demand.
	 */
	@Override
	protected void init() {

	}

	/**
	 * <b>function:</b> 将XML文件内容转换成对象 
	 * 
	 * @return an array of MergeRule
	 */
	public MergeRule[] getRules() {
		Element root = doc.getDocumentElement();
		// Descendants at any depth are matched, in document order.
		NodeList modalities = root.getElementsByTagName("modality");
		int modCount = modalities.getLength();

		List<MergeRule> rules = new ArrayList<MergeRule>();
		for (int i = 0; i < modCount; i++) {
			Element modality = (Element) modalities.item(i);
			MergeRule rule = new MergeRule();
			rule.modality = modality.getAttribute("name");
			rule.modalityID = modalityHashmap.get(rule.modality);
			// An unknown modality name stops parsing; every modality after it is dropped, and only
			// the earlier rules are returned.
			if (rule.modalityID == null) {
				break;
			}
			NodeList ruleList = modality.getElementsByTagName("item");
			int ruleCount = ruleList.getLength();
			// The array is sized from the item count, so each slot j holds the j-th item in
			// document order.
			MergeItem[] items = new MergeItem[ruleCount];
			for (int j = 0; j < ruleCount; j++) {
				Element ruleEle = (Element) ruleList.item(j);
				MergeItem item = new MergeItem();
				item.pacsTag = ruleEle.getAttribute("pacstag");
				item.modalityID = rule.modalityID;
				item.risTable = ruleEle.getAttribute("ristable");
				item.risTag = ruleEle.getAttribute("ristag");
				item.description = ruleEle.getAttribute("description");
				item.isToRIS = ruleEle.getAttribute("isToRIS");
				item.strategy = ruleEle.getAttribute("strategy");
				item.pacsVR = ruleEle.getAttribute("datatype");
				items[j] = item;
			}
			rule.items = items;
			rules.add(rule);
		}
		return rules.toArray(new MergeRule[0]);
	}

	/**<b>function:</b> 获取更新文件中的规则
	 * @return an array of MergeRule
	 */
	public static MergeRule[] getAllMergeRule() {

		MergeRule[] rules = null;
		String mergeRulePath;
		try {
			mergeRulePath = getFile("QAMergePath");
			// An exception from reading the path or from parsing is printed, and null is returned.
			rules = new RISMergeRuleParser(mergeRulePath).getRules();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rules;
	}
	
	public static String getFile(String path) throws Exception{
		String usrdir = System.getProperty("user.dir");
		File conf = new File(usrdir + "/config/matchconf.properties");
		FileInputStream fis = null;
		String rulePath = null;
		try {
			fis = new FileInputStream(conf);
			Properties property = new Properties();
			property.load(fis);
			// Null when QAMergePath is absent; the stream is closed in every case.
			rulePath = property.getProperty(path);
		} catch (Exception e) {
			throw e;
		} finally {
			IOUtils.closeQuietly(fis);
		}
		return rulePath;
	}
}
