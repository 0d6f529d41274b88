/*
 * Holds the exam identifiers and exam status that ENMParser copies, trimmed, from the attributes
 * of an ENM event; the acquisition-change, status-change and merge event types extend it to add
 * their own fields. Every field is a plain string with a getter and setter. A field the event does
 * not carry stays null, while an attribute that is absent from the XML arrives as an empty string,
 * since DOM getAttribute returns "" for a missing attribute.
 */
package com.ge.med.rispacs.pacsadapter.enm;

/**
 * This class represent ENM exam infomation.
 */
public class ENMExam extends ENM {
    /**
     * ENMParser never sets either of these two fields, so they stay null unless some other caller
     * sets them.
     */
    private String oldStudyUid;
    private String oldaccessionNum;

    private String examUid;
    private String studyUid;
    private String accessionNum;
    private String studyDate;
    /**
     * Holds a code string such as "40", which the parser forces for SA events; for AC and EC
     * events it is copied from the es attribute.
     */
    private String examStatus;

    public String getExamStatus() {
        return examStatus;
    }

    public void setExamStatus(String examStatus) {
        this.examStatus = examStatus;
    }

    public String getStudyDate() {
        return studyDate;
    }

    public void setStudyDate(String studyDate) {
        this.studyDate = studyDate;
    }

    public String getAccessionNum() {
        return accessionNum;
    }

    public void setAccessionNum(String accessionNum) {
        this.accessionNum = accessionNum;
    }

    public String getExamUid() {
        return examUid;
    }

    public void setExamUid(String examUid) {
        this.examUid = examUid;
    }

    public String getStudyUid() {
        return studyUid;
    }

    public void setStudyUid(String studyUid) {
        this.studyUid = studyUid;
    }


    public String getOldaccessionNum() {
        return oldaccessionNum;
    }

    public void setOldaccessionNum(String oldaccessionNum) {
        this.oldaccessionNum = oldaccessionNum;
    }

    public String getOldStudyUid() {
        return oldStudyUid;
    }

    public void setOldStudyUid(String oldStudyUid) {
        this.oldStudyUid = oldStudyUid;
    }
}
