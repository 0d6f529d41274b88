package com.ge.med.dragon.rispacs.ps;

import com.ge.med.dragon.rispacs.utils.L10NBean;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Adds image paths to an ISDL string and removes or extracts them, using the ";path|" form that
 * replaceIsdl builds.
 */
public class IsdlHelper {

    private static final Logger logger = Logger.getLogger(IsdlHelper.class);

    /**
     * Insert the image paths after the matching study UIDs in the isdl.
     * 
     * @param imagesPath imagesPath
     * @param isdl isdl
     * @return replaced ISDL
     */
    public static String replaceIsdl(String[][] imagesPath, String isdl) {
        // Rows whose length is not 2 are skipped, and a null imagesPath or null row throws
        // NullPointerException.
        String replacedIsdl = isdl;
        
        for (String[] anImagesPath : imagesPath) {
            if (anImagesPath.length == 2) {
                String studyUID = anImagesPath[0];
                logger.debug("studyUID:" + studyUID);
                String imagePath = anImagesPath[1];
                logger.debug("imagePath:" + imagePath);

                // Rows with an empty study UID are skipped.
                if (studyUID.length() == 0 || imagesPath.length == 0) {
                    continue;
                }
                // A path is added as ";" + path straight after "+studyUID"; with UID 1.2 and path
                // /a, "+1.2|" becomes "+1.2;/a|".
                imagePath = ";" + imagePath;

                // The escaped path is used as a replaceAll replacement string, where "$" and "\"
                // are read specially.
                imagePath = L10NBean.escapeString(imagePath);
                // The UID is quoted in the pattern and must not be followed by a further UID
                // character.
                String regex = "\\+" + Pattern.quote(studyUID) + "(?![0-9.])";
                String replacement = "$0" + imagePath;
                replacedIsdl = replacedIsdl.replaceAll(regex, replacement);
            }
        }
        // Applied once to the whole result, after all replacements.
        replacedIsdl = L10NBean.escapeForSql(replacedIsdl);

        logger.debug("replaced isdl:" + replacedIsdl);
        return replacedIsdl;
    }

    /**
     * Restore the isdl by removing the image paths it includes.
     * 
     * @param isdl isdl
     * @return original ISDL
     */
    public static String restoreIsdl(String isdl) {
        // Null or empty input gives "", not null.
        if (isdl == null || isdl.length() == 0) {
            return "";
        }
        // Matches ";" up to a closing "|", with at least two characters before the "|"; the match
        // is replaced by "|" alone.
        String patternStr = ";[^\\+]*[^,].\\|";
        isdl = isdl.replaceAll(patternStr, "|");

        logger.debug("restored isdl:" + isdl);
        return isdl;

    }

    /**
     * Get image path from isdl.
     * 
     * @param isdl isdl
     * @return image path
     */
    public static String[] getPathFromIsdl(String isdl) {
        // Takes the same matches as restoreIsdl and drops the leading ";" and the trailing "|";
        // ";/a/b|" gives "/a/b".
        List<String> paths = new ArrayList<String>();
        String patternStr = ";[^\\+]*[^,].\\|";
        Pattern pattern = Pattern.compile(patternStr);
        Matcher matcher = pattern.matcher(isdl);

        boolean matchFound = matcher.find();
        while (matchFound) {
            String groupStr = matcher.group(0);
            paths.add(groupStr.substring(1, groupStr.length() - 1));

            // Stops once the match ends at or past the end of the string, so find is never called
            // past the input.
            if (matcher.end() + 1 > isdl.length()) {
                break;
            }
            matchFound = matcher.find(matcher.end());
        }
        return paths.toArray(new String[paths.size()]);
    }

}
