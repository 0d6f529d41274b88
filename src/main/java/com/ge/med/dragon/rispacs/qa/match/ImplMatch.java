/*
 * Implements the match web service. Auto, manual and unmatch requests go to the matcher
 * integration, and the rule edit methods go to the match and merge rule DAOs, which rethrow
 * failures as ServException. doAutoMatch runs the local pipeline: it checks the task, reads the
 * study's current tags from the archive, searches RIS for candidate UIDs with the match rules,
 * loads each RIS study and hands them all to EAMatcher to match and merge. An empty match status
 * or station name is filled with a default, written back to the archive, and the EA tag values are
 * sent for synchronization.
 */
package com.ge.med.dragon.rispacs.qa.match;

import com.ge.med.AuditCommon;
import com.ge.med.ServException;
import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.audittrail.AuditUtil;
import com.ge.med.dragon.rispacs.audittrail.EventProp;
import com.ge.med.dragon.rispacs.audittrail.EventPropertyConstants;
import com.ge.med.dragon.rispacs.jms.EAUnSynchroMess;
import com.ge.med.dragon.rispacs.jms.TagRegistrarOperations;
import com.ge.med.dragon.rispacs.model.RAStudyItem;
import com.ge.med.dragon.rispacs.model.SItemDescription;
import com.ge.med.dragon.rispacs.model.StudyControlClient;
import com.ge.med.dragon.rispacs.model.StudyItem;
import com.ge.med.dragon.rispacs.qa.MatchRuleFactory;
import com.ge.med.dragon.rispacs.service.ServiceFactory;
import com.ge.med.rispacs.pacsadapter.RXServerFactory;
import com.ge.med.rispacs.pacsadapter.exception.PacsException;
import com.ge.med.rispacs.pacsadapter.qa.EAMatcher;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jws.WebService;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

@WebService(name = "MatchService",
            targetNamespace = "http://med.ge.com/rispacs/",
            endpointInterface = "com.ge.med.dragon.rispacs.qa.match.IMatchOperations")
public class ImplMatch implements IMatchOperations {
   private static final Logger LOGGER = Logger.getLogger(ImplMatch.class);
   /**
    * Unit constants for convertMsToStr: milliseconds per second, and seconds per minute or minutes
    * per hour.
    */
   private final static int SECOND_MILLIS = 1000;
   private final static int SIXTY = 60;
   /**
    * Time fields below this value get a leading zero in convertMsToStr.
    */
   public static final int TEN = 10;
   
   /**
    * One helper of each kind per service instance; doAutoMatch uses searcher, mppsDAO, eaMatcher
    * and matchTaskDAO, while the rule methods use the two rule DAOs.
    */
   private IMatchSearcher searcher = new RISMatchSearcher();
   private RISMatchRuleDAO matchRuleDAO = new RISMatchRuleDAO();
   private RISMergeRuleDAO mergeRuleDAO = new RISMergeRuleDAO();
   private MPPSDAO mppsDAO = new MPPSDAO();
   private EAMatcher eaMatcher = new EAMatcher();
   private MatchTaskDAO matchTaskDAO = new MatchTaskDAO();
   
   
   @Override
   /**
    * pass to Matcher integration.
    */
   public short autoMatch(String studyInstanceUID, String modality, String aeTitle) {
      short result;
      // Any exception, whether from creating the integration or from its autoMatch call, is logged
      // and reported as -1.
      try {
         result = RXServerFactory.instance().createMatcherIntegration()
               .autoMatch(studyInstanceUID, modality, aeTitle);
      } catch(Exception e) {
         LOGGER.error(e.getMessage(), e);
         result = -1;
      }
      
      return result;
   }
   
   @Override
   public short semiAutoMatch(String studyInstanceUID, String modality, boolean isAutoExamed, AuditCommon auditCom) {
      // Wraps the request in a new task with retry count 0 and runs the local pipeline, recording
      // audit event type 13 on success.
      MatchTask matchTask = new MatchTask(studyInstanceUID, modality, 0);
      return doAutoMatch(matchTask, isAutoExamed, 13, auditCom);
   }

   /**
    * Returns 0 when the match succeeds or the study is already matched. It returns -1 for an empty
    * UID, -2 for an empty modality, -3 when auto match is disabled, -4 when there are no rules,
    * -13 when the archive gives no values and -12 for an unexpected error. A MatchException gives
    * its own code, and any other matchAndMerge result is returned unchanged. eventType is the
    * audit type recorded on success.
    */
   public short doAutoMatch(MatchTask matchTask, boolean isAutoExamed, int eventType, AuditCommon auditCom) {
	  
      // Step 1. Init Settings.
	  MatchCounter.getInstance().addCount();
      long beginTime = System.currentTimeMillis();
      // The logged count includes every call, even calls that are rejected by the checks below.
      performanceLog("AutoMatch is active!!! " +"\t"+"count = "+MatchCounter.getInstance().getCount());
      String SUID = matchTask.getSUID();
      String modality = matchTask.getStationName();
      int retryCount = matchTask.getRetryCount();
      
      // Each early rejection logs its code with the elapsed time and deletes the queued task; from
      // -2 onwards it also runs checkEAStationAndStatus, so the archive still gets a default
      // status and station.
      if (StringUtils.isEmpty(SUID)) {
         matchFailedLog(SUID, beginTime, -1);
         matchTaskDAO.deleteMatchTask(SUID);
         return -1;
      }
      
      if (StringUtils.isEmpty(modality)) {
         matchFailedLog(SUID, beginTime, -2);
         matchTaskDAO.deleteMatchTask(SUID);
         checkEAStationAndStatus(SUID);
         return -2;
      }
      
      if (!MatchConfig.isAutoMatchEnabled(modality)) {
         matchFailedLog(SUID, beginTime, -3);
         matchTaskDAO.deleteMatchTask(SUID);
         checkEAStationAndStatus(SUID);
         return -3;
      }
      
      // The connection is held only for the already-matched check and is closed in the finally
      // block, before the rules are looked up.
      Connection connection = ConnectionPool.getConnection();
      try {
    	  // when MPPS/Auto-Match happen at same time, if it is matched already, then return.
          if (mppsDAO.matchedStudy(connection, SUID)){
             matchTaskDAO.deleteMatchTask(SUID);
             LOGGER.info("Study is matched! SUID is : " + SUID);
             checkEAStationAndStatus(SUID);
             return 0;	  
        	  
          }
       } finally {
           DatabaseUtil.safeCloseConnection(connection);
       }

      // Only a null rule list ends with -4; an empty list carries on into the search with no
      // rules.
      List<MatchItem> matchRules = MatchRuleFactory.getMatchRule(modality);
      if (matchRules == null) {
         LOGGER.warn("SUID: " + SUID + "\t Modality:" + modality + " no matchRules");
         matchTaskDAO.deleteMatchTask(SUID);
         checkEAStationAndStatus(SUID);
         return -4; //no match rules.
      }
         
      // May be null; setRuleTags skips a null merge list.
      List<MergeItem> mergeRules = MatchConfig.getMergeRules(modality);

      // Step 2. Get Studies to Match.
      // get repeated tags for pacs and ris.
      List<String> raRuleTags = new ArrayList<String>();
      List<String> risRuleTags = new ArrayList<String>();
      // setRuleTags puts DCM0020000D, DCM0032000A and DCM00081010 first, so values[1] and
      // values[2] below are the values read for DCM0032000A and DCM00081010.
      setRuleTags(matchRules, mergeRules, raRuleTags, risRuleTags);
      // 要先调用RA侧的服务获取当前study信息。
      SItemDescription raDisc = new SItemDescription(raRuleTags.toArray(new String[raRuleTags.size()]), "DCM0020000D",
            "DCM0032000A");
      SItemDescription risDisc = new SItemDescription(risRuleTags.toArray(new String[risRuleTags.size()]), "e:WAIT,0004",
            "e:WAIT,0014");

      StudyControlClient controlClient = new StudyControlClient();
      String[] tags = raDisc.getTagsArray();
      // The values come back in the order of tags; a null or empty result ends with -13, and that
      // path keeps the task through updateMatchTask instead of deleting it.
      String[] values = controlClient.GetStudyInfo(RAStudyItem.getAeTitle(SUID), SUID, tags);
      if(values == null || values.length == 0) {
         matchTaskDAO.updateMatchTask(SUID);
		 matchFailedLog(SUID, beginTime, -13);
	     checkEAStationAndStatus(SUID);
         return -13;
      }

      // 检查arch中是否为空，确保状态优先、station其次.
      String matchStatus = values[1];
      String stationName = values[2];
      // Collects only the defaults filled in here; the finally block writes them back unless a
      // successful match has cleared the map.
      Map<String, String> updates = new HashMap<String, String>();
      if (matchStatus == null || "".equals(matchStatus)) {
         values[1] = "UNMATCHED";
         updates.put("DCM0032000A", values[1]);
      }

      if (stationName == null || "".equals(stationName)) {
         // For example, an empty station name becomes the default modality name configured for
         // this SUID, and that default is queued under DCM00081010.
         values[2] = MatchConfig.getDefaultModalityName(SUID);
         updates.put("DCM00081010", values[2]);
      }

      // The item is built from values that already hold the defaults, so EA values copied from it
      // below include those defaults.
      RAStudyItem item = new RAStudyItem(raDisc, values);
      // 获取没有在raRuleTags中但需要merge的值.
      TagRegistrarOperations tagReg = (TagRegistrarOperations) ServiceFactory.getService("TagRegistrar");
      String[] eaTags = tagReg.getTags("EATag");
      String[] eaValues = null;
      try {
         String[] risUIDs;
         try {
            // Step 3-1. Search in RIS to get Match Result and risUIDs.
            // keep the current EA tag values of the study
            if( eaTags != null && eaTags.length > 0) {
               eaValues = new String[eaTags.length];
               for(int i = 0; i< eaTags.length ; i++) {
                  eaValues[i] = item.getValue(eaTags[i]);
               }
            }
            risUIDs = searcher.matchSUID(item, matchRules);
         } catch (MatchException ex) {
            int errorCode = ex.getErrorCode();
            matchFailedLog(SUID, beginTime, errorCode);
            matchTaskDAO.deleteMatchTask(SUID);
            return (short) errorCode;
         } catch (Exception ex) {
            LOGGER.error(ex.getMessage(), ex);
            return -12;  // 未知异常(数据库异常)，需要重新自动匹配
         }

         // Step 3-2. Get each RIS Study
         StudyItem[] risItems = new StudyItem[risUIDs.length];
         for (int i = 0; i < risUIDs.length; i++) {
            risItems[i] = RISSearcher.getStudyBySUID(risDisc, risUIDs[i]);
         }

         try {
        	 // Puts back the status and station exactly as the archive returned them, possibly
        	 // empty, so matchAndMerge sees the original values rather than the defaults filled in
        	 // above.
        	 item.setValue("DCM0032000A", matchStatus);
        	 item.setValue("DCM00081010", stationName);
        	 
            // Step 4. Match and Merge Process.
            short ret = eaMatcher.matchAndMerge(risItems, item, mergeRules,
                  isAutoExamed);
            
            if (ret == 0) {
            	// 记录自动匹配成功Log，成功的个数，再自动匹配的个数，用时。
            	MatchCounter.getInstance().addSuccessCount();
            	// After a success the defaults are not written back, because this clears updates
            	// before the finally block.
            	updates.clear();
            	// The retry count appears in the log only when this task has been retried at least
            	// once.
            	String retryStr = retryCount>0?"\tRetryCount="+retryCount:"";
            	performanceLog("AutoMatch success!!! " +"\t"+" successCount= "+MatchCounter.getInstance().getSuccessCount()
            					+retryStr
            					+"\t"+" SUID:"+SUID+"\t"+" UseTime  = "
								+convertMsToStr(System.currentTimeMillis()-beginTime));
            	EventProp[] propArray = new EventProp[3];
            	propArray[0] = new EventProp(EventPropertyConstants.STUDYUID, SUID, null);
            	propArray[1] = new EventProp(EventPropertyConstants.ISORDERMATCH, String.valueOf(MatchConfig.isOrderMatchEnabled(modality)), null);
            	propArray[2] = new EventProp(EventPropertyConstants.ISAUTOEXAMED, String.valueOf(isAutoExamed), null);
                // The audit runs against every UID the RIS search returned, together with the
                // study UID and the order-match and auto-exam flags.
                AuditUtil.auditOperationEventByExamIDs(eventType, Arrays.asList(risUIDs),
                		auditCom, propArray, true, null);
            }

            // A non-zero result from matchAndMerge is returned without a failure log and without
            // deleting the task.
            return ret;
         } catch (MatchException e) {
            LOGGER.error(e.getMessage(), e);
            int errorCode = e.getErrorCode();
            matchFailedLog(SUID, beginTime, errorCode);
            return (short) errorCode;
         } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            matchFailedLog(SUID, beginTime, -12);
            matchTaskDAO.deleteMatchTask(SUID);
            return -12;
         }

      } finally {
         // Because both arrays come from the same HashMap, keySet and values iterate in the same
         // order, so tags[i] stays paired with values[i].
         if(!updates.isEmpty()){
            tags = updates.keySet().toArray(new String[updates.size()]);
            values = updates.values().toArray(new String[updates.size()]);
            controlClient.UpdateStudy(RAStudyItem.getAeTitle(SUID), SUID, tags, values);
            //中心的置空操作，需要通知到EA进行同步更新
            if( eaTags != null && eaTags.length > 0) {
        	   // The EA sync is sent only when defaults were written back; it carries the snapshot
        	   // taken before matching.
        	   EAUnSynchroMess.sendUpdateMessage(item.getSUID(), eaTags, eaValues);
            }
         }
      }
   }
   
   /*
    * Fills in a missing match status and station name, then sends the EA tag values for synchronization.
	*/
   protected void checkEAStationAndStatus(String suid) {

      // A null EA tag list is treated as empty.
      TagRegistrarOperations tagReg = (TagRegistrarOperations) ServiceFactory.getService("TagRegistrar");
      String[] eaTags = tagReg.getTags("EATag");
      if (eaTags == null) {
         eaTags = new String[0];
      }
      // The status tag and the station tag come first, so values[0] and values[1] hold them; EA
      // tags are then appended without exact duplicates.
      List<String> queryTags = new ArrayList<String>();
      queryTags.add("DCM0032000A");
      queryTags.add("DCM00081010");
      for(String eaTag : eaTags) {
         if(!queryTags.contains(eaTag)) {
            queryTags.add(eaTag);
         }
      }
      StudyControlClient controlClient = new StudyControlClient();
      String[] tags = queryTags.toArray(new String[queryTags.size()]);;
      String[] values = controlClient.GetStudyInfo(RAStudyItem.getAeTitle(suid), suid, tags);
      // If the archive returns nothing, nothing is updated and no sync message is sent.
      if (values == null || values.length == 0) {
         return;
      }
      
      String matchStatus = values[0];
      String stationName = values[1];
      Map<String, String> updates = new HashMap<String, String>();
      // Same default filling as in doAutoMatch, but here values[] keeps the defaults, so the sync
      // message below carries them.
      if (matchStatus == null || "".equals(matchStatus)) {
          values[0] = "UNMATCHED";
          updates.put("DCM0032000A", values[0]);
       }

       if (stationName == null || "".equals(stationName)) {
          values[1] = MatchConfig.getDefaultModalityName(suid);
          updates.put("DCM00081010", values[1]);
       }
       
      // The archive is written only when at least one default was filled in.
      if (updates.size() > 0) {
         String[] updateKeys = updates.keySet().toArray(new String[updates.size()]);;
         String[] updateValues = updates.values().toArray(new String[updates.size()]);;
         controlClient.UpdateStudy(RAStudyItem.getAeTitle(suid), suid, updateKeys, updateValues);
      }
      
      // Each EA tag is located among the queried tags, ignoring case, and the first match is
      // taken. For example, eaTags [DCM00081010, X] give queried tags [DCM0032000A, DCM00081010,
      // X], so eaValues becomes [values[1], values[2]]. Every EA tag was queried, so each one
      // finds a position.
      if( eaTags.length > 0) {
    	 String[] eaValues = new String[eaTags.length];
    	 for(int i = 0; i< eaValues.length ; i++) {
    		for(int j = 0; j< tags.length ; j++) {
    			if(tags[j].equalsIgnoreCase(eaTags[i])) {
    				eaValues[i] = values[j]; 
    				break;
    			}
    		}
    	 }
    	 EAUnSynchroMess.sendUpdateMessage(suid, eaTags, eaValues);
      }
   }

   /**
    * Rebuilds both lists: fixed leading tags, then match rule tags, then merge rule tags, with the
    * registered EA tags added only to the archive list. Archive tags and RIS merge tags are
    * deduplicated, but a RIS tag from a match rule is appended even when it repeats.
    */
   private void setRuleTags(List<MatchItem> matchRules, List<MergeItem> mergeRules, List<String> raRuleTags,
         List<String> risRuleTags) {
      // Clearing first lets a caller pass lists that already hold entries.
      raRuleTags.clear();
      risRuleTags.clear();
      raRuleTags.add("DCM0020000D");
      raRuleTags.add("DCM0032000A"); 
      raRuleTags.add("DCM00081010"); 
      raRuleTags.add("DCM00080020");
      raRuleTags.add("DCM00080030");
      risRuleTags.add("e:WAIT,0004");
      risRuleTags.add("e:0020,000D");
      if (matchRules != null) {
         for (MatchItem matchRule : matchRules) {
            if (!raRuleTags.contains(matchRule.pacsTag))
               raRuleTags.add(matchRule.pacsTag);
            risRuleTags.add(matchRule.risTag);
         }
      }
      if(mergeRules != null) {
         for(MergeItem mergeRule : mergeRules) {
            if(!raRuleTags.contains(mergeRule.pacsTag))
               raRuleTags.add(mergeRule.pacsTag);
            if(!risRuleTags.contains(mergeRule.risTag))
               risRuleTags.add(mergeRule.risTag);
         }
      }
      TagRegistrarOperations tagReg = (TagRegistrarOperations) ServiceFactory.getService("TagRegistrar");
      String[] eaTags = tagReg.getTags("EATag");
      if(eaTags != null && eaTags.length > 0) {
         for(String eaTag : eaTags) {
            if(!raRuleTags.contains(eaTag))
               raRuleTags.add(eaTag);
         }
      }
   }

   @Override
   public boolean unMatch(String suid, String examID,
         boolean isOrderMatch, String userID, AuditCommon auditCom) {
      boolean result = false;
      EventProp[] propArray = new EventProp[2];
      propArray[0] = new EventProp(EventPropertyConstants.STUDYUID, suid, null);
      propArray[1] = new EventProp(EventPropertyConstants.ISORDERMATCH, String.valueOf(isOrderMatch), null);
      // Audit event 15 records the outcome, which is false after a PacsException; a
      // RuntimeException is logged and rethrown before the audit runs.
      try {
         result = RXServerFactory.instance().createMatcherIntegration()
                      .unMatch(suid, examID, isOrderMatch, userID);
      } catch (PacsException e) {
         result = false;
         LOGGER.error(e.getMessage(),e);
      } catch (RuntimeException e) {
    	  result = false;
    	  LOGGER.error(e.getMessage(),e);
    	  throw e;
      }
      AuditUtil.auditOperationEventByExamID(15,
    		  examID, auditCom, propArray, result, null);
      return result;
   }

   @Override
   public short manualMatch(String studyInstanceUID, String modality,
         String examID, boolean isOrderMatch, boolean isAutoExamed, String userID, AuditCommon auditCom) {
      short result;
      try {
         // The integration gets an empty string in the user argument rather than userID; a
         // PacsException gives -1, and a RuntimeException is logged and rethrown.
         result = RXServerFactory.instance().createMatcherIntegration()
               .manualMatch(studyInstanceUID, 
                     modality, examID, isOrderMatch, isAutoExamed, "", auditCom);
      } catch (PacsException e) {
         result = -1;
         LOGGER.error(e.getMessage(), e);
      } catch (RuntimeException e) {
         result = -1;
         LOGGER.error(e.getMessage(), e);
         throw e;
      }
      
      return result;
   }
   
   @Override
   public boolean isAutoMatchEnabled(String modalityName) {
      return MatchConfig.isAutoMatchEnabled(modalityName);
   }
   
   @Override
   public void setAutoMatchEnabled(String modalityName, boolean flag, AuditCommon auditCom) {
	   EventProp[] propArray = new EventProp[3];
	   propArray[0] = new EventProp(EventPropertyConstants.MODALITYNAME, modalityName, null);
	   propArray[1] = new EventProp(EventPropertyConstants.AUTOMATCH, ""+flag, null);
      // Audit event 80 records success, or failure if the config change throws; the exception
      // itself is neither logged nor rethrown.
      try{
	      MatchConfig.setAutoMatchEnabled(modalityName, flag);
          AuditUtil.auditSecurityEvent(80, auditCom, 0, null, propArray, true, null);
      }catch(Exception e){
       	  AuditUtil.auditSecurityEvent(80, auditCom, 0, null, propArray, false, null);
      }
   }
   
   //将毫秒换算成时间.
   public String convertMsToStr(long millis){
       // For example, 3723045 ms gives 45 ms, 3723 % 60 = 3 s, 62 % 60 = 2 min and 1 h, so the
       // result is "01:02:03.45". Milliseconds are not zero-padded, and hours are not wrapped.
       long milliSecond = millis%SECOND_MILLIS;
       long second = (millis/SECOND_MILLIS)%SIXTY;
       long minute = (millis/SECOND_MILLIS/SIXTY)%SIXTY;
       long hour = (millis/SECOND_MILLIS/SIXTY/SIXTY);
       
       String timeStr = (hour<TEN?"0"+hour:""+hour)+":"+(minute<TEN?"0"+minute:""+minute)
                    +":"+(second<TEN?"0"+second:""+second)+"."+milliSecond;
       
       return timeStr;
   }
   
   private void performanceLog(String msg){
	   LOGGER.info(msg);
   }
   
   private void matchFailedLog(String suid,long beginTime, int errorCode){
	   // Logs the error code, the SUID and the time since beginTime, in convertMsToStr form.
	   LOGGER.warn("AutoMatch failed!!! "+errorCode+"\t"+" SUID:"+suid+"\t"+" UseTime  = "+convertMsToStr(System.currentTimeMillis()-beginTime));
   }

   @Override
   public boolean isOrderMatchEnabled(String modalityName) {
      return MatchConfig.isOrderMatchEnabled(modalityName);
   }

   @Override
   public void refreshMatchRule() {
   }

   @Override
   public void refreshMergeRule() {
   }

   @Override
   public void refreshOrderMatch() {
      MatchConfig.refreshOrderMatch();
   }

   @Override
   public short manualMatchMultiExams(String studyInstanceUID,
         String stationName, String[] examIDs, boolean isOrderMatch, boolean isAutoExamed, 
         String userID, AuditCommon auditCommon) {
      short result;
      // Only a PacsException is turned into -1; runtime exceptions reach the caller.
      try {
         result = RXServerFactory.instance().createMatcherIntegration()
               .manualMatchMultiExams(studyInstanceUID, stationName, examIDs, isOrderMatch, isAutoExamed,
                     "", auditCommon);
      } catch (PacsException e) {
         result = -1;
         LOGGER.error(e.getMessage(), e);
      }
      
      return result;
   }

   @Override
   public MatchItem[] getMatchRule(String modalityName) {
      // Starts as an empty array, so a lookup that throws returns empty after logging.
      MatchItem[] rules = new MatchItem[0];
      try {
         rules =  matchRuleDAO.getMatchRule(modalityName);
      } catch (Exception e) {
         LOGGER.error(e.getMessage(), e);
      }
      return rules;
   }

   @Override
   public void addMatchItem(MatchItem matchItem) throws ServException {
      // Each rule edit logs a failure and rethrows it as a ServException that carries only the
      // original message.
      try {
         matchRuleDAO.addMatchItem(matchItem);
      } catch (Exception e) {
         LOGGER.error(e.getMessage(), e);
         throw new ServException(e.getMessage());
      }
   }

   @Override
   public void updateMatchItem(MatchItem matchItem) throws ServException {
      try {
         matchRuleDAO.updateMatchItem(matchItem);
      } catch (Exception e) {
         LOGGER.error(e.getMessage(), e);
         throw new ServException(e.getMessage());
      }
   }

   @Override
   public void deleteMatchItem(int matchItemID) throws ServException {
      try {
         matchRuleDAO.deleteMatchItem(matchItemID);
      } catch (Exception e) {
         LOGGER.error(e.getMessage(), e);
         throw new ServException(e.getMessage());
      }
   }

   @Override
   public void copyMatchItem(String sourceModalityID, String destModalityID,
         String copyMode) throws ServException {
      try {
         matchRuleDAO.copyMatchItem(sourceModalityID, destModalityID, copyMode);
      } catch (Exception e) {
         LOGGER.error(e.getMessage(), e);
         throw new ServException(e.getMessage());
      }
   }

   @Override
   public MergeItem[] getMergeRule(String modalityName) {
      // Same pattern as getMatchRule: a lookup that throws returns an empty array after logging.
      MergeItem[] rules = new MergeItem[0];
      try {
         rules =  mergeRuleDAO.getMergeItem(modalityName);
      } catch (Exception e) {
         LOGGER.error(e.getMessage(), e);
      }
      return rules;
   }

   @Override
   public void addMergeItem(MergeItem mergeItem) throws ServException {
      try {
         mergeRuleDAO.addMergeItem(mergeItem);
      } catch (Exception e) {
         LOGGER.error(e.getMessage(), e);
         throw new ServException(e.getMessage());
      }
   }

   @Override
   public void updateMergeItem(MergeItem mergeItem) throws ServException {
      try {
         mergeRuleDAO.updateMergeItem(mergeItem);
      } catch (Exception e) {
         LOGGER.error(e.getMessage(), e);
         throw new ServException(e.getMessage());
      }
      
   }

   @Override
   public void deleteMergeItem(int mergeItemID) throws ServException {
      try {
         mergeRuleDAO.deleteMergeItem(mergeItemID);
      } catch (Exception e) {
         LOGGER.error(e.getMessage(), e);
         throw new ServException(e.getMessage());
      }
      
   }

   @Override
   public void copyMergeItem(String sourceModalityID,
         String destModalityID, String copyMode) throws ServException {
      try {
         mergeRuleDAO.copyMergeItem(sourceModalityID, destModalityID, copyMode);
      } catch (Exception e) {
         LOGGER.error(e.getMessage(), e);
         throw new ServException(e.getMessage());
      }
   }
}
