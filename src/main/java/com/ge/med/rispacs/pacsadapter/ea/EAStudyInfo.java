/*
 * Holds the attributes of one matched study as text. A caller fills it through the setters and
 * reads them back through the getters, with no checks, so any field can stay null. toString puts
 * every field on one line for logging.
 */
package com.ge.med.rispacs.pacsadapter.ea;

/**
 * One study found on the EA archive by a study-level C-FIND (see EAFindSCU): the return keys
 * the archive filled in, with date as yyyy-MM-dd and time as HH:mm:ss.
 */
public class EAStudyInfo {

    /**
     * No field is trimmed or validated; each holds exactly what the caller last set, including
     * null.
     */
    private String accessionNumber;
    private String studyDate;
    private String studyTime;
    private String studyInstanceUID;
    private String stationName;
    private String patientID;

    public String getAccessionNumber() {
        return accessionNumber;
    }

    public void setAccessionNumber(String accessionNumber) {
        this.accessionNumber = accessionNumber;
    }

    public String getStudyDate() {
        return studyDate;
    }

    public void setStudyDate(String studyDate) {
        this.studyDate = studyDate;
    }

    public String getStudyTime() {
        return studyTime;
    }

    public void setStudyTime(String studyTime) {
        this.studyTime = studyTime;
    }

    public String getStudyInstanceUID() {
        return studyInstanceUID;
    }

    public void setStudyInstanceUID(String studyInstanceUID) {
        this.studyInstanceUID = studyInstanceUID;
    }

    public String getStationName() {
        return stationName;
    }

    public void setStationName(String stationName) {
        this.stationName = stationName;
    }

    public String getPatientID() {
        return patientID;
    }

    public void setPatientID(String patientID) {
        this.patientID = patientID;
    }

    @Override
    public String toString() {
        // Fields that were never set print as the word null, e.g. EAStudyInfo[null, null, null
        // null, null, null]; date and time share one slot, separated by a space.
        return "EAStudyInfo[" + accessionNumber + ", " + studyInstanceUID + ", " + studyDate + " " + studyTime
                + ", " + stationName + ", " + patientID + "]";
    }
}
