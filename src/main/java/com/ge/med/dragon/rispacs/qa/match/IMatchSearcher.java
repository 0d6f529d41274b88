/*
 * Declares a single lookup that turns a study item and a list of match rules into an array of
 * study UID strings.
 */
package com.ge.med.dragon.rispacs.qa.match;

import com.ge.med.dragon.rispacs.model.StudyItem;

import java.util.List;

public interface IMatchSearcher {
	public String[] matchSUID(StudyItem eaItem, List matchRules) throws Exception;
}
