/*
 * Caches one ModalityRule per SCU AE title and builds it on first request from the matching
 * modality element of the SCU XML file, whose path is read from config/worklist.properties under
 * the working directory. instance() gives a lazily created shared pool. Lookups and removals lock
 * the map, so while a rule is cached each title is built only once. When the XML file is missing,
 * cannot be parsed or has no matching element, the rule is built from null and cached all the
 * same. Removal clears the rule, and the next request rebuilds it from the current file.
 */
package com.ge.med.rispacs.worklist;

import com.ge.med.dragon.rispacs.modalityworklist.ModalityRule;
import com.ge.med.dragon.rispacs.utils.FileUtil;
import com.ge.med.util.ConfigUtil;
import com.ge.med.util.XmlUtils;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ModalityWorkListRulePool {

	private static final String CONFIG_FILE = "/config/worklist.properties";
	private static final Logger LOGGER = Logger.getLogger(ModalityWorkListRulePool.class);

	private static ModalityWorkListRulePool instance;
	
	private Map<String, ModalityRule> rulePool;
	
	public ModalityWorkListRulePool(){
		this.rulePool = new HashMap<String, ModalityRule>();
	}
	
	public static synchronized ModalityWorkListRulePool instance(){
		if(instance == null){
			instance = new ModalityWorkListRulePool();
		}
		return instance;
	}
	
	public ModalityRule getModalityRule(String aeTitle){
		ModalityRule modalityRule;
		
		if(aeTitle == null)
		{
			LOGGER.error("Empty SCU AE title.");
			return null;
		}
		
		// The lock is held while the XML file is parsed, so first requests for other titles wait
		// for it.
		synchronized (rulePool) {
			
			modalityRule = rulePool.get(aeTitle);
			if(modalityRule != null){
				LOGGER.info("Return cached WorklistRulesManager for AE: " + aeTitle);
				return modalityRule;
			}
			
			// Built and stored inside the lock, so two threads asking for the same new title
			// cannot both create one.
			ModalityRule newMmdalityRule = new ModalityRule(getModalityNode(aeTitle));
			LOGGER.info("Cache new worklist rules manager for AE: " + aeTitle);
			rulePool.put(aeTitle, newMmdalityRule);
			return newMmdalityRule;
		}
	}
	
	public void removeWorklistRulesManager(String aeTitle) {
		ModalityRule removedModalityRule;
		
		if(aeTitle == null || "".equals(aeTitle)){
			LOGGER.error("Trying to remove worklist rules manager with invalid AE title.");
			return;
		}
			
		synchronized (rulePool) {
			removedModalityRule = rulePool.remove(aeTitle);
			if(removedModalityRule == null ){
				LOGGER.debug("Null worklist rules manager for AE title: " + aeTitle);
			}
			else{
				LOGGER.debug("Worklist Rules Manager '" + aeTitle + "' Uncached.");
				// Cleared only after it leaves the map; any caller still holding this rule sees it
				// cleared.
				removedModalityRule.clear();
			}
		}
	}

	/**
	 * Read the SCU config file and find the modality node with the given AE title.
	 * 
	 * @param scuAETitle
	 * @return node of the given modality title.
	 */
	private Element getModalityNode(String scuAETitle) {
		Document dFields;
		String config;

		try
		{
			//从config/worklist.properties配置文件，定位SCU配置文件
			config = getSCUconfigfile();
			if(!FileUtil.fileExists(config))
			{
				LOGGER.info("DCM WL SCU config file: " + config + " doesn't exist. All SCUs config info will be default.");
				return null;
			}
			dFields = XmlUtils.parseXmlFile(config);
		} catch (Exception ex)
		{
			LOGGER.error("Error on Parsing Worklist Configure file. " + ex.getMessage(), ex);
			return null;
		}
		
		Element root = dFields.getDocumentElement();
		// Searches all descendants in document order, and the first element whose name attribute
		// equals the title, case-sensitively, wins.
		NodeList nodList = root.getElementsByTagName("modality");
		int nodLen = nodList.getLength();
		Element modNod = null;
		
		for(int i=0;i<nodLen;i++)
		{
			// getAttribute gives "" for a missing attribute, so elements without a name never
			// match and never throw.
			String nodNam = ((Element)nodList.item(i)).getAttribute("name");
			if(nodNam.equals(scuAETitle))
			{
				modNod = (Element)nodList.item(i);
				LOGGER.info("Find AE '" + scuAETitle + "' in scuworklist.xml.");
				break;
			}
		}
		return modNod;
	}
	
	//从config/worklist.properties文件，获得SCU配置文件的路径
	private String getSCUconfigfile()
	{
		String config = null;
		
		try{
			// The properties path is fixed relative to the working directory, and the XML path is
			// its SCUinfofile value; any read error gives null.
			config = System.getProperty("user.dir") + CONFIG_FILE;
			return ConfigUtil.getPropertyValue(config, "SCUinfofile");
		}catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
		}
		
		return null;
	}

}
