package com.ge.med.dragon.rispacs.modalityworklist;

import com.ge.med.util.TagHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The worklist rules of one modality (SCU), read from its "modality" node of the SCU worklist
 * config file:
 *
 * <pre>
 * &lt;modality name="CT01"&gt;
 *   &lt;rule pacsTag="0010,0010" vr="PN" risTag="p:0010,0010"/&gt;
 *   &lt;rule pacsTag="0040,0100" vr="SQ"&gt;
 *     &lt;rule pacsTag="0008,0060" vr="CS" risTag="m:0008,0060"/&gt;
 *   &lt;/rule&gt;
 * &lt;/modality&gt;
 * </pre>
 *
 * Without a node (no config file, or no entry for the AE title), or with a node that holds no
 * rule, the default rules of a modality worklist are used. The worklist data is written in the
 * text form of DCMTK's dcmdump, which dump2dcm (the configured WorklistConvertor) turns into the
 * worklist file.
 */
public class ModalityRule {

	private static final Logger LOGGER = Logger.getLogger(ModalityRule.class);

	private static final String DEFAULT_NAME = "default";

	private static final String RULE_NODE = "rule";

	private static final String NEW_LINE = "\n";

	private String name;

	private List<WorklistRule> rules = new ArrayList<WorklistRule>();

	/**
	 * A null node gives the name "default" and the default rules.
	 */
	public ModalityRule(Element modalityNode) {
		if (modalityNode != null) {
			// DOM returns "" for a missing attribute, so a node without a name falls to the
			// default name below.
			name = modalityNode.getAttribute("name");
			rules = parseRules(modalityNode);
		}
		if (StringUtils.isEmpty(name)) {
			name = DEFAULT_NAME;
		}
		// Defaults are filled in only here; after clear() the list stays empty.
		if (rules.isEmpty()) {
			LOGGER.info("No worklist rule configured for '" + name + "', default rules are used.");
			rules = createDefaultRules();
		}
	}

	public String getName() {
		return name;
	}

	/**
	 * @return a new list of the rules that take their value from the database, the children of
	 *         sequences included; the caller may remove rules from it
	 */
	public synchronized List<WorklistRule> expandAllChildItemRules() {
		// Only leaf rules are returned, in config order; the sequence rules themselves are left
		// out.
		List<WorklistRule> expanded = new ArrayList<WorklistRule>();
		expand(rules, expanded);
		return expanded;
	}

	/**
	 * Writes the worklist data in dcmdump text form: one line per attribute, in the configured
	 * order, sequences with their item and delimitation lines. Attributes without a value in the
	 * data are left out, and so is a sequence none of whose children has one.
	 *
	 * @param worklistData
	 *            the values keyed by their rules, as WorklistDBInfoManager gathers them
	 */
	public synchronized String getDCMTKParameterDatas(Map<WorklistRule, String> worklistData) {
		// Synchronized with clear(), so a dump never walks a list that is being cleared.
		StringBuilder sb = new StringBuilder();
		// Top-level lines have no indent; each nested sequence adds four spaces.
		appendRules(sb, rules, worklistData, "");
		return sb.toString();
	}

	/**
	 * Nothing restores the defaults afterwards, so a later dump writes an empty string.
	 */
	public synchronized void clear() {
		rules.clear();
	}

	private void appendRules(StringBuilder sb, List<WorklistRule> ruleList, Map<WorklistRule, String> worklistData,
			String indent) {
		for (WorklistRule rule : ruleList) {
			// A rule with child rules counts as a sequence whatever its VR, so it never writes a
			// value of its own.
			if (rule.isSequence()) {
				StringBuilder item = new StringBuilder();
				// The children go to their own buffer first, so a sequence without any child line
				// can be dropped whole.
				appendRules(item, rule.getChildRules(), worklistData, indent + "    ");
				// For example, a step sequence whose children all lack data writes no lines at
				// all, not even empty item lines.
				if (item.length() == 0) {
					continue;
				}
				sb.append(indent).append("(").append(rule.getPacsTag()).append(") SQ (Sequence with undefined length)")
						.append(NEW_LINE);
				// The item lines sit two spaces deeper than their sequence line, and the item's
				// attributes four spaces deeper.
				sb.append(indent).append("  (fffe,e000) na (Item with undefined length)").append(NEW_LINE);
				sb.append(item);
				sb.append(indent).append("  (fffe,e00d) na (ItemDelimitationItem)").append(NEW_LINE);
				sb.append(indent).append("(fffe,e0dd) na (SequenceDelimitationItem)").append(NEW_LINE);
			} else if (worklistData.containsKey(rule)) {
				String value = worklistData.get(rule);
				sb.append(indent).append("(").append(rule.getPacsTag()).append(") ").append(rule.getVr()).append(" ");
				if (StringUtils.isEmpty(value)) {
					sb.append("(no value available)");
				} else {
					// For example, value "CT" for 0008,0060 CS gives "(0008,0060) CS [CT]".
					sb.append("[").append(value).append("]");
				}
				sb.append(NEW_LINE);
			}
		}
	}

	private void expand(List<WorklistRule> ruleList, List<WorklistRule> expanded) {
		for (WorklistRule rule : ruleList) {
			// A sequence rule has no RIS column of its own, so only its children are collected, at
			// any depth.
			if (rule.isSequence()) {
				expand(rule.getChildRules(), expanded);
			} else {
				expanded.add(rule);
			}
		}
	}

	private List<WorklistRule> parseRules(Element parent) {
		List<WorklistRule> ruleList = new ArrayList<WorklistRule>();
		// The child list also holds text and comment nodes. Only direct "rule" elements count
		// here; nested rules are read through their SQ parent.
		NodeList children = parent.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child.getNodeType() != Node.ELEMENT_NODE || !RULE_NODE.equals(child.getNodeName())) {
				continue;
			}
			Element ruleNode = (Element) child;
			String pacsTag = ruleNode.getAttribute("pacsTag").trim();
			// Upper-cased so that "sq" in the config still marks a sequence below.
			String vr = ruleNode.getAttribute("vr").trim().toUpperCase();
			String risTag = ruleNode.getAttribute("risTag").trim();
			// A missing vr attribute reads as "" and defaults to LO.
			if (StringUtils.isEmpty(vr)) {
				vr = "LO";
			}
			WorklistRule rule = new WorklistRule(pacsTag, vr, TagHelper.getTagSign(risTag), TagHelper.getTagValue(risTag));
			// Only an SQ rule reads nested rules, recursively; rule elements inside any other rule
			// are ignored.
			if ("SQ".equals(vr)) {
				for (WorklistRule childRule : parseRules(ruleNode)) {
					rule.addChildRule(childRule);
				}
			}
			ruleList.add(rule);
		}
		return ruleList;
	}

	/**
	 * The attributes a modality asks for in a worklist query: patient, requested procedure and one
	 * scheduled procedure step, with all that DCMTK's wlmscpfs needs to serve the file (it ignores a
	 * file without the step's station AE title or description).
	 */
	private List<WorklistRule> createDefaultRules() {
		List<WorklistRule> ruleList = new ArrayList<WorklistRule>();
		// The order added here is the order of the lines in the dump.
		ruleList.add(new WorklistRule("0008,0050", "SH", "e", "0008,0050"));
		ruleList.add(new WorklistRule("0010,0010", "PN", "p", "0010,0010"));
		ruleList.add(new WorklistRule("0010,0020", "LO", "p", "0010,0020"));
		ruleList.add(new WorklistRule("0010,0030", "DA", "p", "0010,0030"));
		ruleList.add(new WorklistRule("0010,0040", "CS", "p", "0010,0040"));
		ruleList.add(new WorklistRule("0020,000D", "UI", "e", "0020,000D"));
		ruleList.add(new WorklistRule("0032,1060", "LO", "pi", "0032,1060"));
		ruleList.add(new WorklistRule("0040,1001", "SH", "pi", "0040,1001"));

		// The sequence has an empty RIS table and tag; its value is made of its children.
		WorklistRule step = new WorklistRule("0040,0100", "SQ", "", "");
		step.addChildRule(new WorklistRule("0008,0060", "CS", "m", "0008,0060"));
		step.addChildRule(new WorklistRule("0040,0001", "AE", "st", "0040,0001"));
		step.addChildRule(new WorklistRule("0040,0002", "DA", "e", "0040,0002"));
		step.addChildRule(new WorklistRule("0040,0003", "TM", "e", "0040,0003"));
		// Unlike the others, this child's RIS tag differs from its DICOM tag.
		step.addChildRule(new WorklistRule("0040,0007", "LO", "psi", "WAIT,0181"));
		step.addChildRule(new WorklistRule("0040,0009", "SH", "psi", "0040,0009"));
		ruleList.add(step);
		return ruleList;
	}
}
