/*
 * Builds an item's effective richtable XML from its per-level values. The terminal-level XML
 * serves as the base, or the site-level XML when the terminal one is empty, and the user-level XML
 * is merged onto that base. The merge keeps the user's columns in their order along with their
 * Visible and Width values, and takes the other column attributes from the base. It drops user
 * columns that the base lacks and appends base columns that the user lacks. The merged string
 * replaces the item's value.
 */
package com.ge.med.dragon.rispacs.configuration.impl;

import com.ge.med.dragon.ris.utils.StringTools;
import com.ge.med.dragon.rispacs.configuration.IConfigurationlevelLogic;
import com.ge.med.dragon.rispacs.configuration.common.ConfigurationLevelValue;
import com.ge.med.dragon.rispacs.configuration.common.DefaultLeveledConfigurationItemValueProcessor;
import com.ge.med.dragon.rispacs.configuration.common.LeveledConfigurationItem;
import com.ge.med.util.XmlUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RichtableConfigurtionItemValueProcessor extends DefaultLeveledConfigurationItemValueProcessor {

    private static final String ID_COLUMN_ATTRIBUTE = "ColumnId";
    private static final String NODE_NAME_PROPERTY = "property";
    private static final String VISIBLE_ATTRIBUTE = "Visible";
    private static final String WIDTH_ATTRIBUTE = "Width";

    private static final Logger logger = Logger.getLogger(RichtableConfigurtionItemValueProcessor.class);
    
    public RichtableConfigurtionItemValueProcessor() {
        this(new RichtableConfigurationLevelLogic());
    }

    public RichtableConfigurtionItemValueProcessor(
            IConfigurationlevelLogic<LeveledConfigurationItem> configurationlevelLogic) {
        super(configurationlevelLogic);
    }

    @Override
    public void processValueForGet(LeveledConfigurationItem item, Map<String, Object> context)  {
        // A level with no stored entry yields null through the Optional chain instead of failing.
        String terminalLevelXml = Optional.ofNullable(findbyLevelValue(item.getPersistValues(), "TERMINAL_LEVEL"))
                .map(ConfigurationLevelValue::getValue).orElse(null);
        String siteLevelXml = Optional.ofNullable(findbyLevelValue(item.getPersistValues(), "SITE_LEVEL"))
                .map(ConfigurationLevelValue::getValue).orElse(null);
        String userLevelXml = Optional.ofNullable(findbyLevelValue(item.getPersistValues(), "USER_LEVEL"))
                .map(ConfigurationLevelValue::getValue).orElse(null);

        // A non-empty terminal XML always wins over the site XML.
        String baseLevelXml = StringTools.isEmpty(terminalLevelXml) ? siteLevelXml : terminalLevelXml;

        item.setValue(mergeRichtableXml(userLevelXml, baseLevelXml));
    }

    protected String mergeRichtableXml(String userXml, String baseXml) {

        // When either side is empty, the other is returned unchanged; when both are empty, the
        // base value is returned.
        if (StringTools.isEmpty(userXml) || StringTools.isEmpty(baseXml)) {
            return StringTools.isEmpty(userXml) ? baseXml : userXml;
        }

        Document baseDoc = parseRichtableXml(baseXml);
        // Base columns are keyed by ColumnId, and each match below is removed, so whatever is left
        // at the end is a base-only column.
        Map<String, Element> cache = mappingElements(baseDoc);

        Document userDoc = parseRichtableXml(userXml);
        Element root = userDoc.getDocumentElement();

        NodeList list = root.getChildNodes();

        List<Node> removeNodes = new ArrayList<>();
        // Removals are collected and applied after the loop, because removing children while
        // iterating would shift the live NodeList indexes.
        int listSize = list.getLength();
        for (int i = 0; i < listSize; i++) {
            Node node = list.item(i);
            
            // do not process match or status property column
            if(node.getNodeType() != Node.ELEMENT_NODE || isMatchAndStatusPropertyColumn(node)){
                continue;
            }
            
            Element element = (Element) node;

            // getAttribute returns "" when the attribute is absent, so a user column without a
            // ColumnId only matches a base column stored under "".
            String columnId = element.getAttribute(ID_COLUMN_ATTRIBUTE);
            Element merge = cache.get(columnId);
            if (merge == null) {
                removeNodes.add(node);
            } else {
                // replace element with newest element except attributes Visible
                // and Width
                String visible = element.getAttribute(VISIBLE_ATTRIBUTE);
                String width = element.getAttribute(WIDTH_ATTRIBUTE);
                // Example: user Visible=false Width=80 and base Visible=true Width=120 Label=X
                // give Visible=false Width=80 Label=X; user attributes the base lacks remain.
                copyAttributes(merge, element);
                element.setAttribute(VISIBLE_ATTRIBUTE, visible);
                element.setAttribute(WIDTH_ATTRIBUTE, width);

                // Marks the base column as handled so it is not appended again below.
                cache.remove(columnId);
            }

        }

        // remove old column
        for (Node node : removeNodes) {
            root.removeChild(node);
        }

        // append new column
        NodeList columnsInBaseDoc = baseDoc.getDocumentElement().getChildNodes();
        // New columns are appended after all user columns, in their base-document order.
        for (int i = 0; i < columnsInBaseDoc.getLength(); i++) {
            if (columnsInBaseDoc.item(i).getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }

            Element node = (Element) columnsInBaseDoc.item(i);
            // Skips base elements without a ColumnId and those already matched; names containing
            // "property" were never cached, so they are never appended.
            if (!node.hasAttribute(ID_COLUMN_ATTRIBUTE) || !cache.containsKey(node.getAttribute(ID_COLUMN_ATTRIBUTE))) {
                continue;
            }

            // A fresh element is created in the user document, and only attributes are copied, so
            // child nodes of the base column are not carried over; the namespace is the root's, or
            // "" when it has none.
            Element ne = userDoc.createElementNS(StringUtils.defaultString(root.getNamespaceURI()), node.getNodeName());
            copyAttributes(node, ne);
            root.appendChild(ne);
        }

        return richtableDocumentToXmlString(userDoc);
    }
    
    private boolean isMatchAndStatusPropertyColumn(Node node){
        if( NODE_NAME_PROPERTY.equalsIgnoreCase( node.getLocalName()) ){
            Element element = (Element) node;
            String columnName = element.getAttribute("name");
            // The name comparison ignores case.
            if( "StatusColumn".equalsIgnoreCase(columnName) 
                    || "MatchColumn".equalsIgnoreCase(columnName) ){
                return true;
            }
        }
        return false;
    }

    private void copyAttributes(Element source, Element target) {
        NamedNodeMap attributes = source.getAttributes();
        int attributeSize = attributes.getLength();
        for (int i = 0; i < attributeSize; i++) {
            Attr attr = (Attr) attributes.item(i);
            // Attributes are set by qualified name, which overwrites same-named attributes already
            // on the target.
            target.setAttribute(attr.getName(), attr.getValue());
        }
    }

    private Map<String, Element> mappingElements(Document document) {
        NodeList list = document.getDocumentElement().getChildNodes();
        int listSize = list.getLength();
        Map<String, Element> result = new HashMap<>(listSize);
        for (int i = 0; i < listSize; i++) {
            Node node = list.item(i);
            // The "property" test here is a case-sensitive substring match on the node name,
            // unlike the case-insensitive local-name match used for the status and match columns;
            // with a duplicate ColumnId, the later element replaces the earlier one.
            if (node.getNodeType() != Node.ELEMENT_NODE || node.getNodeName().contains(NODE_NAME_PROPERTY)) {
                continue;
            }
            Element element = (Element) node;
            String columnId = element.getAttribute(ID_COLUMN_ATTRIBUTE);
            result.put(columnId, element);
        }
        return result;
    }

    private Document parseRichtableXml(String xmlString)  {
        try {
            return XmlUtils.parseXmlString(xmlString);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            // Parse errors are logged and turned into null.
            return null;
        }
    }

    private String richtableDocumentToXmlString(Document document)  {
        try {
            return XmlUtils.convert2XmlString(document);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            // Serialization errors are logged and turned into null.
            return null;
        }
    }
}
