/*
 * Holds a study instance UID and a list of station names that is created empty on first access;
 * getStationNameList always returns that same stored list, so adding through addStationName or
 * through the returned list changes the same data.
 */
package com.ge.med.rispacs.pacsadapter.cat;

import java.util.ArrayList;
import java.util.List;

public class StudyInfo
{
    private String studyInstanceUID;
    private List<String> stationNameList;

    public String getStudyInstanceUID()
    {
        return studyInstanceUID;
    }

    public void setStudyInstanceUID(String studyInstanceUID)
    {
        this.studyInstanceUID = studyInstanceUID;
    }

    public List<String> getStationNameList()
    {
        if (stationNameList == null)
        {
            stationNameList = new ArrayList<String>();
        }
        return stationNameList;
    }

    public void addStationName(String stationName)
    {
        getStationNameList().add(stationName);
    }
}
