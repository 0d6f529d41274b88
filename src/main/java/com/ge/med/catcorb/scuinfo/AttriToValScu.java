/*
 * Translates the field names of the station value object into the database column names that
 * ScuProcess builds SQL from, and that ImpScuInfoMgmt passes along when reading rows back. A name
 * with no mapping gives null.
 */
package com.ge.med.catcorb.scuinfo;

import com.ge.med.catcorb.AttributesToValuesInterface;

public class AttriToValScu implements AttributesToValuesInterface {

    public AttriToValScu() {
    }

    @Override
	public String getFieldInfo(String attribute) {
        // Matching is exact and case-sensitive, so "StationId" returns null.
        if ("stationId".equals(attribute))
            return "StationID";
        else if ("w_11modalityId".equals(attribute))
            return "ModalityID";
        else if ("w_12modalityName".equals(attribute))
            return "ModalityName";
        else if ("stationName".equals(attribute))
            return "StationName";
        else if ("stationAETitle".equals(attribute))
            return "StationAETitle";
        else if ("stationType".equals(attribute))
            return "StationType";
        else if ("w_21scpId".equals(attribute))
            return "scpid";
        else if ("w_22scpAETitle".equals(attribute))
            return "aetitle";
        else
            return null;
    }
}
