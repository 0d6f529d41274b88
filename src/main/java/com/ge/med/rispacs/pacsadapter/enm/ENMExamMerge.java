package com.ge.med.rispacs.pacsadapter.enm;

import java.io.PrintStream;

/**
 * ENM study merge event. To resolve duplicate accession number, the study had
 * to be merge read by the radiologists. EM message can be got after study is
 * merge read.<br><br>
 * <b>Example:</b>
 * <pre>
 * &lt;Event
 * 	type=&quot;EM&quot;
 * 	suid=&quot;1.242&quot;
 * 	an=&quot;1234-1234-1234454&quot;
 * 	edt=&quot;20110603T093240&quot;
 *  /&gt;
 * </pre>
 */
public class ENMExamMerge extends ENMExam {
    /**
     * Prints the edt value under a date-time label, plus the accession number. The study UID the
     * parser also sets is not printed.
     */
    @Override
    public void print(PrintStream out) {
        out.println("ExamStatusChange type: ");
        out.println("  Study DateTime -> " + getEventDateTime());
        out.println("  Accession Number -> " + getAccessionNum());
    }

}
