/*
 * Builds IXDSValueProcessor instances from an XML configuration file, so field handling can be
 * extended without code changes. A single shared instance parses the file once, on the first
 * getInstance call, and keeps the DOM. Each read call queries that DOM by type with JXPath and
 * instantiates the listed classes by reflection. If the file is missing, the document stays null
 * and every read returns an empty list.
 */
package com.ge.med.xds.loader.integration;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.jxpath.JXPathContext;
import org.apache.commons.jxpath.xml.DOMParser;
import org.apache.log4j.Logger;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * 通过读取xml定制XDSValueProcessor以达到扩展XDS服务字段的目的，XDS服务值处理器的XML配置信息包括：
 * <ul>
 * 	<li>类型，类型定义了需要处理的对象</li>
 * 	<li>处理器类名</li>
 * </ul>
 *
 */
public class XDSValueProcessorReader {
    
    private static final Logger LOGGER =
        Logger.getLogger(XDSValueProcessorReader.class);
    
    /**
     * Resolved against the process working directory, not the classpath.
     */
    private static final String EXTENDED_CONFIG_FILE =
        "./config/extends/XDSValueProcessor.xml";
    
    private static XDSValueProcessorReader instance;
    

    /**
     * Parsed configuration; null when the file could not be opened, which read treats as no
     * processors configured.
     */
    private Document document;

    /**
     * 获得XDSProcessorReader实例
     * 
     * @return 返回XDSProcessorReader实例
     */
    
    public static XDSValueProcessorReader getInstance() {
        // Created lazily on the first call; later calls reuse the same parsed document.
        if (instance == null) {
            instance = new XDSValueProcessorReader();
        }
        return instance;
    }

    private XDSValueProcessorReader() {
        try {
            InputStream configFileStream =
                new FileInputStream(EXTENDED_CONFIG_FILE);
            document = (Document)new DOMParser().parseXML(configFileStream);
        } catch (FileNotFoundException e) {
            LOGGER.error(e.getMessage());
        }
    }

    /**
     * 读取指定类型的XDS服务值处理器列表
     * 
     * @param type
     *            XDS值处理器类型，其值包括{@link IXDSValueProcessor#DOCUMENT_ENTRY}，
     *            {@link IXDSValueProcessor#ENCOUNTER_FOLDER}， {@link IXDSValueProcessor#ORDER_FOLDER}、
     *            {@link IXDSValueProcessor#PJOB_ENTRY}
     * @return 根据类型返回指定的XDS值处理器，如果没有指定类型的处理器，则返回空的列表
     */
  
    public List<IXDSValueProcessor> read(String type) {
        List<IXDSValueProcessor> processors =
            new ArrayList<IXDSValueProcessor>();
        if (document == null) {
            return processors;
        }
        // Selects the class attribute of every XDSValueProcessor element whose type attribute
        // equals the argument; for example, type PJobEntry selects the classes declared for job
        // entries.
        String xPath =
            String.format("/XDSValueProcessors/XDSValueProcessor[@type='%1$s']/@class",
                          type);
        List valueProcessorNodes =
            JXPathContext.newContext(document).selectNodes(xPath);

        for (Object nameNode : valueProcessorNodes) {
            Node node = (Node)nameNode;
            try {
                // Each class needs a public no-argument constructor. Processors are returned in
                // document order, and a class that fails to load, instantiate or cast is logged
                // and skipped without stopping the rest.
                processors.add((IXDSValueProcessor)Class.forName(node.getTextContent()).newInstance());
            } catch (DOMException e) {
                LOGGER.error(e.getMessage());
            } catch (InstantiationException e) {
                LOGGER.error(e.getMessage());
            } catch (IllegalAccessException e) {
                LOGGER.error(e.getMessage());
            } catch (ClassNotFoundException e) {
                LOGGER.error(e.getMessage());
            }catch (Exception e) {
                LOGGER.error(e.getMessage());
            }
        }
        return processors;
    }
}
