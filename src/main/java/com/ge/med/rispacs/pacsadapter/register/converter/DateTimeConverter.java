/*
 * Strips dashes and colons from a date-time string and forces the seconds to 00.
 */
package com.ge.med.rispacs.pacsadapter.register.converter;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class DateTimeConverter extends ConverterAdapter {

	private static final Logger logger = Logger.getLogger(DateTimeConverter.class);
	
	@Override
	protected String convertValue(String risValue) {
		if(StringUtils.isBlank(risValue)){
			return risValue;
		}
		String datetime = risValue.replaceAll("-", "");
		datetime = datetime.replaceAll(":", "");
		try{
			// Strings too short to reach the end of the minutes after stripping are returned unpadded.
			int cut = datetime.indexOf(' ') >= 0 ? 13 : 12;
			if(datetime.length()<cut){
				return datetime;
			}else{
				datetime =  datetime.substring(0,cut)+"00";
			}
		}catch(RuntimeException e){
			logger.error( datetime+e.getMessage(),e);
		}
		return datetime;
	}

}
