package com.ge.med.dragon.rispacs.tech;

import com.ge.med.util.AllTableFieldInfo;
import com.ge.med.util.FieldTagInfo;
import com.ge.med.util.TableMap;
import com.ge.med.util.TagHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * Translates between the statistic tags of an exam (the ExamInfo columns that the technician
 * fills in: the duty users of the exam and the technical counts) and the tags of the columns that
 * hold their default values: the duty users of the exam's modality (DutyUser, joined by
 * ModalityID) and the technical parameters of the exam's procedure step (ProcedureStepInfo,
 * joined by ProcedureStepID).
 * <p>
 * A statistic column and its default column have the same name in both tables; the pairs are
 * worked out from the tags loaded from t_tag (FieldTagInfo), e.g. "e:WAIT,0xxx" (ExamInfo.FilmCount)
 * and "psi:WAIT,0yyy" (ProcedureStepInfo.FilmCount).
 */
public final class StatisticInfoTranslator {

	private static final Logger LOGGER = Logger.getLogger(StatisticInfoTranslator.class);

	private static final String EXAM_TABLE = "ExamInfo";

	private static final String DUTY_USER_TABLE = "DutyUser";

	private static final String PROCEDURE_STEP_TABLE = "ProcedureStepInfo";

	/** The column that joins DutyUser to ExamInfo; it is not a duty user. */
	private static final String JOIN_FIELD = "ModalityID";

	/** The technical parameters of a procedure step (see ImpTechInfo.getDefaultTechnicalParameters). */
	private static final String[] PSI_FIELDS = { "InjectCount", "ExposeCount", "FilmCount", "SpareCount1",
			"SpareCount2" };

	/** Exam tag -> DutyUser tag, keyed by normalized exam tag. */
	private static Map<String, String> userTags;

	/** Exam tag -> ProcedureStepInfo tag, keyed by normalized exam tag. */
	private static Map<String, String> psiTags;

	/** Normalized default tag -> exam tag. */
	private static Map<String, String> examTagsByStatisticTag;

	/**
	 * Set only once t_tag held ExamInfo fields. Until then, every public call runs init again.
	 */
	private static boolean loaded;

	private StatisticInfoTranslator() {
	}

	/**
	 * @return the statistic tags of an exam: the duty user tags, then the technical count tags
	 */
	public static String[] getExamTags() {
		// Duty user tags come in DutyUser tag order, and technical counts in the order of
		// PSI_FIELDS.
		init();
		List<String> tags = new ArrayList<String>(userTags.keySet());
		tags.addAll(psiTags.keySet());
		return tags.toArray(new String[tags.size()]);
	}

	/**
	 * @return those of the given exam tags that name a duty user, in their order
	 */
	public static String[] getUserTags(String[] tags) {
		init();
		return filter(tags, userTags);
	}

	/**
	 * @return those of the given exam tags that name a technical count, in their order
	 */
	public static String[] getPsiTags(String[] tags) {
		init();
		return filter(tags, psiTags);
	}

	/**
	 * @return the tag of the column holding the default value of the exam tag, or null when the
	 *         tag is no statistic tag
	 */
	public static String getStatisticTag(String examTag) {
		init();
		String key = normalize(examTag);
		String tag = userTags.get(key);
		// A tag found in both maps gives the DutyUser tag.
		return tag != null ? tag : psiTags.get(key);
	}

	/**
	 * @return the exam tag whose default value the given tag holds; a tag that is no default tag
	 *         is returned as it is
	 */
	public static String getExamTag(String statisticTag) {
		init();
		String tag = examTagsByStatisticTag.get(normalize(statisticTag));
		// An unknown tag comes back exactly as given, not normalized.
		return tag != null ? tag : statisticTag;
	}

	private static String[] filter(String[] tags, Map<String, String> kind) {
		List<String> result = new ArrayList<String>();
		// A null array gives an empty one. Tags are compared normalized, so a difference in case
		// still matches, and the original tag is kept.
		if (tags != null) {
			for (String tag : tags) {
				if (kind.containsKey(normalize(tag))) {
					result.add(tag);
				}
			}
		}
		return result.toArray(new String[result.size()]);
	}

	/**
	 * Table abbreviations are compared in lower case and tag values in upper case, as
	 * AllTableFieldInfo looks them up.
	 */
	private static String normalize(String tag) {
		// A null tag becomes "", which matches no key, since every key holds a ":".
		if (tag == null) {
			return "";
		}
		return TagHelper.getTagSign(tag).toLowerCase() + ":" + TagHelper.getTagValue(tag).toUpperCase();
	}

	private static synchronized void init() {
		if (loaded) {
			return;
		}
		// Called for its effect only; the instance is not kept.
		AllTableFieldInfo.getInstance();
		Map<String, String> examFields = fieldsToTags(EXAM_TABLE);
		Map<String, String> dutyUserFields = fieldsToTags(DUTY_USER_TABLE);
		Map<String, String> psiFields = fieldsToTags(PROCEDURE_STEP_TABLE);

		Map<String, String> users = new LinkedHashMap<String, String>();
		for (Map.Entry<String, String> entry : dutyUserFields.entrySet()) {
			String examTag = examFields.get(entry.getKey());
			// Only DutyUser columns that ExamInfo also has are used. ModalityID is left out
			// because it joins the tables rather than naming a user.
			if (examTag != null && !JOIN_FIELD.equalsIgnoreCase(entry.getKey())) {
				users.put(examTag, entry.getValue());
			}
		}
		Map<String, String> psi = new LinkedHashMap<String, String>();
		for (String field : PSI_FIELDS) {
			// Field names are matched in lower case, as fieldsToTags keys them.
			String examTag = examFields.get(field.toLowerCase());
			String psiTag = psiFields.get(field.toLowerCase());
			// A count missing from either table is left out rather than mapped to null.
			if (examTag != null && psiTag != null) {
				psi.put(examTag, psiTag);
			}
		}
		Map<String, String> reverse = new HashMap<String, String>();
		for (Map.Entry<String, String> entry : users.entrySet()) {
			reverse.put(normalize(entry.getValue()), entry.getKey());
		}
		for (Map.Entry<String, String> entry : psi.entrySet()) {
			// A default tag in both maps ends up with the exam tag of the technical count, because
			// this loop runs last.
			reverse.put(normalize(entry.getValue()), entry.getKey());
		}
		// Empty maps are still installed, so lookups find nothing until a later init fills them.
		if (users.isEmpty() || psi.isEmpty()) {
			LOGGER.warn("Statistic tags found: " + users.size() + " duty user tags, " + psi.size()
					+ " technical count tags; check t_tag for ExamInfo, DutyUser and ProcedureStepInfo.");
		}
		userTags = Collections.unmodifiableMap(users);
		psiTags = Collections.unmodifiableMap(psi);
		examTagsByStatisticTag = reverse;
		// Kept only once t_tag is loaded, so a start without the database tries again next time.
		loaded = !examFields.isEmpty();
	}

	/**
	 * @return lower-case field name -> normalized tag ("abbr:TAG") of the table, in tag order
	 */
	private static Map<String, String> fieldsToTags(String table) {
		String abbr = TableMap.getTableAbbrByTableFullName(table);
		Map<String, String> result = new LinkedHashMap<String, String>();
		// Sorted by tag, so when a field name has several tags, the first in tag order wins. Null
		// field names are skipped.
		Map<String, String> store = new TreeMap<String, String>(FieldTagInfo.getTableStore(table));
		for (Map.Entry<String, String> entry : store.entrySet()) {
			if (entry.getValue() != null && !result.containsKey(entry.getValue().toLowerCase())) {
				result.put(entry.getValue().toLowerCase(), normalize(abbr + ":" + entry.getKey()));
			}
		}
		return result;
	}
}
