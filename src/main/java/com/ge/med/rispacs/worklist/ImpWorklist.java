/*
 * Generates a modality worklist file for an exam and records the file's name on the exam.
 * generateWorklist starts a thread that runs generate, which looks up the performed station's SCU
 * and SCP AE titles, builds the data text from the rule cached for the SCU title, has
 * WorklistContentManager write and convert the file under the SCP title's folder, and then stores
 * the new name and discards the old file. Static helpers decide when generation should happen,
 * either from a global property or from the per-modality action map cached in allModalityActions.
 * They also build the command that starts the wlmscpfs worklist server over the db root.
 * deleteWorklistFile clears the stored name straight in ExamInfo and discards the old file.
 */
package com.ge.med.rispacs.worklist;

import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.modalityworklist.ModalityRule;
import com.ge.med.dragon.rispacs.modalityworklist.WorklistRule;
import com.ge.med.util.AllTableFieldInfo;
import com.ge.med.util.ConfigUtil;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Hashtable;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.w3c.dom.Element;

public class ImpWorklist {

	private final static Logger LOGGER = Logger.getLogger(ImpWorklist.class);
	
	final String PREVALUE = "1.2.840.113619.6.186";
	// 根据DB配置的modality动作参数，确定生成worklist的时机
	public final static int WHENSCHEDULE=1;	
	/**
	 * These codes are what getGenerateWorklistTime and getGenerateWorklistActionByModalityID
	 * return; both use 0 when the setting cannot be read or the modality is unknown.
	 */
	public final static int WHENARRIVE=2;	
	public final static int MANUALLY=3;	
	
	/**
	 * Maps a modality ID, written as decimal text, to its action word; the two synchronized
	 * methods below replace the whole map rather than editing it.
	 */
	private static Map <String,String> allModalityActions = new Hashtable<String,String>();
	
	private static WorklistDBInfoManager workListDBInfoManager = WorklistDBInfoManager.instance();
	
	/**
	 * Get the worklist generate/delete actions.
	 * 
	 * @return
	 */
	public static synchronized Map <String,String> getAllModalityActions(){
		// An empty map counts as not loaded, so while the database holds no actions every call
		// queries it again.
		if(allModalityActions==null||allModalityActions.size()==0){
			allModalityActions = workListDBInfoManager.getAllModalityAndWorklistAction();
		}
		return allModalityActions;
	}
	
	/**
	 * Reset the worklist generating/deleting actions.
	 */
	public static synchronized void refreshAllModalityActions(){
		// Reloads unconditionally, so changed actions take effect on the next lookup.
		allModalityActions = workListDBInfoManager.getAllModalityAndWorklistAction();
	}
	
	/**
	 * Returns null when the element has no children, otherwise the value of its first child
	 * node.
	 */
	public String getItemValue(Element element) {
		String value = null;
		// 如果值不为空，则去出值；否则值为空
		if (element.hasChildNodes())
			value = element.getChildNodes().item(0).getNodeValue();
		return value;
	}
	
	/**
	 * Generate Worklist by Exam_id
	 * 
	 * @param examId
	 * @param userId
	 */
	public void generateWorklist(String examId, String userId){
		
		// Create new thread for each exam_id
		new Thread() {
			public void run() {
				try {
					// Runs on its own new thread, so the caller returns at once and gets no
					// result; any exception is only logged here.
					generate(examId, userId);
				} catch (Exception e) {
					LOGGER.error(e.getMessage(), e);
				}
			}
		}.start();
	}

	//废弃exam对应的worklist文件
	public void deleteWorklistFile(String examID) {
		LOGGER.info("Deleting the old worklist file for exam ["+examID+"].");

		//在数据库中清空exam对应的worklist文件名，并取得旧文件名
		String wlfile = updateWorklistDBInfo("", examID);
		
		//废弃exam对应的旧worklist文件
		WorklistContentManager.instance().removeWorklistFile(wlfile);
	}
	
	/**
	 * 获取启动工作列表服务的命令行参数
	 * 
	 * @param port
	 * @return
	 */
	public static String[] getCmdArgs(int port) {
		String[] commandLine = null;
		// A port of 0 yields null rather than a command.
		if (port == 0) {
			return commandLine;
		}
		// Result is binary path, port, -dfp and db root; for port 104 that is {bin root +
		// "wlmscpfs", "104", "-dfp", db root}.
		commandLine = new String[4];
		commandLine[0] = new StringBuilder().append(WorklistContentManager.instance().getWorklistBinRoot()).append("wlmscpfs").toString();
		commandLine[1] = String.valueOf(port);
		commandLine[2] = "-dfp";
		commandLine[3] = WorklistContentManager.instance().getWorklistDBRoot();
		return commandLine;
	}

	public static String getCmdLine(int port) {
		// Same parts as getCmdArgs joined by spaces, with " &" to run it in the background under a
		// shell; port 0 is not special here.
		return  new StringBuilder().append(WorklistContentManager.instance().getWorklistBinRoot()).append("wlmscpfs ").append(String.valueOf(port)).append(" -dfp ").append(
				WorklistContentManager.instance().getWorklistDBRoot()).append(" &").toString();
	}

	/**
	 * 获取创建worklist的时机，0出错；1当Exam被排程时;2当Exam到达时;3手动发起时
	 * @return
	 * 
	 */
	public static int getGenerateWorklistTime()
	{
		try
		{
			String creWorklist = ConfigUtil.getGlobalPropertyValue("worklistCreate");
			// A missing value or whenArrive gives 2, manually gives 3, and any other text gives 1;
			// 0 comes only when the lookup throws.
			if (creWorklist == null || creWorklist.equalsIgnoreCase("whenArrive")){
				return WHENARRIVE;
			}
			if(creWorklist.equalsIgnoreCase("manually")){
				return MANUALLY;
			}
			return WHENSCHEDULE;
		} catch (Exception e)
		{
			LOGGER.error(e.getMessage(), e);
		}
		return 0;
	}
	
	/**
	 * Get the worklist generate/delete action with given modality worklist ID.
	 * 
	 * @param modalityID
	 * @return
	 */
	public static int getGenerateWorklistActionByModalityID(int modalityID)
	{
		String createWorklistAction  = "";
		
		// The key is the ID as text, so 7 is looked up as "7"; a missing key leaves "" and the
		// method returns 0.
		if (!getAllModalityActions().containsKey(modalityID + ""))
			LOGGER.warn("there is not " + modalityID + " in Database!");
		else
			createWorklistAction = getAllModalityActions().get(modalityID + "");
		
		if(!"".equals(createWorklistAction)){
			if(createWorklistAction.equalsIgnoreCase("arrived")){
				return WHENARRIVE;
			}
			if(createWorklistAction.equalsIgnoreCase("schedule")){
				return WHENSCHEDULE;
			}
			//当数据库不是arrived、schedule的时候，都按照手动生成计划点处理
			return MANUALLY;
		}
		return 0;
		
	}

	public void generate(String examId, String userId) {
		String[] perfomStation = null;
		String scpAETitle = null;
		String scuAETitle = null;
		String wlstData = null;
		String generatedWLFileEntry = null;

		if (examId == null || "".equals(examId)) {
			LOGGER.error("Empty examId. Cannot Generate Worklist.");
			return;
		}
		
		perfomStation = workListDBInfoManager.getPerformedStationAETitle(examId);
		// Index 0 is the SCU title used to pick the rule, index 1 the SCP title that names the
		// output folder.
		scuAETitle = perfomStation[0];
		scpAETitle = perfomStation[1];

		wlstData = getWorkListData(examId, userId, scuAETitle);

		// With empty data and a non-empty SCP title the result is null, so the exam keeps its
		// stored entry.
		generatedWLFileEntry = generateWorkListFile(examId, userId, scpAETitle, wlstData);

		// Runs last, so the stored name changes only after a new file has been produced.
		updateWorkListFileEntryInRIS(examId, generatedWLFileEntry);

	}

	private void updateWorkListFileEntryInRIS(String examId, String generatedWLFileEntry) {
		String wlstOldEntry = null;
		
		// 更新生成的worklist文件名到ris数据库中
		wlstOldEntry = workListDBInfoManager.getExamWorklistEntry(examId);
		// Writes only when generation did not fail (null) and the entry changed; "" (no SCP) is
		// stored. The old file is discarded only after the database update succeeds, so a failed
		// update never orphans the stored name.
		if (generatedWLFileEntry != null
				&& (wlstOldEntry == null || !wlstOldEntry.equals(generatedWLFileEntry))) {
			if (workListDBInfoManager.setExamWorklistEntry(examId, generatedWLFileEntry))
			{
				// When nothing was stored before, wlstOldEntry is null and removeWorklistFile
				// returns without touching any file.
				LOGGER.info("Update worklist entry: " + generatedWLFileEntry + " to exam: " + examId);
				// 废弃旧有的worklist
				WorklistContentManager.instance().removeWorklistFile(wlstOldEntry);
			}
		}
	}

	private String generateWorkListFile(String examId, String userId, String scpAETitle, String wlstData) {
		String generatedWLFileEntry;
		// 生成写入worklist的文件
		generatedWLFileEntry = WorklistContentManager.instance().newWorklistFile(wlstData,scpAETitle);
		// Failure is only logged; the null or empty name is still returned to the caller, which
		// does not store a null one on the exam.
		if (generatedWLFileEntry == null || "".equals(generatedWLFileEntry)) {
			LOGGER.warn("Worklist file generation failed. Exam ID: " + examId
					+ ", User Id: " + userId);
		}

		LOGGER.info("worklist file name: " + generatedWLFileEntry);
		return generatedWLFileEntry;

	}

	private String getWorkListData(String examId, String userId,String scuAETitle) {
		ModalityRule modalityRule;
		String wlstData = "";
		Map<WorklistRule, String> wlrSegments;

		// 根据AE title,得到相关的worklist的规则
		modalityRule = ModalityWorkListRulePool.instance().getModalityRule(scuAETitle);
		// 从RIS数据库得到worklist中的数据
		wlrSegments = workListDBInfoManager.getWorklistData(examId, modalityRule);
		if (wlrSegments == null || wlrSegments.isEmpty()) {
			LOGGER.error("Cannot Gather Worklist Data from DB. Exam ID: " + examId
					+ ", User Id: " + userId);
		} else {
			// Runs only with a non-empty segment map, so "" is returned whenever no data was
			// found.
			wlstData = modalityRule.getDCMTKParameterDatas(wlrSegments);
			if(LOGGER.getLevel()== Level.INFO) {
				LOGGER.debug(wlstData);
			}
		}
		
		return wlstData;
	}

		
	/**
	 * Returns the old name when a stored non-null name differs from newWLFile and exactly one row
	 * was updated. It returns null when there is no row, the name is null or unchanged, or the
	 * count is not 1, and "" on any exception. The finally block closes the connection, statement
	 * and result set on every return.
	 */
	private String updateWorklistDBInfo(String newWLFile, String examId)
	{
		LOGGER.info("Updating the worklist file name for exam ["+examId+"] to '"+newWLFile+"'.");

		Connection con = ConnectionPool.getConnection();
		ResultSet rsWLName = null;
		PreparedStatement pstmt = null;
		String sql = null;
		String wlfile = null;
		int index = 1;
		try
		{
			sql = "select WLName from ExamInfo where ExamID=?";
			pstmt = con.prepareStatement(sql);
			pstmt.setString(index, examId);
			rsWLName = pstmt.executeQuery();
			if(rsWLName!=null && rsWLName.next())
			{
				wlfile = rsWLName.getString("WLName");
				if(wlfile != null && ! wlfile.equals(newWLFile)) 
				{
					sql = "update ExamInfo set WLName=? where ExamID=?";
					pstmt = con.prepareStatement(sql);
					index = 1;
					pstmt.setString(index++, newWLFile);
					pstmt.setString(index, examId);
					
					// the only case for wlfile is & should not be null
					return (wlfile !=null && pstmt.executeUpdate() == 1)?wlfile:null;
				}
			}
			LOGGER.info("No DB record for exam ["+examId+"]");
		} catch (Exception e)
		{
			LOGGER.error("Cannot update worklist file name for exam ["+examId+"] to '"+newWLFile+"'.", e);
			return "";
		} finally
		{
			DatabaseUtil.safeCloseAll(con, pstmt, rsWLName);
		}
		return null;
	}
	
	/**
	 * The pool and field info are set up before generation; the worker thread is not a daemon, so
	 * the JVM stays up until it finishes.
	 */
	public static void main(String[] args) {
		ConnectionPool.initConnectionPool();
		AllTableFieldInfo.getInstance();
		ImpWorklist worklist = new ImpWorklist();
		if(args.length>0){
			worklist.generateWorklist(args[0], "main entry");
		}
		
	}
}
