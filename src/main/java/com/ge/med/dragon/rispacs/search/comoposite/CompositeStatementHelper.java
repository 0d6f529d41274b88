/*
 * Keeps one static registry from upper-cased tag names to composite statement instances and
 * answers lookups against it. The static block registers the built-in tags first, then the tags
 * from CustomerRRTagConfig, and finally gives each AbstractCompositeStatement its own key through
 * setTag. A single instance per tag is shared by every caller. isSpecialRISTag combines TagHelper
 * with this registry and SpecialRISTranslator to decide whether a tag is handled specially.
 */
package com.ge.med.dragon.rispacs.search.comoposite;

import com.ge.med.dragon.rispacs.search.SpecialRISTranslator;
import com.ge.med.util.TagHelper;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class CompositeStatementHelper {

    private static final Logger LOGGER = Logger.getLogger(CompositeStatementHelper.class);
    /**
     * Keys are always upper case, so lookups ignore case. For example, "registerPersonCodeRRTag"
     * is stored as "REGISTERPERSONCODERRTAG".
     */
    static Map<String, ICompositeStatement> tagMapping = new HashMap<String, ICompositeStatement>();
    
    
    static {
        // Built-in tags are put first so that an extended tag with the same upper-cased name
        // replaces them.
        tagMapping.put("bloodtypeRRTag".toUpperCase(), new BloodTypeTag());
        tagMapping.put("examdatetimeRRTag".toUpperCase(), new ExamDateTimeTag());
        tagMapping.put("birthdayageRRTag".toUpperCase(), new BirthdayAgeTag());
        tagMapping.put("heightweightRRTag".toUpperCase(), new HeightWeightTag());
        tagMapping.put("applydatetimeRRTag".toUpperCase(), new ApplyDateTimeTag());
        tagMapping.put("scheduledatetimeRRTag".toUpperCase(), new ScheduleDateTimeTag());
        tagMapping.put("arrivedatetimeRRTag".toUpperCase(), new ArriveDateTimeTag());
        tagMapping.put("savedatetimeRRTag".toUpperCase(), new SaveDateTimeTag());
        tagMapping.put("submitdatetimeRRTag".toUpperCase(), new SubmitDateTimeTag());
        tagMapping.put("approvedatetimeRRTag".toUpperCase(), new ApproveDateTimeTag());
        tagMapping.put("registerPersonCodeRRTag".toUpperCase(), new RegisterPersonCodeRRTag());
        
        tagMapping.put("cancelapprovedusernameRRTag".toUpperCase(), new CancelApprovedReportUserNameTag());
        tagMapping.put("cancelsubmitedusernameRRTag".toUpperCase(), new CancelSubmitedReportUserNameTag());
        tagMapping.put("cancelapproveduseridRRTag".toUpperCase(), new CancelApprovedReportUserIDTag());
        tagMapping.put("cancelsubmiteduseridRRTag".toUpperCase(), new CancelSubmitedReportUserIDTag());
        tagMapping.put("cancelapproveddatetimeRRTag".toUpperCase(), new CancelApprovedReportDateTimeTag());
        tagMapping.put("cancelsubmiteddatetimeRRTag".toUpperCase(), new CancelSubmitedReportDateTimeTag());
        
        //Special display tags
        tagMapping.put("e:0010,1030".toUpperCase(), new WeightTag());
        // Like the other keys, it is matched as a prefix by getCompositeStatement, so a longer tag
        // that begins with this text resolves here too.
        tagMapping.put("e:WAIT,0468".toUpperCase(), new HeightTag());
        tagMapping.put("mppsStateRRTag".toUpperCase(), new MPPSStateTag());
        tagMapping.put("mppsStartDateTimeRRTag".toUpperCase(), new MPPSStartDateTimeTag());
        tagMapping.put("examFilmSizeRRTag".toUpperCase(), new ExamFilmSizeTag());
        tagMapping.put("examRecordPrintStatusRRTag".toUpperCase(), new ExamRecordPrintStatusTag());
        tagMapping.put("examRecordPrintedPJobIDRRTag".toUpperCase(), new ExamRecordPrintedPJobIDTag());
        
        tagMapping.put("qualityEventGroupStatusRRTag".toUpperCase(), new QualityEventGroupStatusTag());
        tagMapping.put("filmCountDifferenceTag".toUpperCase(), new FilmCountDifferenceTag());
        tagMapping.put("theLatestMemoRRTag".toUpperCase(), new TheLatestMemoTag());
        tagMapping.put("psStatusRRTag".toUpperCase(), new PSStatusTag());
        tagMapping.put("distributeFilmRRTag".toUpperCase(), new DistributeFilmTag());
        tagMapping.put("ppmStateRRTag".toUpperCase(), new PPMStateTag());
        tagMapping.put("ppmCompleteRRTag".toUpperCase(), new PPMCompleteTag());
        tagMapping.put("ppmLockUserRRTag".toUpperCase(), new PPMLockUserTag());



        //Initial extend RRTag Statements
        Map<String, ICompositeStatement> extendRRTagMap = CustomerRRTagConfig.getInstance().getExtendRRTagMap();
        // The first getInstance call happens here and loads the extension file. If loading failed,
        // the map is empty and only the built-in tags remain.
        for (Map.Entry<String, ICompositeStatement> entry : extendRRTagMap.entrySet()) {
            LOGGER.debug(" ICompositeStatement Key : " + entry.getKey() + "; value : " + entry.getValue().getClass().getName());
            // Extended names are upper-cased here, because CustomerRRTagConfig stores them only
            // trimmed.
            tagMapping.put(entry.getKey().toUpperCase(), entry.getValue());
        }


        // This runs after every put so that each instance, including the extended ones, gets the
        // final key it is stored under. getOrderBy compares that key with the query's tags.
        for (Map.Entry<String, ICompositeStatement> entry : tagMapping.entrySet()) {
            if (entry.getValue() instanceof AbstractCompositeStatement) {
                ((AbstractCompositeStatement)entry.getValue()).setTag(entry.getKey());
            }
        }
    }


    /**
     * Returns null for a null name, or when no registered key is a prefix of the upper-cased name.
     */
    public static ICompositeStatement getCompositeStatement(String tagName) {
        if (tagName == null) {
            return null;
        }
        tagName = tagName.toUpperCase();
        // The match is on a prefix, not on equality. For example, "e:0010,1030;e:0010,1040"
        // becomes "E:0010,1030;E:0010,1040", which starts with the key "E:0010,1030" and returns
        // its WeightTag.
        for (Map.Entry<String, ICompositeStatement> entry : tagMapping.entrySet()) {
            //the new RRTag for height and weight like "e:0010,1030;e:0010,1040" will be supported.
            if (tagName.startsWith(entry.getKey())) {
                return entry.getValue();
            }
        }
        return null;
    }

    /**
     * Returns false whenever TagHelper rejects the tag. An accepted tag that does not end in
     * "RRTag" is special as is. One that does end in "RRTag" must either resolve here, ignoring
     * case, or be a key of SpecialRISTranslator's map, where it is looked up exactly as given.
     */
    public static boolean isSpecialRISTag(String tag) {
        if (TagHelper.isSpecialRISTag(tag)) {
            //a tag ending with RRTag must be known as a composite statement or a special RIS tag.
            if (tag.endsWith("RRTag")) {
                return getCompositeStatement(tag) != null || SpecialRISTranslator.getSpecialRISTags().containsKey(tag);
            }
            return true;
        }
        return false;
    }
}
