/*
 * Writes worklist files, discards old ones and derives the folder layout from a root directory.
 * newWorklistFile writes the data text into a temp file named WL plus a timestamp under db/<SCP
 * title>/, then runs the configured converter to produce that path plus ".wl". It may delete the
 * temp file afterwards and returns the .wl path. Settings come from config/worklist.properties
 * under the working directory and are read again on each call. Discarding a file either deletes it
 * or moves it into db/removed, depending on DelWorklistFile.
 */
package com.ge.med.rispacs.worklist;

import com.ge.med.dragon.rispacs.utils.FileUtil;
import com.ge.med.util.ConfigUtil;
import com.ge.med.util.RuntimeUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class WorklistContentManager {

	private static final String SET_TO_DELETE_CONFIGURATION = "1";
	private static final String CONFIG_FILE = "/config/worklist.properties";
	/**
	 * hh is the 12-hour clock with no AM/PM marker, and SSSSSS pads milliseconds to six digits, so
	 * 14:05:09.123 gives the time part 020509-000123.
	 */
	private static final String DATE_FORMAT = "yyyyMMdd-hhmmss-SSSSSS";
	private final static Logger LOGGER = Logger.getLogger(WorklistContentManager.class);
	
	private static WorklistContentManager contentMgr;

	/**
	 * @return 返回WorklistContentManager实例
	 */
	public static WorklistContentManager instance(){
		if(contentMgr==null){
			contentMgr = new WorklistContentManager();
		}
		return contentMgr;
	}
	
	/**
	 * 
	 * @param wlstData
	 * @param scpAETitle
	 * @return	返回创建的worklist文件名，scpAETitle为空返回""，创建失败返回null
	 */
	public String newWorklistFile(String wlstData, String scpAETitle) {
		if(scpAETitle.length() == 0)
		{
			return "";
		}
		
		String title = getWorklistFileTitle();
		// With root /var/www/cgi-bin/worklist/ and SCP title CT1 the folder is
		// /var/www/cgi-bin/worklist/db/CT1/, and the converted file is that folder plus the title
		// plus ".wl".
		String wlstRoot = getWorkListRoot(scpAETitle);
		
		//写入临时文件
		File tempFile = newWorklistTempFile(wlstData, wlstRoot, title);
		
		//worklist文件格式转换并删除临时文件
		return convertWorklistTempFile(tempFile);
		
	}
	
	//废弃一个worklist文件
	public boolean removeWorklistFile(String wlfile) {
		
		// Null or empty means there is nothing to discard, and this counts as success.
		if(StringUtils.isEmpty(wlfile)) {
			return true;
		}
		
		String config = getConfigFile();
		String delWorklistFile = ConfigUtil.getPropertyValue(config, "DelWorklistFile");
		// Only the exact value "1" deletes; any other or a missing value moves the file into the
		// db root's removed folder.
		if(delWorklistFile != null && delWorklistFile.equals(SET_TO_DELETE_CONFIGURATION)) {
			return FileUtil.removeFile(wlfile);
		}
		
		return FileUtil.moveFileToDir(wlfile, getWorklistDBRoot() + "removed", true);
	}

	public static String getWorklistBinRoot() {
		// bin and db are appended directly to the root, so a configured WorklistRoot must end with
		// a path separator.
		return getWorklistRoot() + "bin" + FileUtil.getFileSeparator();
	}

	public static String getWorklistRoot() {
		// The root may be set as WorklistRoot in config/worklist.properties (a relative path is taken
		// from the working directory); without it the fixed paths below are used.
		String root = ConfigUtil.getPropertyValue(System.getProperty("user.dir") + CONFIG_FILE, "WorklistRoot");
		if (StringUtils.isNotEmpty(root)) {
			return root;
		}
		//判断当前系统是否为windows；然后根据不同的系统使用不同的工作列表路径
		if(System.getProperty("os.name").startsWith("Windows")){
			return System.getProperty("user.dir") + "\\worklist\\";
		}
		// Fixed fallback used on any system whose name does not start with Windows.
		return "/var/www/cgi-bin/worklist/";
	}

	public static String getWorklistDBRoot() {
		return getWorklistRoot() + "db" + FileUtil.getFileSeparator();
	}

	protected String getWorklistFileTitle() {
		return "WL" + (new SimpleDateFormat(DATE_FORMAT)).format(new Date());
	}

	protected String getWorkListRoot(String scpAETitle) {
		return getWorklistDBRoot() + scpAETitle + FileUtil.getFileSeparator();
	}
	
	private File newWorklistTempFile(String wlstContent, String wlstRoot, String wlstTitle)
	{
		// Null or empty content gives null, which convertWorklistTempFile passes straight back.
		if (StringUtils.isEmpty(wlstContent))
		{
			LOGGER.error("No worklist file will be generated due to null data.");
			return null;
		}
		
		LOGGER.info("Worklist content: "+ wlstContent);
		
		FileWriter writer = null;
		File tempFile = new File(wlstRoot, wlstTitle);

		try {
			//只在Root目录存在或创建成功的情况下才写入
			if(FileUtil.createNonexistentDir(wlstRoot)){
				// If the file already exists this returns false, but the FileWriter below still
				// overwrites it.
				tempFile.createNewFile();
				
				writer = new FileWriter(tempFile);
				writer.write(wlstContent);
			}
		} catch (IOException ioet) {
			LOGGER.error("Write worklist temporary file failed!", ioet);
			return null;
		} finally {
			if (writer != null) {
				try {
					// A failure to close turns the result into null even when the write succeeded.
					writer.close();
				} catch (IOException ioe) {
					LOGGER.error("Close worklist temporary file failed!", ioe);
					return null;
				}
			}
		}

		return tempFile;
	}
	
	private String convertWorklistTempFile(File tempFile) {
		if (tempFile == null) {
			return null;
		}

		final String WORKLIST_FILE_SUFFIX = ".wl";
		String wlstConvertor = getWorkListConvertorConfig();
		String wlstPath = null;


		String tempPath;
		try {
			// The canonical path resolves a relative root against the working directory before it
			// goes to the external program.
			tempPath = tempFile.getCanonicalPath();
			wlstPath = tempPath + WORKLIST_FILE_SUFFIX;
			// The converter comes from WorklistConvertor and takes the input path, then the output
			// path; success is judged only by runCommand's result.
			if (RuntimeUtil.runCommand(new String[] { wlstConvertor, tempPath, wlstPath })){
				//也可以选择不删除临时文件
				String delTempWLF = getDelTempWorklistFileConfig();
				// The temp file is deleted only when DelTempWorklistFile is exactly "1"; otherwise
				// it stays beside the .wl file.
				if(delTempWLF != null && delTempWLF.equals(SET_TO_DELETE_CONFIGURATION))
				{
					if (!tempFile.delete()) {
						LOGGER.warn("Cannot delete worklist temp file: " + tempPath);
					}
				}
				
				return wlstPath;
			}
			else {
				LOGGER.error("Run command error.");
			}
		}catch (IOException ioe) {
			LOGGER.error("Exception when converting worklist temp file", ioe);
		}catch (SecurityException se) {
			LOGGER.error("Exception when deleting worklist temp file", se);
			//临时文件删除失败时仍返回worklist文件路径
			return wlstPath;
		}

		// Reached when the converter reports failure or an IOException occurs.
		return null;
	}
	
	protected String getDelTempWorklistFileConfig() {
		return ConfigUtil.getPropertyValue(getConfigFile(), "DelTempWorklistFile");
	}

	protected String getWorkListConvertorConfig() {
		return ConfigUtil.getPropertyValue(getConfigFile(), "WorklistConvertor");
	}	
	
	private String getConfigFile() {
		return  System.getProperty("user.dir") + CONFIG_FILE;
	}
}
