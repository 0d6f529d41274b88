/*
 * Service implementation that toggles quality indicators for an exam and lists them. A code not
 * yet stored for the exam is inserted; an existing code is updated when it is mark and deleted
 * otherwise. SQLException from the DAO is logged and rethrown as ServException.
 */
package com.ge.med.dragon.rispacs.qa.mobile;

import com.ge.med.ServException;

import java.sql.SQLException;
import java.util.List;

import org.apache.log4j.Logger;

public class ImplExamConditionSummary implements ExamConditionSummaryMgmtOperations{
	private final Logger logger=Logger.getLogger(ImplExamConditionSummary.class);
	private ExamConditionSummaryDao conditionSummaryDao = new ExamConditionSummaryDao();
	@Override
	public int addOrDeleteExamConditionSummary(ExamConditionSummary examconditionsummary) throws ServException {
		int generaterid=-1;
		try {
			// The exam id is parsed as an int; a non-numeric value throws NumberFormatException,
			// which this catch does not handle.
			if(!conditionSummaryDao.isContains(Integer.parseInt(examconditionsummary.getExamid()),examconditionsummary.getCode())){
				int examid = Integer.parseInt(examconditionsummary.getExamid());
				generaterid = conditionSummaryDao.addConditionSummary(examid, examconditionsummary.getCode(), examconditionsummary.getContent());
			}else{
				 //已存在：mark 更新内容，其他删除
				 int id=Integer.parseInt(examconditionsummary.getId());
				 // The row id for the update or delete comes from the request, not from the
				 // isContains lookup. An existing mark entry is updated and its id returned; any
				 // other existing code is deleted and -1 is returned.
				 if("mark".equals(examconditionsummary.getCode())){
					 generaterid = conditionSummaryDao.updateExamConditionSummaryMark(id, examconditionsummary.getContent());
				 }else{
					 conditionSummaryDao.deleteConditionSummary(id);
				 }
			}
		} catch (SQLException e) {
			logger.error(e.getMessage(),e);
			throw new ServException(e.getMessage());
		}
		return generaterid;
	}

	@Override
	public ExamConditionSummary[] queryExamConditionSummary(String examid) throws ServException {
		ExamConditionSummary[] examConditionSummaries = null;
		try {
			List<ExamConditionSummary> arr = conditionSummaryDao.queryExamConditionSummaries(examid);
			// The array is sized to the list, so toArray fills it in place and no new array is
			// allocated.
			examConditionSummaries = new ExamConditionSummary[arr.size()];
			arr.toArray(examConditionSummaries);
		} catch (SQLException e) {
			// Passing the exception as the message logs only its text, without a stack trace,
			// unlike the add path.
			logger.error(e);
			throw new ServException(e.getMessage());
		}
		return examConditionSummaries;
	}
	
	@Override
	public ExamConditionSummaryDic[] queryExamConditionSummaryDics() throws ServException {
		ExamConditionSummaryDic[] examConditionSummaryDics = null;
		try {
			List<ExamConditionSummaryDic> arr = conditionSummaryDao.queryExamConditionSummaryDics();
			examConditionSummaryDics = new ExamConditionSummaryDic[arr.size()];
			arr.toArray(examConditionSummaryDics);
		} catch (SQLException e) {
			logger.error(e);
			throw new ServException(e.getMessage());
		}
		return examConditionSummaryDics;
	}
}
