package com.ge.med.dragon.rispacs.searcher;

import com.ge.med.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Narrows a search to what a user's data permissions allow.
 */
public final class SearchXMLHelper {

	private static final String EMPTY_VALUE = "SEARCH_EMPTY_VALUE";
	private static final String NOT_EMPTY_VALUE = "SEARCH_NOTEMPTY_VALUE";

	private SearchXMLHelper() {
	}

	/**
	 * Each permission pair (tag, allowed values joined by ";") restricts the search. When the search
	 * already asks for plain values of that tag outside any group, those values are cut down to the
	 * allowed ones; otherwise, or when none of them is allowed, the permission is added as one more
	 * ANDed column, so a forbidden value can never widen the result. No pairs means no restriction.
	 */
	public static SearchXML filter(SearchXML searchXML, Pair[] permissionConditions) {
		if (permissionConditions == null || permissionConditions.length == 0) {
			// Only here is the same object returned. Otherwise a new SearchXML is built and the
			// input is left unchanged.
			return searchXML;
		}
		List<SearchItem> columns = new ArrayList<SearchItem>(searchXML.getSearchItems());
		// Group members are skipped because narrowing a member of an OR group would not narrow the
		// search. Such tags get an ANDed column instead.
		Set<Integer> grouped = getGroupedPositions(columns);
		List<SearchItem> added = new ArrayList<SearchItem>();
		for (Pair permission : permissionConditions) {
			if (permission == null || StringUtils.isBlank(permission.key) || permission.value == null) {
				continue;
			}
			Set<String> allowed = new LinkedHashSet<String>(splitValues(permission.value));
			boolean restricted = false;
			for (int i = 0; i < columns.size(); i++) {
				SearchItem column = columns.get(i);
				if (grouped.contains(i) || !permission.key.equalsIgnoreCase(column.getTag()) || !isPlainValue(column.getValue())) {
					continue;
				}
				List<String> kept = new ArrayList<String>(splitValues(column.getValue()));
				// For example, search "A;B;D" with permission "A;B;C" gives "A;B". Search order
				// and repeats are kept.
				kept.retainAll(allowed);
				// With no allowed value left, the column stays as it was. Unless another column of
				// the tag was narrowed, the permission is then added as its own ANDed column.
				if (!kept.isEmpty()) {
					columns.set(i, new SearchItem(column.getTag(), StringUtils.join(kept, ";"), column.getDescription()));
					restricted = true;
				}
			}
			if (!restricted) {
				added.add(new SearchItem(permission.key, permission.value, permission.key));
			}
		}
		// positions of existing columns must not move, so group references stay valid
		SearchXML result = new SearchXML();
		result.addSearchItem(columns);
		result.addSearchItem(added);
		return result;
	}

	private static Set<Integer> getGroupedPositions(List<SearchItem> columns) {
		Set<Integer> positions = new HashSet<Integer>();
		for (SearchItem column : columns) {
			if (SearchXML.isGroupName(column.getTag())) {
				for (String position : splitValues(column.getValue())) {
					if (StringUtils.isNumeric(position)) {
						positions.add(Integer.valueOf(position));
					}
				}
			}
		}
		return positions;
	}

	private static boolean isPlainValue(String value) {
		// Wildcards and the empty markers cannot be cut down to a value list, so such columns are
		// left alone.
		return StringUtils.isNotBlank(value) && value.indexOf('*') < 0 && !EMPTY_VALUE.equalsIgnoreCase(value)
				&& !NOT_EMPTY_VALUE.equalsIgnoreCase(value);
	}

	private static List<String> splitValues(String value) {
		List<String> values = new ArrayList<String>();
		for (String one : Arrays.asList(StringUtils.split(value, ';'))) {
			if (one.length() > 0) {
				values.add(one);
			}
		}
		return values;
	}
}
