/*
 * Works out where the PDF for an XDS document is stored locally and creates that directory if it
 * is missing; no file is read or written here.
 */
package com.ge.med.xds.loader;

import com.ge.med.ServException;
import com.ge.med.dragon.rispacs.utils.FileUtil;
import com.ge.med.scan.FtpInfo;
import com.ge.med.scan.ImpScanProcess;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * builds the local file path of an XDS document.
 */
public class RISXDSDocumentLoader {

	private static final Logger LOGGER = Logger.getLogger(RISXDSDocumentLoader.class);
	private static final String XDS_DOCUMENT = "xds";
	private static final String REPORT_FORMAT = ".pdf";

	/**
	 * Returns a one-entry map from the unique id to directory, separator, unique id and ".pdf",
	 * e.g. "1.2.3" under directory d with separator "/" gives "d/1.2.3.pdf". An empty configured
	 * directory throws ServException.
	 */
	public Map<String, String> loadXDSDocumentPath(String uniqueId) throws ServException {
		String xdsPath = getXDSDir();
		if (StringUtils.isEmpty(xdsPath)) {
			LOGGER.error("xds folder Path is Empty!");
			throw new ServException("xds folder Path is Empty!");
		}
		// 1.create folder if necessary
		if (!new File(xdsPath).exists()) {
			new File(xdsPath).mkdirs();
		}
		// 2.build document file name from unique id
		StringBuilder xdsFileNameBuffer = new StringBuilder();
		xdsFileNameBuffer.append(xdsPath);
		xdsFileNameBuffer.append(FileUtil.getFileSeparator());
		xdsFileNameBuffer.append(uniqueId);
		xdsFileNameBuffer.append(REPORT_FORMAT);
		String xdsFileName = xdsFileNameBuffer.toString();
		Map<String, String> documentPaths = new HashMap<String, String>();
		documentPaths.put(uniqueId, xdsFileName);
		return documentPaths;
	}

	/**
	 * The directory is the path in the FTP settings registered under "xds".
	 */
	protected String getXDSDir() throws ServException {
		ImpScanProcess impScanProcess = new ImpScanProcess();
		FtpInfo ftpInfo = impScanProcess.getFtpInfo(XDS_DOCUMENT);
		return ftpInfo.path;
	}

}
