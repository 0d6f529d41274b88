package com.ge.med.dragon.rispacs.mobile;

import java.util.Hashtable;

public final class ConfigFileConstant {

    //***********************************************************************
    // Public Static Fields
    //***********************************************************************
    public static final String REGISTER_QUERY = "REGISTER_QUERY";

    //***********************************************************************
    // Private Static Fields
    //***********************************************************************

    private static final Hashtable<String, String> map = new Hashtable();

    static {
        // Only REGISTER_QUERY has a file name. Any other constant gives null.
        map.put(REGISTER_QUERY, "mobile/RegisterQueryCondition.xml");
    }

    private ConfigFileConstant() {
    }

    /**
     * Return the File name of a constant.
     *
     * @param constant The name of the constant.
     * @return String The String of the returned constant.
     */
    public static String getFileNameByConstant(final String constant) {

        // Hashtable rejects null keys, so a null constant throws NullPointerException instead of
        // returning null.
        return map.get(constant);
    }
}
