package com.ge.med.dragon.rispacs.report.myworklist.configuration.exception;

/**
 * Specialised configuration error whose message always quotes the missing rule name.
 */
public class RuleNotFoundException extends MyWorkListConfigException{
    private static final long serialVersionUID = -1001266623229818901L;

    /**
     * Constructs a <code>RuleNotFoundException</code> with the rule name.
     *
     * @param ruleName - The name of the rule.
     */
    public RuleNotFoundException(String ruleName)
    {
        // A null name yields the text "Rule 'null' was not found." rather than failing.
        super("Rule '" + ruleName + "' was not found.");
    }
}
