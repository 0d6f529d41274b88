package com.ge.med.dragon.rispacs.searchrule.formatter;

/**
 * Turns the value written in a rule condition into the value compared, for example a date pattern
 * relative to today into a date. Implementations are named by value_formatter.impl_class_name and
 * need a public no-argument constructor.
 */
public interface IValueFormatter {

	/**
	 * value is the condition value, or "" when missing. The result replaces it in the comparison.
	 */
	String format(String value, ValueFormatterItem formatterItem);
}
