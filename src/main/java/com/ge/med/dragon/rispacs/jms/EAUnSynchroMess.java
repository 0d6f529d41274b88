package com.ge.med.dragon.rispacs.jms;

import com.ge.med.dragon.rispacs.common.exception.CEException;
import com.ge.med.dragon.rispacs.jms.connector.JMSHelper;
import com.ge.med.dragon.rispacs.model.RAStudyItem;
import com.ge.med.dragon.rispacs.model.StudyControlClient;
import com.ge.med.dragon.rispacs.service.ServiceFactory;

import java.text.MessageFormat;
import java.util.Arrays;

import org.apache.log4j.Logger;

/**
 * Sends the PACS exam view message of an EA study. The study is named by its study instance UID
 * (value "DCM0020000D"), the other values by the registered EA tags ("DCM" and the DICOM tag).
 * Like the IW messages, they go out on the PACS acquisition change topic.
 */
public final class EAUnSynchroMess {

	private static final Logger logger = Logger.getLogger(EAUnSynchroMess.class);

	private static final String TOPIC = "cpacsacqchange";

	static final String STUDY_INSTANCE_UID_TAG = "DCM0020000D";

	private EAUnSynchroMess() { }

	/**
	 * Builds the message of the study and sends it. For an update the values of the EA tags are
	 * read from the archive.
	 * @param studyInstanceUID
	 * @param actionCode
	 */
	public static void send(final String studyInstanceUID, final ActionCode.Enum actionCode) {
		// With no tags and no values, an update reads both the tags and their values itself.
		sendMessage(studyInstanceUID, actionCode, new EAJMSMessageBuilder(null, null));
	}

	/**
	 * Sends an update message with values the caller already holds; values pair with tags by
	 * index.
	 * @param studyInstanceUID
	 * @param tags EA tags
	 * @param values their values
	 */
	public static void sendUpdateMessage(final String studyInstanceUID, final String[] tags, final String[] values) {
		// When tags is null the registered EA tags are used, and the given values are paired with
		// them by index.
		sendMessage(studyInstanceUID, ActionCode.UPDATE, new EAJMSMessageBuilder(tags, values));
	}

	private static void sendMessage(final String studyInstanceUID, final ActionCode.Enum actionCode,
			final EAJMSMessageBuilder builder) {
		String message;
		try {
			message = builder.buildMsgByUID(studyInstanceUID, actionCode);
			logger.debug("EA jms message:" + message);
		} catch (CEException ex) {
			logger.error(ex.getMessage(), ex);
			// A message that cannot be built is only logged, and nothing is sent.
			return;
		}
		// A send failure is handled in JMSHelper, which logs it and does not throw.
		JMSHelper.sendMessage(TOPIC, message);
	}

	/**
	 * The body of one EA study message: the study instance UID first, then the EA tag values,
	 * either given or read from the archive.
	 */
	static final class EAJMSMessageBuilder extends PACSJMSMessageBuilder {
		private final String[] tags;
		private final String[] values;

		EAJMSMessageBuilder(final String[] tags, final String[] values) {
			this.tags = tags;
			this.values = values;
		}

		@Override
		protected void buildMsgBody(final String studyInstanceUID, final ActionCode.Enum actionCode,
				final PatientExamViewDocument.PatientExamView patientExamView) throws CEException {
			// A delete carries only the study instance UID.
			if (actionCode.equals(ActionCode.DELETE)) {
				addStudyInstanceUID(patientExamView, studyInstanceUID);
			} else if (actionCode.equals(ActionCode.UPDATE)) {
				String[] eaTags = tags;
				if (eaTags == null) {
					TagRegistrarOperations tagReg = (TagRegistrarOperations) ServiceFactory
							.getService("TagRegistrar");
					eaTags = tagReg.getTags("EATag");
				}
				// An empty given tag array fails here too, and the send is dropped.
				if (eaTags == null || eaTags.length <= 0) {
					throw new CEException("Get Null tags from TagRegistrar.");
				}
				String[] eaValues = values;
				// Only when the caller gave no values is the archive asked, once, for all tags of
				// this study.
				if (eaValues == null) {
					eaValues = new StudyControlClient().GetStudyInfo(RAStudyItem.getAeTitle(studyInstanceUID),
							studyInstanceUID, eaTags);
				}
				if (eaValues == null || eaValues.length == 0) {
					throw new CEException(MessageFormat.format("Cannot Query StudyInformation for study:{0}",
							studyInstanceUID));
				}
				// The UID is added first only when the tags do not already hold it, so it never
				// appears twice.
				if (!Arrays.asList(eaTags).contains(STUDY_INSTANCE_UID_TAG)) {
					addStudyInstanceUID(patientExamView, studyInstanceUID);
				}
				this.buildMsgValues(patientExamView, eaTags, eaValues);
			} else {
				// Any action other than update or delete fails, so no message is sent.
				throw new CEException(MessageFormat.format("ActionCode is not defined, code === {0}", actionCode));
			}
		}

		private static void addStudyInstanceUID(final PatientExamViewDocument.PatientExamView patientExamView,
				final String studyInstanceUID) {
			ValueDocument.Value xmlValue = patientExamView.addNewValue();
			xmlValue.setName(STUDY_INSTANCE_UID_TAG);
			xmlValue.setValue(studyInstanceUID);
		}
	}
}
