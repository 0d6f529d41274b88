package com.ge.med.dragon.text;

import com.ge.med.dragon.date.Age;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Formats an Age as text and reads ages back. Subclasses fix the written form; all of them read
 * the same forms: numbers each followed by a unit, Y (years), M (months), W (weeks, counted as 7
 * days) or D (days), in either case and in any order, also the Chinese units 岁/年, 月/个月,
 * 周/星期 and 天/日. So "30Y", "030Y06M15D", "1y2m", "30岁" and "5个月" are all read, and a bare
 * number such as "30" is taken as years.
 */
public abstract class AgeFormat {
	private static final Logger LOGGER = Logger.getLogger(AgeFormat.class);

	/**
	 * Only upper-case units match, so parse upper-cases the text first.
	 */
	private static final Pattern PART = Pattern.compile("(\\d+)\\s*([YMWD])");

	/** The text of the age; a null age gives "". */
	public abstract String format(Age age);

	/**
	 * The age written in text, or null when the text is null, blank or holds no age (such text
	 * is logged).
	 */
	public Age parse(String text) {
		if (text == null || text.trim().length() == 0) {
			return null;
		}
		// "个月" and "星期" must be replaced before "月", or "5个月" would become "5个M", which PART does
		// not match.
		String value = text.trim().toUpperCase().replace("个月", "M").replace("星期", "W").replace('岁', 'Y')
				.replace('年', 'Y').replace('月', 'M').replace('周', 'W').replace('天', 'D').replace('日', 'D');
		// A bare number above Integer.MAX_VALUE throws NumberFormatException.
		if (value.matches("\\d+")) {
			return new Age(Integer.parseInt(value), 0, 0);
		}
		Matcher matcher = PART.matcher(value);
		Age age = new Age();
		boolean found = false;
		// find skips text between parts; a repeated Y or M keeps the last value, while W and D add
		// up: "1W2D" gives 9 days.
		while (matcher.find()) {
			found = true;
			int number = Integer.parseInt(matcher.group(1));
			switch (matcher.group(2).charAt(0)) {
			case 'Y':
				age.setAgeYear(number);
				break;
			case 'M':
				age.setAgeMonth(number);
				break;
			case 'W':
				age.setAgeDay(age.getAgeDay() + number * 7);
				break;
			default:
				age.setAgeDay(age.getAgeDay() + number);
			}
		}
		if (!found) {
			LOGGER.warn("Not an age: " + text);
			return null;
		}
		return age;
	}
}
