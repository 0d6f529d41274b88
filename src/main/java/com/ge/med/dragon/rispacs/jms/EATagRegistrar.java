package com.ge.med.dragon.rispacs.jms;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class EATagRegistrar is for registering EA tags
 *  
 */
public final class EATagRegistrar extends AbstractTagRegistrar {
	
	private EATagRegistrar() {
	}
	
	public static EATagRegistrar getInstance() {
		if( null == instance ) {
			instance = new EATagRegistrar();
		}
		return instance;
	}

    @Override
	protected boolean isTagValid(final String tag) {
		// valid tags are "DCM" followed by 8 word characters
		String pattenStr = "DCM\\w{8}";
		// matches() needs the whole tag to fit: "DCM" followed by exactly 8 letters, digits or
		// underscores, e.g. DCM00100010. Case is kept, so "dcm..." is rejected.
		Pattern pattern = Pattern.compile(pattenStr);
		Matcher matcher = pattern.matcher(tag);
		return matcher.matches();
	}    

	@Override
	protected String convertCase(final String tag) {
		return tag;
	}
	
	private static EATagRegistrar instance = null;
}
