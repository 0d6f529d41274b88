/*
 * Groups the stored match rule items into ranked rules and caches the result in static state.
 * getMatchRule rebuilds only while the dirty flag is set, fetching the items through the
 * "IWMatchRuleItemMgmt" service; reloadRules just sets the flag again, so the next read rebuilds.
 */
package com.ge.med.catcorb.iwmatch;

import com.ge.med.ServException;
import com.ge.med.dragon.rispacs.service.ServiceFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// FIXME This class is not thread safe.
public final class IWMatchRuleBuilder {
	private static List<List<IWMatchRuleItem>> matchRules = new ArrayList<List<IWMatchRuleItem>>();
	private static boolean isDirty = true;

	private IWMatchRuleBuilder() {
	}

	public static List<List<IWMatchRuleItem>> getMatchRule()
			throws ServException {
		if (isDirty) {
			buildMatchRule();
		}
		return matchRules;
	}

	private static void buildMatchRule() throws ServException {
		IWMatchRuleItemMgmtOperations mgmtOperations = (IWMatchRuleItemMgmtOperations) ServiceFactory
				.getService("IWMatchRuleItemMgmt");

		IWMatchRuleItem[] matchRuleItems = mgmtOperations.getRuleItems();

		List<List<IWMatchRuleItem>> matchRuleList = new ArrayList<List<IWMatchRuleItem>>();

		if (matchRuleItems.length > 0) {
			int rank = matchRuleItems[0].rank;
			int startIndex = 0;
			int endIndex = 0;
			// Splits the array into runs of equal rank. For ranks 1,1,2, the run [0,2) is added
			// when index 2 differs, and the trailing run [2,3) is added after the loop, giving two
			// rules.
			for (int i = 0; i < matchRuleItems.length; i++) {
				if (rank == matchRuleItems[i].rank) {
					endIndex = i;
				} else {
					rank = matchRuleItems[i].rank;
					matchRuleList
							.add(buildRule(matchRuleItems, startIndex, i));
					startIndex = endIndex = i;
				}
			}
			matchRuleList
					.add(buildRule(matchRuleItems, startIndex, endIndex + 1));
		}

		// The list is replaced and marked clean only after a full build, so a failed fetch keeps
		// the old list and leaves the flag set for a retry.
		matchRules = matchRuleList;
		isDirty = false;
	}

	public static void reloadRules() {
		isDirty = true;
	}

	private static List<IWMatchRuleItem> buildRule(IWMatchRuleItem[] matchRuleItems, int startIndex, int endIndex) {
		List<IWMatchRuleItem> rule = new ArrayList<IWMatchRuleItem>();
		// The end index is exclusive, and the slice is copied into a new list so each rule does
		// not stay a view over the fetched array.
		rule.addAll(Arrays.asList(matchRuleItems).subList(startIndex, endIndex));
		return rule;
	}
}
