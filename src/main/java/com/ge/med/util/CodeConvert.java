package com.ge.med.util;

import org.apache.log4j.Logger;

/**
 * Each method decodes the text's bytes in its target charset with that same charset, whatever the
 * platform's charset.
 */
public class CodeConvert {
    private static final Logger  LOGGER = Logger.getLogger(CodeConvert.class);

    /**
    * 由gbk转换为unicode--UTF-8
    * @param old
    * @return
    */
    public static String toUTF(String old) {
        // On failure "" is returned, not the input; a null input also ends up as "".
        String newStr = "";
        try {
            newStr = new String(old.getBytes("UTF-8"), "UTF-8");
        } catch (Exception e) {
            LOGGER.error(e.getMessage(),e);
        }
        return newStr;
    }

    /**
     * 由UTF按转换为gbk
     * @param old
     * @return
     */
    public static String toGBK(String old) {
        String newStr = "";
        try {
            newStr = new String(old.getBytes("gbk"), "gbk");
        } catch (Exception e) {
            LOGGER.error(e.getMessage(),e);
        }
        return newStr;
    }

}
