package com.ge.med.rispacs.pacsadapter.enm;

import java.io.PrintStream;

/**
 * ENM Exam status change. Getting exam status from this type of messages.<br>
 * <br>
 * <b>Example:</b>
 *
 * <pre>
 * &lt;Event
 * 	rpi=&quot;TestPatient^Anonymous^^^^^^Unknown&quot;
 * 	pn=&quot;Blood Pressure ^Anal 2^CPT/SNOMED:/HIP/KIDNEY/ABDOMEN/BLADDER/PELVIS/ANAL&quot;
 * 	pc=&quot;PN8A1EGA&quot;
 * 	pd=&quot;HL7-Anal 2&quot;
 * 	type=&quot;EC&quot;
 * 	suid=&quot;1.2.3.4.5.6.7.8912&quot;
 * 	euid=&quot;1.12345654321&quot;
 * 	an=&quot;19800505-123&quot;
 * 	es=&quot;40&quot;
 * 	sd=&quot;19800505&quot;
 * 	&gt;
 * 	&lt;action an=&quot;19800505-123&quot; euid=&quot;1.12345654321&quot;  /&gt;
 * &lt;/Event&gt;
 * </pre>
 */
public class ENMExamStatusChange extends ENMExam {
    /**
     * Of these fields, ENMParser fills only procedureDesc, from pd. The procedure code and the
     * modality, physician and department fields are left null there.
     */
    private String procedureCode;
    private String procedureDesc;

    String modalityType;
    String bodyPart;
    String examPriority;
    String req_physicianId;
    String req_physicianName;
    String app_physicianId;
    String app_physicianName;
    String deptId;

    public String getProcedureDesc() {
        return procedureDesc;
    }

    public void setProcedureDesc(String procedureDesc) {
        this.procedureDesc = procedureDesc;
    }

    public String getProcedureCode() {
        return procedureCode;
    }

    public void setProcedureCode(String procedureCode) {
        this.procedureCode = procedureCode;
    }

    /**
     * Prints the base exam fields plus the procedure description. The procedure code is not
     * printed.
     */
    @Override
    public void print(PrintStream out) {
        out.println("ExamStatusChange type: ");
        out.println("  Study UID -> " + getStudyUid());
        out.println("  Accession Number -> " + getAccessionNum());
        out.println("  Exam Status -> " + getExamStatus());
        out.println("  Procedure Desc -> " + procedureDesc);
        out.println("  Sduty Date -> " + getStudyDate());
    }
}
