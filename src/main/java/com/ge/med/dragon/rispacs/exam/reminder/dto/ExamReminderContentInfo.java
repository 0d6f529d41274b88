package com.ge.med.dragon.rispacs.exam.reminder.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * Text of a reminder message with "{n}" placeholders, and the exam tags that fill them:
 * parameter i fills "{i+1}".
 */
public class ExamReminderContentInfo {
	private int contentId;

	private String content;

	/**
	 * Example: content "Exam {1} at {2}" with parameters tagA, tagB; tagA fills {1}. The setter
	 * keeps whatever list it gets, including null.
	 */
	private List<String> parameters = new ArrayList<String>();

	public int getContentId() {
		return contentId;
	}

	public void setContentId(int contentId) {
		this.contentId = contentId;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public List<String> getParameters() {
		return parameters;
	}

	public void setParameters(List<String> parameters) {
		this.parameters = parameters;
	}

}
