package com.ge.med.dragon.rispacs.jms;

import java.util.HashSet;
import java.util.Set;

/**
 * Subclasses decide which tags are accepted and how case is normalised before storage. The set
 * drops duplicates, so registering a tag twice keeps one copy.
 */
public abstract class AbstractTagRegistrar {
	
	protected Set<String> tagsSet = new HashSet<String>();
    // guards additions to tagsSet
	private static final Object mutex = new Object();
	
	/**
	 * Method AbstractTagRegistrar.registerTags is to register data tag to the tag set.
	 * @param tags Tags to be registered
	 * @return true, if all tags are registered successfully
	 */
	public boolean registerTags(final String[] tags) {
		// The loop keeps going after a rejected tag, so the valid tags of the same call are still
		// stored. False only means at least one tag was rejected.
		boolean success = true;
		String tag;
		for(String oriTag : tags) {
			tag = convertCase(oriTag); 
			if ( isTagValid(tag) ) {
				// register it
				synchronized (mutex) {
					tagsSet.add(tag);
				}
			} else {
				success = false;
			}
		}
		return success;
	}
	
	/**
	 * Method AbstractTagRegistrar.getTags is to get all registered tags.
	 * @return all registered tags 
	 */
	public String[] getTags() {
		return tagsSet.toArray(new String[tagsSet.size()]);
	}
	
	protected abstract boolean isTagValid(final String tag);
	
	protected abstract String convertCase(String tag);
}
