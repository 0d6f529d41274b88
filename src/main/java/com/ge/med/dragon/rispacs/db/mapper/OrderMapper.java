/*
 * Maps OrderInfo rows to Order objects and parses the patient's exam age from its archive text
 * form. A lookup by order ID also attaches that order's exams, while a lookup by exam ID joins
 * through ExamInfo and returns the order alone.
 */
package com.ge.med.dragon.rispacs.db.mapper;

import com.ge.med.dragon.date.Age;
import com.ge.med.dragon.rispacs.domain.Order;
import com.ge.med.dragon.text.ArchiveAgeFormat;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

public final class OrderMapper extends AbstractMapper {
	/**
	 * The left join keeps the exam row even when no order matches, so doLoad then sees null
	 * OrderInfo columns. limit 1 keeps at most one row.
	 */
	private static final String FIND_EXAMID_STATEMENT = "select * from ExamInfo left join OrderInfo on OrderInfo.OrderId=ExamInfo.OrderID where ExamInfo.ExamID=? limit 1";
	private static final String FIND_STATEMENT = "select * from OrderInfo where OrderID=?";

	private static OrderMapper instance;

	private OrderMapper() {
	}

	public static OrderMapper instance() {
		if (instance == null) {
			instance = new OrderMapper();
		}
		return instance;
	}

	@Override
	protected Object getEmptyObject() {
		return new Order();
	}

	public Order find(int orderID) throws SQLException {
		Order order = (Order) abstractFind(FIND_STATEMENT, orderID);
		// Exams are attached even when the order is not found, because abstractFind returns an
		// empty Order rather than null.
		List examList = ExamMapper.instance().findByOrderID(orderID);
		order.setExams(examList);
		return order;
	}

	public Order findByExamID(int examID) throws SQLException {
		return (Order) abstractFind(FIND_EXAMID_STATEMENT, examID);
	}

	@Override
	protected Object doLoad(ResultSet result) throws SQLException {
		Order order = new Order();
		// Table-qualified column names resolve in both the plain and the joined query.
		order.setOrderID(result.getInt("OrderInfo.OrderID"));
		String ageString = result.getString("OrderInfo.PatientExamAge");
		ArchiveAgeFormat archiveAgeFormat = new ArchiveAgeFormat();
		Age age = archiveAgeFormat.parse(ageString);
		order.setAge(age);
		return order;
	}

	@Override
	protected void doUpdate(PreparedStatement pstmt, Object obj) throws SQLException {
	}
}
