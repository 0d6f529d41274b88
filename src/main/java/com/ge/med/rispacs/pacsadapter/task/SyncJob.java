/*
 * Writes one study date and time onto every exam linked to an accession number. The combined value
 * is split into date and time once, in the constructor, and doJob applies both to each linked
 * exam.
 */
package com.ge.med.rispacs.pacsadapter.task;

import com.ge.med.dragon.rispacs.model.RISStudyItem;
import com.ge.med.dragon.rispacs.model.SItemDescription;
import com.ge.med.dragon.rispacs.utils.DateUtil;
import com.ge.med.rispacs.ImplExamProcess;

import org.apache.log4j.Logger;

/**
 * @description sync the item.
 * 
 */
public class SyncJob implements IJob {
	private static final Logger LOGGER = Logger.getLogger(SyncJob.class);
	private String accessionNumber;

	private String studyDate;

	private String studyTime;

	/**
	 * Constructor.
	 * 
	 * @param studyDttm
	 * @param accessionNumber
	 */
	public SyncJob(String studyDttm, String accessionNumber) {

		// Both parts are derived here from the same input, so every later doJob call reuses these
		// fixed values.
		this.studyDate = DateUtil.convertDateValue(studyDttm);
		this.studyTime = DateUtil.convertTimeValue(studyDttm);

		this.accessionNumber = accessionNumber;
	}

	@Override
	public void doJob() {
		LOGGER.debug("Starting update study date and time.");
		// study date and study time tags
		String[] tags = new String[] { "e:0008,0020",
				"e:0008,0030" };
		// Values are matched to tags by position: index 0 goes with the date tag, index 1 with the
		// time tag.
		String[] values = new String[] { this.studyDate, this.studyTime };

		ImplExamProcess examProcess = new ImplExamProcess();
		String[] linkedExams = examProcess.getLinkedExams(accessionNumber);

		for (String linkedExam : linkedExams) {
			SItemDescription risDesc = new SItemDescription(new String[] { "e:WAIT,0004" },
					"e:WAIT,0004", "e:WAIT,0014");

			// Each exam is updated on its own; a failure is logged and the loop moves on to the
			// next exam.
			try {
				new RISStudyItem(risDesc, new String[] { linkedExam }).update(tags, values);

			} catch (Exception e) {
				LOGGER.error(e.getMessage(), e);

			}

		}

	}

}
