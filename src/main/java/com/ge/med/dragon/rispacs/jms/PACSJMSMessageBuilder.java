package com.ge.med.dragon.rispacs.jms;

import com.ge.med.dragon.rispacs.common.exception.CEException;

/**
 * Builds the PACS exam view message (a PatientExamView document) that tells the PACS side to
 * update or delete one exam or study. The subclasses fill in the body for their PACS.
 */
public abstract class PACSJMSMessageBuilder {

	/**
	 * Builds the message for the exam or study with the given UID.
	 * 
	 * @param uid the exam UID, PACS study ID or study instance UID, as the subclass expects
	 * @param actionCode update or delete
	 * @return the message as XML text
	 * @throws CEException if the body cannot be built
	 */
	public String buildMsgByUID(final String uid, final ActionCode.Enum actionCode) throws CEException {
		PatientExamViewDocument messageDoc = PatientExamViewDocument.Factory.newInstance();
		PatientExamViewDocument.PatientExamView patientExamView = messageDoc.addNewPatientExamView();
		patientExamView.setActionCode(actionCode);
		// The action code is set before the subclass fills the body, so the body can depend on it.
		buildMsgBody(uid, actionCode, patientExamView);
		return XMLOptionsHelper.getNoPrefixXMLText(messageDoc);
	}

	protected abstract void buildMsgBody(final String uid, final ActionCode.Enum actionCode,
			final PatientExamViewDocument.PatientExamView patientExamView) throws CEException;

	/**
	 * Adds one Value per tag, paired with values by index. A tag without a value (values shorter
	 * than tags) is sent with an empty value.
	 */
	protected void buildMsgValues(final PatientExamViewDocument.PatientExamView patientExamView,
			final String[] tags, final String[] values) {
		for (int i = 0; i < tags.length; i++) {
			ValueDocument.Value xmlValue = patientExamView.addNewValue();
			xmlValue.setName(tags[i]);
			// Pairs by index. Tags A, B, C with values ["x"] give A=x, B="", C="".
			String value = (values != null && i < values.length) ? values[i] : null;
			xmlValue.setValue(value == null ? "" : value);
		}
	}
}
