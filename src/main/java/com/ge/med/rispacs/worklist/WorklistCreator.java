/*
 * Builds a worklist file from an array of field strings. Each non-empty entry is written into a
 * <seed>.hex temp file in the given folder, followed by a backslash, and then the fixed writwlst
 * program produces <seed>.wl and the method returns that path. encodeHex is a standalone helper
 * that turns bytes into lowercase hex. tempFile keeps the last temp file so callers can read it
 * after a call. The formatter and tempFile belong to the instance, and SimpleDateFormat is not
 * thread-safe, so each instance serves one thread at a time.
 */
package com.ge.med.rispacs.worklist;

import com.ge.med.util.RuntimeUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * use to create a worklist file
 */
public class WorklistCreator {

	private final static Logger logger =Logger.getLogger(WorklistCreator.class);
	private static final String PREFIX="WL";
	private static final String TEMP_EXTENSION=".hex";
	private static final String WORKLIST_EXTENSION=".wl";
	private static final String DATETIME_PATTERN="yyyyMMddHHmmssSSS";
	//适合LINUX上的命令
	private static String CMD_WRITE_WORKLIST = "/var/www/cgi-bin/worklist/writwlst";
	
	private DateFormat formatter;
	private File tempFile;

	
	public WorklistCreator(){
		formatter = new SimpleDateFormat(DATETIME_PATTERN);
	}
	
	/**
	 * Create worklist in worklist path, and return worklist file name.
	 * 
	 * @param worklistData
	 * @param worklistPath
	 * @return
	 */
	public String createWorklistFile(String[] worklistData,String worklistPath){
		FileWriter out = null;
		
		if(worklistData != null && worklistData.length!=0){
			if(StringUtils.isEmpty(worklistPath)){
				logger.error("worklistPath is null");
				return null;
			}
			//seed name will be used for worklist and hex file name
			String seedName = getSeedName();
			logger.debug(seedName);
			
			// The temp file joins folder and name through File, while the .wl path below uses
			// plain concatenation, so worklistPath must end with a separator.
			tempFile = new File(worklistPath,seedName+TEMP_EXTENSION);
			String worklistFilePath = worklistPath+seedName+WORKLIST_EXTENSION;
			try {
				tempFile.createNewFile();
				out = new FileWriter(tempFile);
				for(int i=0;i<worklistData.length;i++){
					logger.debug(worklistData[i]);
					if (!StringUtils.isEmpty(worklistData[i]))
					{
						out.write(worklistData[i]);
						// The Java literal is a single backslash, written after every non-empty
						// entry including the last.
						out.write("\\");
					}
				}
				// Closed before the command runs, so the program reads the complete contents.
				out.close();
				// The .hex file stays in place afterwards; getTempFile gives its location.
				RuntimeUtil.runCommand(new String[]{CMD_WRITE_WORKLIST,tempFile.getCanonicalPath(),worklistFilePath});
				
				return worklistFilePath;
			} catch (IOException e) {
				logger.error("File operation failed!",e);
				
				//do nothing for temp hex file exception.
				return null;
			}  catch (SecurityException e) {
				logger.error("File "+tempFile.getAbsolutePath()+" delete error!",e);
				return null;
			} 
			
		}else{
			logger.error("worklistData is null");
			return null;
		}
		
	}
	
	public String getSeedName(){
		StringBuffer fileName = new StringBuffer(PREFIX);
		// Uses the 24-hour pattern; with the suffix added below a name looks like WL plus 17
		// digits, then _ and 0 to 99.
		fileName.append(formatter.format(new Date()));
		fileName.append("_");
		//add random number to seed name to avoid conflict.
		Random random = new Random(System.currentTimeMillis());
		fileName.append(random.nextInt(100));
		
		return fileName.toString();
	}
	
	private static final char[] DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
	
	public static char[] encodeHex(byte[] data) {   
        int l = data.length;   
        // Two characters per byte; byte 0xAB (-85) gives (0xF0 & -85) >>> 4 = 10, which is 'a',
        // then 0x0F & -85 = 11, which is 'b'.
        char[] out = new char[l << 1];   
        //each byte becomes two hex characters
        for (int i = 0, j = 0; i < l; i++) {   
            out[j++] = DIGITS[(0xF0 & data[i]) >>> 4];   
            out[j++] = DIGITS[0x0F & data[i]];   
        }   
        return out;   
    }

	/**
	 * Null until a createWorklistFile call gets past its argument checks; afterwards it holds the
	 * latest temp file.
	 */
	public File getTempFile() {
		return tempFile;
	}
	
}
