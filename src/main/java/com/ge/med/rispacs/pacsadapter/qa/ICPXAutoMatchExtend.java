/*
 * Extension point for CPX auto-matching that maps a PACS exam ID to the exam IDs to match.
 */
package com.ge.med.rispacs.pacsadapter.qa;

import java.util.List;

/**
 * Description Cpx 自动匹配时的扩展处理
 */
public interface ICPXAutoMatchExtend {
	public List<String> getMatchExams(String pacsExamID) ;
}
