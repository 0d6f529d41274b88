package com.ge.med.dragon.rispacs.jms;

import javax.jws.WebService;

/**
 * Class ImpTagRegistrar is the web service for registering and getting tags
 * by tag type
 * 
 */
@WebService(name = "TagRegistrarService", targetNamespace = "http://med.ge.com/rispacs/", 
    endpointInterface = "com.ge.med.dragon.rispacs.jms.TagRegistrarOperations")
public class ImpTagRegistrar implements TagRegistrarOperations {

	/**
	 * Method ImpTagRegistrar.registerTags register the tags
	 * @param tagType type of the registrar
	 * @param tags Tags to be registered
	 * @return true, if registered tags are valid
	 */
	@Override
	public boolean registerTags(final String tagType, final String[] tags) {		
		// The registrar RegistrarFactory returns for tagType does the validation and case
		// conversion. The result follows that registrar's rules.
		AbstractTagRegistrar instance = RegistrarFactory.getRegistrar(tagType);
		return instance.registerTags(tags);		
	}

	/**
	 * Method ImpTagRegistrar.getTags get registered tags
	 * @param tagType type of the registrar
	 * @return registered tags
	 */
	@Override
	public String[] getTags(final String tagType) {
		// The array is filled from the registrar's hash set, so its order is not registration
		// order.
		AbstractTagRegistrar instance = RegistrarFactory.getRegistrar(tagType);
		return instance.getTags();	
	}

}
