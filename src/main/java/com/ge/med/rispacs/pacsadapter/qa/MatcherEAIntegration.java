/*
 * Links a study in EA with RIS exams for matching. autoMatch stores the study, reads its tag
 * values through StudyControlClient, sends the registered EA tag values as an update message and
 * queues a match task with the resolved modality name. Both manual match methods build tag
 * descriptions with setRuleTags, read the study item and the RIS item of each exam, and hand them
 * to eaMatcher.matchAndMerge before auditing the outcome. unMatch passes each exam to eaMatcher.
 * Every caller shares one lazily created instance, so eaMatcher, matchTaskDAO and the cached
 * order-process service are shared by all calls.
 */
package com.ge.med.rispacs.pacsadapter.qa;

import com.ge.med.AuditCommon;
import com.ge.med.dragon.rispacs.audittrail.AuditUtil;
import com.ge.med.dragon.rispacs.audittrail.EventProp;
import com.ge.med.dragon.rispacs.audittrail.EventPropertyConstants;
import com.ge.med.dragon.rispacs.jms.EAUnSynchroMess;
import com.ge.med.dragon.rispacs.jms.TagRegistrarOperations;
import com.ge.med.dragon.rispacs.model.RAStudyItem;
import com.ge.med.dragon.rispacs.model.SItemDescription;
import com.ge.med.dragon.rispacs.model.StudyControlClient;
import com.ge.med.dragon.rispacs.model.StudyItem;
import com.ge.med.dragon.rispacs.qa.match.MatchConfig;
import com.ge.med.dragon.rispacs.qa.match.MatchException;
import com.ge.med.dragon.rispacs.qa.match.MatchItem;
import com.ge.med.dragon.rispacs.qa.match.MatchTaskDAO;
import com.ge.med.dragon.rispacs.qa.match.MergeItem;
import com.ge.med.dragon.rispacs.qa.match.RISSearcher;
import com.ge.med.dragon.rispacs.service.ServiceFactory;
import com.ge.med.rispacs.pacsadapter.exception.PacsException;
import com.ge.med.rispacs.registerserver.OrderProcessOperations;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Callers reach this class only through getInstance, because the constructor is private.
 */
public final class MatcherEAIntegration implements IMatcherIntegration {

	private static final Logger LOGGER = Logger
			.getLogger(MatcherEAIntegration.class);

	/**
	 * Null until the first getInstance call, then the same object for the rest of the process.
	 */
	private static MatcherEAIntegration instance;

	private EAMatcher eaMatcher = new EAMatcher();

	private MatchTaskDAO matchTaskDAO = new MatchTaskDAO();

	/**
	 * Stays null until getOrderProcessOperations first fetches it, which only the order-match
	 * paths do.
	 */
	private OrderProcessOperations orderProcessOperations;

	private MatcherEAIntegration() {

	}

	/**
	 * The lock is on the class, so two threads calling this at the same time still get one shared
	 * instance.
	 */
	public synchronized static MatcherEAIntegration getInstance() {
		if (instance == null) {
			instance = new MatcherEAIntegration();
		}

		return instance;
	}

	/**
	 * Returns -1 for a blank SUID, when the study cannot be stored or when the EA study info
	 * cannot be read, and 0 once the match task is inserted.
	 */
	public short autoMatch(String SUID, String station, String aeTitle)
			throws PacsException {
		LOGGER.debug("EA autoMatch {SUID=" + SUID + ",STATION=" + station+ ", aeTitle = "+aeTitle + "}");

		// isBlank also rejects null and whitespace-only UIDs.
		if (StringUtils.isBlank(SUID)) {
			LOGGER.debug("RISServer received a wrong study: SUID is empty.");
			return -1;
		}

		// The study is stored before EA is queried, so a store failure returns before any update
		// message or match task is produced.
		try {
			EAStudyManagement.getInstance().storeStudy(SUID, aeTitle);
		} catch (Exception e) {
			LOGGER.error("Cannot store the study information into database for SUID:" + SUID);
			return -1;
		}

		TagRegistrarOperations tagReg = (TagRegistrarOperations) ServiceFactory
				.getService("TagRegistrar");
		String[] eaTags = tagReg.getTags("EATag");

		// The HashSet drops duplicates, so DCM00081010 is requested once even if it is already a
		// registered EA tag; for eaTags {A, DCM00081010}, tags has two entries.
		Set<String> queryTags1 = new HashSet<String>(Arrays.asList(eaTags));
		queryTags1.add("DCM00081010");
		String[] tags = queryTags1.toArray(new String[queryTags1.size()]);

		String modalityName = station;

		StudyControlClient scc = new StudyControlClient();
		String[] values = scc.GetStudyInfo(aeTitle, SUID, tags);
		LOGGER.debug("GetStudyInfo result is [" + Arrays.toString(values) + "]");
		if (values == null || values.length == 0) {
			LOGGER.error("Cannot get the study information from EA for SUID:" + SUID);
			return -1;
		}

		// A slot stays null when its eaTag has no matching entry in tags.
		String eaTagValues[] = new String[eaTags.length];
		// tags is built from a HashSet, so its order is not the order of eaTags; values[i] lines
		// up with tags[i], and this inner loop puts each value back in the eaTags position, so
		// eaTagValues[j] belongs to eaTags[j].
		for (int i=0; i<tags.length; i++) {
			// The modality value is picked up even when DCM00081010 is not a registered EA tag,
			// because it was added to tags above.
			if (tags[i].equals("DCM00081010")) {
				modalityName = values[i];
			}
			
			for (int j=0; j<eaTags.length; j++){
				if (eaTags[j].equals(tags[i])){
					eaTagValues[j] = values[i];
					break;
				}
			}
		}

		// set default modality name if EA cannot provide modality name
		if (modalityName == null || "".equals(modalityName)) {
			modalityName = MatchConfig.getDefaultModalityName(SUID);
		}
		// From here on, values is aligned with eaTags rather than with tags, which is the pairing
		// sendUpdateMessage receives.
		values = eaTagValues;

		// No update message is sent when the registry lists no EA tags.
		if (eaTags.length > 0) {
			EAUnSynchroMess.sendUpdateMessage(SUID, eaTags, values);
		}

		// The task stores the EA modality value, or the MatchConfig default when EA returned null
		// or empty.
		matchTaskDAO.insertMatchTask(SUID, modalityName);

		return 0;
	}

	/*
	 * return Exam modality name
	 */
	private String setDefaultEAStudyModalityName(String SUID)
			throws PacsException {
		String modalityName = MatchConfig.getDefaultModalityName(SUID);
		long updateRet = new StudyControlClient().UpdateStudy(RAStudyItem
				.getAeTitle(SUID), SUID, new String[] { "DCM00081010" },
				new String[] { modalityName });
		if (updateRet != 0) {
			LOGGER.error("Set EAStudy default modality name failed!");
			throw new PacsException("Set EAStudy default modality name failed!");
		} else {
			LOGGER.debug("Set EAStudy default modality name successfully! SUID: "
					+ SUID);
			return modalityName;
		}

	}

	/**
	 * With an order match, every exam from getMatchedExamsSameOrderMod is unmatched. The
	 * non-short-circuit &= keeps the loop going after a failure, yet still returns false. An empty
	 * exam array returns true.
	 */
	public boolean unMatch(String SUID, String examID, boolean isOrderMatch,
			String userID) throws PacsException {
		boolean ret = true;

		if (isOrderMatch) {
			String[] exams = getOrderProcessOperations()
					.getMatchedExamsSameOrderMod(examID, SUID);
			for (String exam : exams) {
				ret &= eaMatcher.unMatchExam(SUID, exam, userID);
			}

		} else {

			ret = eaMatcher.unMatchExam(SUID, examID, userID);
		}

		return ret;
	}

	/**
	 * Returns -1 for an empty SUID, -13 when study info is empty or unreadable, -12 when the exam
	 * list lookup fails or an unexpected error occurs, the MatchException code on a match error,
	 * and otherwise the matchAndMerge result.
	 */
	public short manualMatch(String SUID, String station, String examID,
			boolean isOrderMatch, boolean isAutoExamed, String userID,
			AuditCommon auditCom) throws PacsException {

		// isEmpty, unlike isBlank in autoMatch, lets a whitespace-only SUID through.
		if (StringUtils.isEmpty(SUID)) {
			LOGGER.debug(SUID + " Manual match failed!!!"
					+ -1);
			return -1;
		}
		List mergeRules = MatchConfig.getMergeRules(station);
		List raRuleTags = new ArrayList();
		List risRuleTags = new ArrayList();
		// No match rules are passed, so the tag lists hold only the fixed tags, the merge-rule
		// tags and the registered EA tags.
		setRuleTags(null, mergeRules, raRuleTags, risRuleTags);
		// raDisc and risDisc are local to this call, so concurrent manual matches on the shared
		// singleton keep their own descriptions.
		SItemDescription raDisc = new SItemDescription((String[]) raRuleTags
				.toArray(new String[raRuleTags.size()]), "DCM0020000D",
				"DCM0032000A");
		SItemDescription risDisc = new SItemDescription((String[]) risRuleTags
				.toArray(new String[risRuleTags.size()]), "e:WAIT,0004",
				"e:WAIT,0014");

		RAStudyItem item = null;
		try {
			StudyControlClient studyControlClient = new StudyControlClient();
			String[] tags = raDisc.getTagsArray();
			String values[] = studyControlClient.GetStudyInfo(RAStudyItem
					.getAeTitle(SUID), SUID, tags);
			if (values == null || values.length == 0) {
				// An empty reply and an exception give the same code, so the caller cannot tell
				// them apart.
				return -13;
			}
			item = new RAStudyItem(raDisc, values);
		} catch (Exception e) {
			LOGGER.error("get StudyInfo from EAServer Error. "
					+ e.getMessage(), e);
			return -13;
		}
		String[] examIDs;
		try {
			// An order match widens the request to every unmatched exam of the same order and
			// modality; otherwise only examID is matched.
			if (isOrderMatch) {
				examIDs = getOrderProcessOperations()
						.getUnmatchedExamsSameOrderMod(examID, SUID);
			} else {
				examIDs = new String[]{examID};
			}
		} catch (Exception ex) {
			LOGGER.error(ex.getMessage(),ex);
			return -12;
		}
		// items[i] belongs to examIDs[i]. Exceptions from RISSearcher here are outside any try
		// block and leave the method.
		StudyItem[] items = new StudyItem[examIDs.length];
		for (int i = 0; i < examIDs.length; i++) {
			items[i] = RISSearcher.getStudyBySUID(risDisc, examIDs[i]);
		}
		// The same properties go into both the success audit and the failure audit; only the
		// boolean flag differs.
		EventProp[] propArray = new EventProp[3];
		propArray[0] = new EventProp(EventPropertyConstants.STUDYUID, SUID,
				null);
		propArray[1] = new EventProp(EventPropertyConstants.ISORDERMATCH,
				String.valueOf(isOrderMatch), null);
		propArray[2] = new EventProp(EventPropertyConstants.ISAUTOEXAMED,
				String.valueOf(isAutoExamed), null);
		try {
			short ret = eaMatcher.matchAndMerge(items, item, mergeRules,
					isAutoExamed);
			if (ret == 0) {
				LOGGER.debug("user " + userID + " manual match a Study!");
			}
			// The success flag is true whenever matchAndMerge returns normally, whatever value ret
			// holds.
			AuditUtil.auditOperationEventByExamIDs(
					14, Arrays.asList(examIDs),
					auditCom, propArray, true, null);
			return ret;
		} catch (MatchException e) {
			LOGGER.error(SUID + " Manual match failed!!!" + e.getMessage(),
					e);
			AuditUtil.auditOperationEventByExamIDs(
					14, Arrays.asList(examIDs),
					auditCom, propArray, false, null);
			return e.getErrorCode();
		} catch (Exception e) {
			LOGGER.debug(SUID + " Manual match failed!!!");
			LOGGER.error(e.getMessage(), e);
			return -12;
		}

	}

	/**
	 * Clears both lists and seeds them with fixed tags. It then adds the rule tags and finally
	 * every registered EA tag to the PACS list. PACS tags are never duplicated, and merge-rule RIS
	 * tags are checked too, but match-rule RIS tags are added without a check. For example, a
	 * merge rule whose pacsTag is DCM00081010 adds nothing, because that tag is already seeded.
	 */
	private void setRuleTags(List matchRules, List mergeRules,
			List<String> raRuleTags, List<String> risRuleTags) {
		raRuleTags.clear();
		risRuleTags.clear();
		raRuleTags.add("DCM0020000D");
		raRuleTags.add("DCM0032000A");
		raRuleTags.add("DCM00081010");

		risRuleTags.add("e:WAIT,0004");
		risRuleTags.add("e:0020,000D");

		if (matchRules != null) {
			Iterator iterator = matchRules.iterator();
			while (iterator.hasNext()) {
				MatchItem item = (MatchItem) iterator.next();
				if (!raRuleTags.contains(item.pacsTag)) {
					raRuleTags.add(item.pacsTag);
				}
				risRuleTags.add(item.risTag);
			}
		}

		if (mergeRules != null) {
			Iterator iterator = mergeRules.iterator();
			while (iterator.hasNext()) {
				MergeItem item = (MergeItem) iterator.next();
				if (!raRuleTags.contains(item.pacsTag)) {
					raRuleTags.add(item.pacsTag);
				}
				if (!risRuleTags.contains(item.risTag)) {
					risRuleTags.add(item.risTag);
				}

			}
		}

		TagRegistrarOperations tagReg = (TagRegistrarOperations) ServiceFactory
				.getService("TagRegistrar");
		String[] eaTags = tagReg.getTags("EATag");

		// A null or empty registry result leaves the PACS tag list as the rules built it.
		if (eaTags != null && eaTags.length > 0) {
			for (String tag : eaTags) {
				if (!raRuleTags.contains(tag)) {
					raRuleTags.add(tag);
				}
			}
		}

	}

	/**
	 * The service is looked up on first use and reused by later calls.
	 */
	private OrderProcessOperations getOrderProcessOperations() {
		if (orderProcessOperations == null) {
			orderProcessOperations = (OrderProcessOperations) ServiceFactory
					.getService("OrderProcess");
		}
		return orderProcessOperations;
	}

	/**
	 * Works like manualMatch, but the caller supplies the exam IDs. isOrderMatch is only recorded
	 * in the audit and never widens the list, and studyInstanceUID is not checked for emptiness.
	 */
	@Override
	public short manualMatchMultiExams(String studyInstanceUID, String station,
			String[] examIDs, boolean isOrderMatch, boolean isAutoExamed, String userID,
			AuditCommon auditCom) throws PacsException {

		// Only the exam list is validated here; -1 means no exams were given.
		if (examIDs == null || examIDs.length == 0) {
			LOGGER.debug("Manual match failed!!!"
					+ -1);
			return -1;
		}
		List mergeRules = MatchConfig.getMergeRules(station);
		List raRuleTags = new ArrayList();
		List risRuleTags = new ArrayList();
		setRuleTags(null, mergeRules, raRuleTags, risRuleTags);
		SItemDescription raDisc = new SItemDescription((String[]) raRuleTags
				.toArray(new String[raRuleTags.size()]), "DCM0020000D",
				"DCM0032000A");
		SItemDescription risDisc = new SItemDescription((String[]) risRuleTags
				.toArray(new String[risRuleTags.size()]), "e:WAIT,0004",
				"e:WAIT,0014");

		RAStudyItem item = null;
		try {
			StudyControlClient studyControlClient = new StudyControlClient();
			String[] tags = raDisc.getTagsArray();
			String values[] = studyControlClient.GetStudyInfo(RAStudyItem
					.getAeTitle(studyInstanceUID), studyInstanceUID, tags);
			if (values == null || values.length == 0) {
				return -13;
			}
			item = new RAStudyItem(raDisc, values);
		} catch (Exception e) {
			LOGGER.error("get StudyInfo from EAServer Error."
					+ e.getMessage(), e);
			return -13;
		}

		StudyItem[] items = new StudyItem[examIDs.length];
		for (int i = 0; i < examIDs.length; i++) {
			items[i] = RISSearcher.getStudyBySUID(risDisc, examIDs[i]);
		}
		EventProp[] propArray = new EventProp[3];
		// The STUDYUID property carries the first exam ID, not studyInstanceUID.
		propArray[0] = new EventProp(EventPropertyConstants.STUDYUID,
				examIDs[0], null);
		propArray[1] = new EventProp(EventPropertyConstants.ISORDERMATCH,
				String.valueOf(isOrderMatch), null);
		propArray[2] = new EventProp(EventPropertyConstants.ISAUTOEXAMED,
				String.valueOf(isAutoExamed), null);
		try {
			short ret = eaMatcher.matchAndMerge(items, item, mergeRules,
					isAutoExamed);
			if (ret == 0) {
				LOGGER.debug("user " + userID + " manual match a Study!");
			}
			AuditUtil.auditOperationEventByExamIDs(
					14, Arrays.asList(examIDs),
					auditCom, propArray, true, null);
			return ret;
		} catch (MatchException e) {
			// Failures are logged under the first exam ID, since this method has no single exam to
			// name.
			LOGGER.debug(examIDs[0] + " Manual match failed!!!");
			LOGGER.error(e.getMessage(), e);
			AuditUtil.auditOperationEventByExamIDs(
					14, Arrays.asList(examIDs),
					auditCom, propArray, false, null);
			return e.getErrorCode();
			
		} catch (Exception e) {
			LOGGER.debug(examIDs[0] + " Manual match failed!!!");
			LOGGER.error(e.getMessage(), e);
			return -12;
		}
	}

}
