/*
 * Builds QA match rules from an XML file whose path is stored under the key QAMatchPath in
 * config/matchconf.properties below the working directory. getAllMatchRule looks up that path,
 * constructs a parser (which also fills the shared modality map from the database) and calls
 * getRules. getRules turns each modality element into a MatchRule holding one MatchItem per nested
 * item element, with the modality name resolved to its database ID.
 */
package com.ge.med.dragon.rispacs.qa;

import com.ge.med.catcorb.modality.ImpModalityMgmt;
import com.ge.med.dragon.rispacs.qa.match.MatchItem;
import com.ge.med.dragon.rispacs.qa.match.MatchRule;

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
 * 解析匹配规则XML文件
 * 
 */
public class RISMatchRuleParser extends AbstractXMLParser {

	protected static ImpModalityMgmt modalityMgmt = new ImpModalityMgmt();

	public RISMatchRuleParser(String file) {
		super(file);
	}

	/**
	 * Nothing is prepared up front; getRules reads doc each time it is called.
	 */
	@Override
	protected void init() {

	}

	/**
	 * 将XML文件内容转换成匹配规则；遇到未知的Modality时停止解析
	 * 
	 * @return an array of MatchRule
	 */
	public MatchRule[] getRules() {
		Element root = doc.getDocumentElement();
		// getElementsByTagName matches descendants at any depth, in document order.
		NodeList modalities = root.getElementsByTagName("modality");
		int modCount = modalities.getLength();

		List<MatchRule> rules = new ArrayList<MatchRule>();
		for (int i = 0; i < modCount; i++) {
			Element modality = (Element) modalities.item(i);
			MatchRule rule = new MatchRule();
			rule.modality = modality.getAttribute("name");
			rule.modalityID = modalityHashmap.get(rule.modality);
			// The first modality name not found in ModalityInfo ends the loop: rules already built
			// are returned and every later modality is dropped, even a known one.
			if (rule.modalityID == null) {
				break;
			}
			List<MatchItem> itemlist = new ArrayList<MatchItem>();
			NodeList ruleList = modality.getElementsByTagName("item");
			int ruleCount = ruleList.getLength();
			for (int j = 0; j < ruleCount; j++) {
				Element ruleEle = (Element) ruleList.item(j);
				MatchItem item = new MatchItem();
				// getAttribute gives an empty string, not null, for an absent attribute.
				item.pacsTag = ruleEle.getAttribute("pacstag");
				item.modalityID = rule.modalityID;
				item.risTable = ruleEle.getAttribute("ristable");
				item.risTag = ruleEle.getAttribute("ristag");
				item.description = ruleEle.getAttribute("description");
				item.pacsVR = ruleEle.getAttribute("datatype");
				itemlist.add(item);
			}
			rule.items = itemlist.toArray(new MatchItem[0]);
			rules.add(rule);
		}
		return rules.toArray(new MatchRule[0]);
	}

	/**<b>function:</b> 获取匹配文件中的规则
	 * @return an array of MatchRule
	 */
	public static MatchRule[] getAllMatchRule() {
		
		MatchRule[] rules = null;
		String matchRulePath;
		
		try {
			// An exception from reading the properties file or from parsing and building rules is
			// printed, and null is returned.
			matchRulePath = getFile("QAMatchPath");
			rules = new RISMatchRuleParser(matchRulePath).getRules();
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
			// Null when the key is absent; the stream is closed in every case.
			rulePath = property.getProperty(path);
		} catch (Exception e) {
			throw e;
		} finally {
			IOUtils.closeQuietly(fis);
		}
		return rulePath;
	}
	
	public static void main(String args[]) {

		// Builds a parser on the path "aaa" and calls its init, which does nothing here.
		String strTest = "aaa";
		RISMatchRuleParser parser = new RISMatchRuleParser(strTest);
		parser.init();

	}

}
