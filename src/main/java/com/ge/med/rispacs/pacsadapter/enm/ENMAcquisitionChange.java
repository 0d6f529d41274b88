package com.ge.med.rispacs.pacsadapter.enm;

import java.io.PrintStream;

/**
 * ENM Exam acquisition change. Getting modality acquisition status and image
 * count from this type of message.<br><br>
 * <b>Example:</b>
 * <pre>
 * &lt;Event
 * 	uid=&quot;#^^&quot;
 * 	rpi=&quot;&quot;
 * 	urpi=&quot;&quot;
 * 	pn=&quot;CT CT Abdomen/Pel9^^//HIP/KIDNEY/ABDOMEN/BLADDER/PELVIS&quot;
 * 	type=&quot;AC&quot;
 * 	suid=&quot;1.1.1.1.11&quot;
 * 	euid=&quot;1.3.1.6.1.3&quot;
 * 	ni=&quot;96&quot;
 * 	an=&quot;19800505-214&quot;
 * 	aqs=&quot;CO&quot;
 * 	sd=&quot;19800505&quot;
 * ...
 * </pre>
 */
public class ENMAcquisitionChange extends ENMExam {
    /**
     * Values are kept as the trimmed attribute strings. The image count is not parsed into a
     * number, so callers must handle an empty string when the ni attribute is absent.
     */
    String acqDateTime;
    String imageCount;
    /**
     * <li>
     * "SC" for scheduling
     * <li>
     * "CO" for complete case
     * <li>
     * "ST" for start
     */
    String acqStatus;

    public String getAcqDateTime() {
        return acqDateTime;
    }

    public void setAcqDateTime(String acqDateTime) {
        this.acqDateTime = acqDateTime;
    }

    public String getAcqStatus() {
        return acqStatus;
    }

    public void setAcqStatus(String acqStatus) {
        this.acqStatus = acqStatus;
    }

    public String getImageCount() {
        return imageCount;
    }

    public void setImageCount(String imageCount) {
        this.imageCount = imageCount;
    }

    /**
     * Prints the inherited exam fields first, then the acquisition fields. A field that was never
     * set prints as "null".
     */
    @Override
    public void print(PrintStream out) {
        out.println("ENMAcquisitionChange type: ");
        out.println("  Study UID -> " + getStudyUid());
        out.println("  Accession Number -> " + getAccessionNum());
        out.println("  Exam Status -> " + getExamStatus());
        out.println("  Sduty Date -> " + getStudyDate());
        out.println("  Acqusition Status -> " + acqStatus);
        out.println("  Acqusition Date -> " + acqDateTime);
        out.println("  ImageCount -> " + imageCount);
    }
}
