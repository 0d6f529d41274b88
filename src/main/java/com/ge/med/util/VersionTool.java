package com.ge.med.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Version numbers of cached resources, kept in an XML file under ./config so that they survive a
 * restart:
 * 
 * <pre>
 * &lt;cacheVersion&gt;
 *   &lt;resource name="ICD10" version="3"/&gt;
 * &lt;/cacheVersion&gt;
 * </pre>
 * 
 * Clients compare the version with the one their copy was made under; a flush of a resource
 * raises its version by one.
 */
public class VersionTool {
	private static final Logger LOGGER = Logger.getLogger(VersionTool.class);

	private static final String CONFIG_DIR = "./config";

	private static final String ROOT = "cacheVersion";

	private static final String RESOURCE = "resource";

	private static final String NAME = "name";

	private static final String VERSION = "version";

	/**
	 * The version of a resource that was never flushed.
	 */
	private static final String INITIAL_VERSION = "0";

	private final File file;

	private final Map<String, String> versions = new LinkedHashMap<String, String>();

	/**
	 * @param fileName
	 *            path of the file under ./config, e.g. "/cache/cacheVersion.xml"; a missing or
	 *            unreadable file is logged and every resource starts at version 0
	 */
	public VersionTool(String fileName) {
		// CONFIG_DIR is relative to the working directory, and fileName needs a leading "/":
		// "cache.xml" would give "./configcache.xml".
		file = new File(CONFIG_DIR + fileName);
		load();
	}

	public synchronized String getVersion(String resourceKey) {
		String version = versions.get(resourceKey);
		// A resource never flushed reports "0" without an entry being added; only updateVersion
		// adds one.
		return version == null ? INITIAL_VERSION : version;
	}

	/**
	 * Raises the version of the resource by one and writes the file. A version that is not a
	 * number starts again from 1.
	 */
	public synchronized void updateVersion(String resourceKey) {
		int version;
		try {
			// Example: "3" becomes 4; a stored " 3 " is trimmed first.
			version = Integer.parseInt(getVersion(resourceKey).trim()) + 1;
		} catch (NumberFormatException e) {
			LOGGER.warn("Version of " + resourceKey + " is not a number: " + getVersion(resourceKey));
			version = 1;
		}
		// The new version stays in memory even when save fails; the file then keeps the older
		// value until a later save.
		versions.put(resourceKey, String.valueOf(version));
		save();
		LOGGER.info("Version of " + resourceKey + " is now " + version);
	}

	private void load() {
		if (!file.isFile()) {
			LOGGER.warn("Version file " + file.getPath() + " does not exist; all versions start at " + INITIAL_VERSION);
			return;
		}
		try {
			Document document = JdomUtils.parseXmlFile(file.getPath());
			// Raw Iterator because JDOM's getChildren returns an untyped List.
			for (Iterator it = document.getRootElement().getChildren(RESOURCE).iterator(); it.hasNext();) {
				Element element = (Element) it.next();
				String name = element.getAttributeValue(NAME);
				String version = element.getAttributeValue(VERSION);
				// Entries missing either attribute are skipped; for a name listed twice the last
				// one wins.
				if (name != null && version != null) {
					versions.put(name, version.trim());
				}
			}
		} catch (Exception e) {
			// A file that cannot be parsed leaves every resource at 0, as for a missing file.
			LOGGER.error("Cannot read version file " + file.getPath() + ": " + e.getMessage(), e);
		}
	}

	private void save() {
		// The whole file is rewritten from the map, in the order resources were first read or
		// added.
		Element root = new Element(ROOT);
		for (Map.Entry<String, String> entry : versions.entrySet()) {
			Element element = new Element(RESOURCE);
			element.setAttribute(NAME, entry.getKey());
			element.setAttribute(VERSION, entry.getValue());
			root.addContent(element);
		}
		OutputStream out = null;
		try {
			File dir = file.getParentFile();
			if (dir != null && !dir.exists()) {
				// The mkdirs result is not checked; a failure shows up as the IOException from
				// opening the file below.
				dir.mkdirs();
			}
			out = new FileOutputStream(file);
			new XMLOutputter(Format.getPrettyFormat()).output(new Document(root), out);
		} catch (IOException e) {
			LOGGER.error("Cannot write version file " + file.getPath() + ": " + e.getMessage(), e);
		} finally {
			IOUtils.closeQuietly(out);
		}
	}
}
