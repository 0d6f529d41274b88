package com.ge.med.dragon.rispacs.domain;

import com.ge.med.dragon.date.Age;
import com.ge.med.dragon.rispacs.domain.reporting.Report;

import java.util.ArrayList;
import java.util.List;

/**
 * An order (row of OrderInfo) with its exams.
 */
public class Order {

	/**
	 * Status of an exam that has been examed and waits for its report.
	 */
	private static final int EXAMED = 3;

	private int orderID;

	/**
	 * The patient's age when the order was placed.
	 */
	private Age age;

	private List exams = new ArrayList();

	public int getOrderID() {
		return orderID;
	}

	public void setOrderID(int orderID) {
		this.orderID = orderID;
	}

	public Age getAge() {
		return age;
	}

	public void setAge(Age age) {
		this.age = age;
	}

	public List getExams() {
		return exams;
	}

	public void setExams(List exams) {
		// The list given is kept, not copied. Null becomes an empty list.
		this.exams = exams == null ? new ArrayList() : exams;
	}

	/**
	 * The exams of this order that may be written in the given report: examed, held by nobody,
	 * and without a report or already in this one.
	 */
	public List<Exam> getAvailableExams(Report report) {
		List<Exam> availableExams = new ArrayList<Exam>();
		for (Object object : exams) {
			Exam exam = (Exam) object;
			if (exam.getStatus() == EXAMED && exam.getLocked() == 0
					&& (exam.getReportID() == 0 || exam.getReportID() == report.getReportID())) {
				availableExams.add(exam);
			}
		}
		return availableExams;
	}
}
