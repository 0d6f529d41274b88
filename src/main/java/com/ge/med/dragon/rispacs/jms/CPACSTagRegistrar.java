package com.ge.med.dragon.rispacs.jms;

/**
 * Class CPACSTagRegistrar is for registering CPACS tags
 *  
 */
public final class CPACSTagRegistrar extends AbstractTagRegistrar {
	
	/**
	 * exam_uid is present from construction on, before any caller registers tags.
	 */
	private CPACSTagRegistrar() {
		// add the default tag
		synchronized (setLock) {
			tagsSet.add("exam_uid");
		}
	}
	
	// to make sure addition to tagsSet is atomic
	private static Object setLock = new Object();
	
	public static synchronized CPACSTagRegistrar getInstance() {
		if( null == instance ) {
			instance = new CPACSTagRegistrar();
		}
		return instance;
	}

    @Override
	public boolean isTagValid(final String tag) {
		return true;
	}    

	@Override
	protected String convertCase(final String tag) {
		// Tags are stored lower case, so "EXAM_UID" and "exam_uid" end up as one entry.
		return tag.toLowerCase();
	}
	
	private static CPACSTagRegistrar instance = null;
}
