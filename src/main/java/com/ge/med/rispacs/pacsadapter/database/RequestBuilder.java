package com.ge.med.rispacs.pacsadapter.database;

/**
 * Plain string helper with no state.
 */
public class RequestBuilder {
    
    /**
     * Replaces every occurrence of token with sub. Each pass searches from just after the inserted
     * sub, so inserted text is never matched again; an empty token leaves the string unchanged.
     */
    public static String substituteToken(final String origString, final String token, final String sub) {
        String startOfString = "";
        String newString = "";
        
        int index = token.length() == 0 ? -1 : origString.indexOf(token);
        if (index < 0)
            return origString;
        newString = origString;
        while (index >= 0) {
            startOfString = newString.substring(0, index);
            final String restOfString = newString.substring(index + token.length(), newString.length());
            newString = startOfString + sub + restOfString;
            index = newString.indexOf(token, index + sub.length());
        }
        return newString;
    }
}
