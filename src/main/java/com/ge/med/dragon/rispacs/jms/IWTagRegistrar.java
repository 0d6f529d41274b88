package com.ge.med.dragon.rispacs.jms;

/**
 * Class IWTagRegistrar.java is for registering IW tags
 * 
 */
public class IWTagRegistrar extends AbstractTagRegistrar {

    /**
     * Every instance starts with these default tags. Registering one of them again leaves the set
     * unchanged.
     */
    public IWTagRegistrar() {
	// add the default tags
	synchronized (setLock) {
	    tagsSet.add("ps:WAIT,0485");
	    tagsSet.add("ps:WAIT,0486");
	    tagsSet.add("ps:WAIT,0487");
	    tagsSet.add("ps:WAIT,0488");
	    tagsSet.add("ps:WAIT,0489");
	    tagsSet.add("ps:WAIT,0490");
	    tagsSet.add("ps:WAIT,0491");
	    tagsSet.add("ps:WAIT,0492");
	    tagsSet.add("ps:WAIT,0493");
	    tagsSet.add("ps:WAIT,0494");
	    tagsSet.add("ps:WAIT,0495");
	    tagsSet.add("ps:WAIT,0496");
	    tagsSet.add("ps:WAIT,0497");
	    tagsSet.add("ps:WAIT,0498");
	    tagsSet.add("ps:WAIT,0523");
	}
    }

    // to make sure addition to tagsSet is atomic
    private static final Object setLock = new Object();

    public static synchronized IWTagRegistrar getInstance() {
	if (null == instance) {
	    instance = new IWTagRegistrar();
	}
	return instance;
    }

    @Override
    protected String convertCase(String tag) {
	// as the default tags are written: "ps:wait,0485" becomes "ps:WAIT,0485"
	int index = tag.indexOf(':') + 1;
	return tag.substring(0, index).toLowerCase() + tag.substring(index).toUpperCase();
    }

    @Override
    protected boolean isTagValid(String tag) {
	return true;
    }

    private static IWTagRegistrar instance = null;
}
