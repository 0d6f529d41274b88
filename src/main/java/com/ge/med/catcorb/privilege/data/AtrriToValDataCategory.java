package com.ge.med.catcorb.privilege.data;

import com.ge.med.catcorb.AttributesToValuesInterface;

public class AtrriToValDataCategory implements AttributesToValuesInterface {

    @Override
    public String getFieldInfo(String fName) {
        String fTem;
        if ("categoryName".equals(fName)) {
            fTem = "categoryname";
        } else if ("dbFieldName".equals(fName))
            fTem = "dbfieldname";
        else if ("w1dataCategoryID".equals(fName))
            fTem = "datacategoryid";
        else if ("w2dataName".equals(fName))
            fTem = "dataname";
        else
            fTem = "";
        return fTem;
    }

}
