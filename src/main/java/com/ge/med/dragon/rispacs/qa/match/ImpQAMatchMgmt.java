/*
 * Exposes a web service that reads and writes a study's tag values through the study controller
 * proxy. getStudyInfo sends the requested tag names and then picks each returned cell by name, so
 * the result array lines up with the order of the input tags. updateStudy packs two parallel
 * arrays, tags and values, into one item. Failures from the proxy are logged and turned into an
 * empty array or a result of 0 instead of being thrown.
 */
package com.ge.med.dragon.rispacs.qa.match;

import com.ge.med.ServException;
import com.ge.med.dragon.rispacs.qa.StudyControllerProviderServiceProxy;
import com.ge.med.dragon.rispacs.types.message.studycontrollerservice.entity.TagValueCell;
import com.ge.med.dragon.rispacs.types.message.studycontrollerservice.entity.TagValueItem;
import com.ge.med.rispacs.pacsadapter.utils.ServerSettings;

import java.util.Arrays;
import java.util.List;

import javax.jws.WebService;

import org.apache.log4j.Logger;

@WebService(name = "QAMatchMgmtService",
targetNamespace = "http://med.ge.com/rispacs/",
endpointInterface = "com.ge.med.dragon.rispacs.qa.match.QAMatchMgmtOperations")
public class ImpQAMatchMgmt implements QAMatchMgmtOperations{
	private static final Logger LOGGER = Logger.getLogger(ImpQAMatchMgmt.class);

	@Override
	public int getEAVersionNO() throws ServException {
		// The cast narrows the configured version number to int.
		return (int) ServerSettings.EA_VERSION_NO;
	}
	
	@Override
	public String[] getStudyInfo(String aeTitle, String suid,String[] tags) throws ServException {
		String[] values = new String[tags.length];
		List<String> tagList = Arrays.asList(tags);
		TagValueItem tagValueItem = null;
		try {
			tagValueItem = StudyControllerProviderServiceProxy
					.getServiceProxy().getStudyInfo(aeTitle, suid,tagList);
			List<TagValueCell> tagValueCelllist = tagValueItem.getTagValues();
			for(int i=0;i<tags.length;i++){
				values[i] = getTagValueByTagName(tagValueCelllist,tags[i]);
			}
			return values;
		} catch (Exception e) {
			LOGGER.error("getting study info by webservice failed.");
			LOGGER.error(e.getMessage(),e);
			// Any failure, including a null item from the proxy that fails on getTagValues, gives
			// callers an empty array rather than one sized to tags.
			return new String[0];
		}
		
	}

	//查找标签名所对应的值
	private String getTagValueByTagName(List<TagValueCell> tagValueCelllist, String tagName) {
		// Linear scan in which the first cell whose name matches exactly, case-sensitive, wins; a
		// tag that is absent from the reply yields an empty string.
		for(int i=0; i<tagValueCelllist.size();i++){
			TagValueCell tagValueCell = tagValueCelllist.get(i);
			if(tagValueCell.getTagName().equals(tagName)){
				return tagValueCell.getTagValue();
			}
		
		}
		return "";
	}

	@Override
	public int updateStudy(String aeTitle, String suid,
			String[] tags, String[] values) throws ServException {
		int result = 0;
		TagValueItem item = new TagValueItem();
		// tags and values are parallel arrays; values must be at least as long as tags, or this
		// loop throws outside the try before the proxy is called.
		for(int i=0;i<tags.length;i++){
			TagValueCell cell = new TagValueCell();
			cell.setTagName(tags[i]);
			cell.setTagValue(values[i]);
			item.getTagValues().add(cell);
		}
	
		try {
			result = (int) StudyControllerProviderServiceProxy
					.getServiceProxy().updateStudy(aeTitle,suid, item);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(),e);
			LOGGER.error("udpate study info by webservice failed.");
		}
		// Stays 0 when the proxy call throws.
		return result;
	}
	
	
}
