package com.ge.med.dragon.rispacs.jms;

import org.apache.log4j.Logger;

/**
 * This is the factory that registers tag types.
 * 
 */
public abstract class RegistrarFactory {

	private final static Logger logger = Logger
			.getLogger(RegistrarFactory.class);

	/**
	 * Private constructor keeps this abstract class from being subclassed or instantiated outside
	 * itself.
	 */
	private RegistrarFactory() {
	}

	/**
	 * This method are used to get AbstractTagRegistrar
	 * 
	 * @param tagType
	 *            String
	 * @return tagRegistrar AbstractTagRegistrar, or null for an unknown tag type
	 */
	public static AbstractTagRegistrar getRegistrar(String tagType) {
		AbstractTagRegistrar tagRegistrar = null;

		// tagType must not be null, or equals throws before any branch is tried.
		if (tagType.equals("RISTag")) {
			tagRegistrar = RISTagRegistrar.getInstance();
		} else if (tagType.equals("CPACSTag")) {
			tagRegistrar = CPACSTagRegistrar.getInstance();
		} else if (tagType.equals("EATag")) {
			tagRegistrar = EATagRegistrar.getInstance();
		} else if (tagType.equals("PSTag")) {
			tagRegistrar = PSTagRegistrar.getInstance();
		} else if (tagType.equals("IWTag")) {
			tagRegistrar = IWTagRegistrar.getInstance();
		} else if (tagType.equals("PCTag")) {
			tagRegistrar = PCTagRegistrar.getInstance();
		}
		else {
			// Unknown tag types are only logged; callers get null back and must check for it.
			logger.error("Error register tag type:" + tagType);
		}

		return tagRegistrar;
	}

}
