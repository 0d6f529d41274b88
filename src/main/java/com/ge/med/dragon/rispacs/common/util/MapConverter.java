package com.ge.med.dragon.rispacs.common.util;

import com.ge.med.Pair;

import java.util.HashMap;
import java.util.Map;

/**
 * Turns the key/value pairs that services exchange into a map and back.
 */
public final class MapConverter {

	private MapConverter() {
	}

	/**
	 * A null array gives an empty map; for a repeated key the last pair wins, and a null value is
	 * kept as "".
	 */
	public static Map<String, String> tranduceToMap(Pair[] pairs) {
		Map<String, String> map = new HashMap<String, String>();
		if (pairs != null) {
			for (Pair pair : pairs) {
				// Null pairs and pairs without a key are skipped rather than stored under a null
				// key.
				if (pair != null && pair.key != null) {
					map.put(pair.key, pair.value == null ? "" : pair.value);
				}
			}
		}
		return map;
	}
}
