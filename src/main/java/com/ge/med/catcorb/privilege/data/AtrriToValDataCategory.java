/*
 * Maps four fixed data-category field names to their lowercase column names, and returns an empty
 * string for any other name.
 */
package com.ge.med.catcorb.privilege.data;

import com.ge.med.catcorb.AttributesToValuesInterface;

public class AtrriToValDataCategory implements AttributesToValuesInterface {

    @Override
    public String getFieldInfo(String fName) {
        String columnName;
        // Calling equals on the constant means a null fName does not throw, so null also ends in
        // the empty result.
        if ("categoryName".equals(fName)) {
            columnName = "categoryname";
        } else if ("dbFieldName".equals(fName))
            columnName = "dbfieldname";
        else if ("w1dataCategoryID".equals(fName))
            columnName = "datacategoryid";
        else if ("w2dataName".equals(fName))
            columnName = "dataname";
        else
            columnName = "";
        return columnName;
    }

}
