/*
 * Web service endpoint for billing data. It reads active price catalogue entries, lists an order's
 * exam prices with their procedure step details, proposes and reads back the drugs chosen for an
 * exam, and saves a new selection. Every method takes its own connection from ConnectionPool and
 * passes it to DatabaseUtil in a finally block. Each read method logs any exception and returns
 * null, so null means failure while an empty array means no rows. getDefaultDrugs proposes drugs
 * from ProcedureStepPriceInfo, updateSelectedDrug replaces an exam's PayInfo rows in one
 * transaction, and getDrugs reads those rows back in the same SelDrug shape.
 */
package com.ge.med.dragon.rispacs.billing;

import com.ge.med.connection.ConnectionPool;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.jws.WebService;

import org.apache.log4j.Logger;

@WebService(
        name = "BillingService",
        endpointInterface = "com.ge.med.dragon.rispacs.billing.BillOperations", 
        targetNamespace = "http://med.ge.com/rispacs/"
)
public class ImplBilling implements BillOperations {

	private static final Logger LOGGER = Logger.getLogger(ImplBilling.class);

	/**
	 * Returns every PriceInfo row whose Status is 'active' as a Drug, or an empty array when none
	 * match. The column mapping is not one-to-one by name: HISPriceID becomes code, PriceProperty
	 * becomes description and PriceType becomes name.
	 */
	public Drug[] returnAll() {
		String sql = "select PriceInfoID, PriceProperty, PriceType, "
				+ "PriceNumber, PriceUnit, HISPriceID, PyAbbr "
				+ "from PriceInfo where Status = 'active'";
		LOGGER.debug(sql);

		Connection con = ConnectionPool.getConnection();
		Statement stmt = null;
		ResultSet rs = null;
		List<Drug> allDrugs = new ArrayList<Drug>();
		try {
			stmt = con.createStatement();
			rs = stmt.executeQuery(sql);
			while (rs.next()) {
				Drug drug = new Drug();
				drug.code = rs.getString("HISPriceID");
				drug.description = rs.getString("PriceProperty");
				drug.name = rs.getString("PriceType");
				drug.price = rs.getFloat("PriceNumber");
				drug.pyAbbr = rs.getString("PyAbbr");
				drug.uid = rs.getInt("PriceInfoID");
				drug.unit = rs.getString("PriceUnit");
				allDrugs.add(drug);
			}
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return null;
		} finally {
			// The finally block also runs on the early null return, so the connection is handed
			// back on every exit path.
			DatabaseUtil.safeCloseAll(con, stmt, rs);
		}
		return allDrugs.toArray(new Drug[allDrugs.size()]);
	}

	/**
	 * Builds one ExamPriceItem per ExamInfo row of the order, pairing the exam's price state with
	 * its procedure step. Each step is fetched by a second query on the same connection while the
	 * outer result set is still open.
	 */
	public ExamPriceItem[] getOrderExamPrices(String orderID) {
		String sql = "select ExamID, ProcedureStepID, Priced, ExamPrice "
				+ "from ExamInfo where OrderID=?";
		LOGGER.debug(sql);

		Connection con = ConnectionPool.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<ExamPriceItem> exams = new ArrayList<ExamPriceItem>();
		try {
			stmt = con.prepareStatement(sql);
			stmt.setString(1, orderID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				ExamPriceItem item = new ExamPriceItem();
				ExamPriceInfo exam = new ExamPriceInfo();
				exam.billed = rs.getBoolean("Priced");
				exam.examID = rs.getInt("ExamID");
				// ExamPrice is read as a double and narrowed to float, so a stored 12.345678901
				// comes back as roughly 12.345679.
				exam.price = (float) rs.getDouble("ExamPrice");

				String psID = rs.getString("ProcedureStepID");
				// for procedure step
				ProcedureStepInfo psInfo = new ProcedureStepInfo();
				String sqlPS = "Select ProcedureStepName, "
						+ "ProcedureStepDescriptions, "
						+ "ProcedureStepContrastAgent, HISPriceID, "
						+ "HISPriceAmount, ProcedureStepID from ProcedureStepInfo "
						+ "where ProcedureStepID=" + psID;
				ResultSet rsPS = null;
				Statement stmtPS = null;
				try {
					stmtPS = con.createStatement();
					rsPS = stmtPS.executeQuery(sqlPS);
					// When no ProcedureStepInfo row matches, psInfo keeps its default field values
					// and the exam is still added to the result.
					if (rsPS.next()) {
						psInfo.defaultPrice = rsPS.getDouble("HISPriceAmount");
						psInfo.description = rsPS
								.getString("ProcedureStepDescriptions");
						psInfo.id = rsPS.getInt("ProcedureStepID");
						psInfo.name = rsPS.getString("ProcedureStepName");
						psInfo.priceID = rsPS.getString("HISPriceID");
						// The ProcedureStepContrastAgent column is stored in procedureCode.
						psInfo.procedureCode = rsPS
								.getString("ProcedureStepContrastAgent");
					}
				} finally {
					DatabaseUtil.safeCloseResultSet(rsPS);
					DatabaseUtil.safeCloseStatement(stmtPS);
				}
				item.epInfo = exam;
				item.psInfo = psInfo;
				exams.add(item);
			}
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return null;
		} finally {
			DatabaseUtil.safeCloseAll(con, stmt, rs);
		}

		return exams.toArray(new ExamPriceItem[exams.size()]);
	}

	/**
	 * Proposes drugs for an exam from the defaults configured on its procedure step. It returns
	 * null when examID is not a number, when no ExamInfo row exists, or on any database error. It
	 * returns an empty array when the step has no defaults.
	 */
	public SelDrug[] getDefaultDrugs(String examID) {
		Connection con = ConnectionPool.getConnection();
		Statement stmt = null;
		ResultSet rs = null;
		List<SelDrug> selDrugs = new ArrayList<SelDrug>();

		Statement stmt2 = null;
		ResultSet rs2 = null;
		try {
			// get procedure step ID
			String sql = "select ProcedureStepID from ExamInfo where ExamID ="
					+ Integer.parseInt(examID);
			LOGGER.debug(sql);
			String psID = null;
			stmt = con.createStatement();
			rs = stmt.executeQuery(sql);
			// The first result set is closed here before the same Statement runs the second query.
			// The finally block still runs on the early null return.
			try {
				if (rs.next()) {
					psID = rs.getString(1);
				} else {
					return null;
				}
			} finally {
				DatabaseUtil.safeCloseResultSet(rs);
			}

			sql = "select PriceInfoID, DefaultQuantity from "
					+ "ProcedureStepPriceInfo where ProcedureStepID=" + psID;
			LOGGER.debug(sql);
			rs = stmt.executeQuery(sql);
			// Each default row becomes a PayItem carrying the parsed exam ID, the price entry and
			// the default quantity, joined to its PriceInfo entry.
			while (rs.next()) {
				PayItem item = new PayItem();
				item.examID = Integer.parseInt(examID);
				item.priceInfoID = rs.getInt("PriceInfoID");
				item.quantity = rs.getFloat("DefaultQuantity");

				String sql2 = "select PriceInfoID, PriceProperty, "
						+ "PriceType, PriceNumber, PriceUnit, HISPriceID, PyAbbr "
						+ "from PriceInfo where PriceInfoID="
						+ String.valueOf(item.priceInfoID);

				try {
					stmt2 = con.createStatement();
					rs2 = stmt2.executeQuery(sql2);

					Drug drug = new Drug();
					// A missing PriceInfo row leaves an empty Drug paired with the item instead of
					// skipping it.
					if (rs2.next()) {
						drug.code = rs2.getString("HISPriceID");
						drug.description = rs2.getString("PriceProperty");
						drug.name = rs2.getString("PriceType");
						drug.price = rs2.getFloat("PriceNumber");
						drug.pyAbbr = rs2.getString("PyAbbr");
						drug.uid = rs2.getInt("PriceInfoID");
						drug.unit = rs2.getString("PriceUnit");
					}

					SelDrug selDrug = new SelDrug();
					selDrug.item = item;
					selDrug.selectedDrug = drug;
					selDrugs.add(selDrug);
				} finally {
					DatabaseUtil.safeCloseAll(null, stmt2, rs2);
				}
			}

		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return null;
		} finally {
			DatabaseUtil.safeCloseAll(con, stmt, rs);
		}

		return selDrugs.toArray(new SelDrug[selDrugs.size()]);
	}

	/**
	 * Replaces an exam's saved drug list and updates its price and billed flag as one unit:
	 * delete, update, then insert. It returns true only after the commit succeeds. An examID of 0
	 * returns false before any statement runs.
	 */
	public boolean updateSelectedDrug(PayItem[] items, ExamPriceInfo epInfo) {
		Connection con = ConnectionPool.getConnection();
		Statement stmt = null;
		try {
			// open transaction
			con.setAutoCommit(false);

			if (epInfo.examID == 0) {
				return false;
			}
			String examID = String.valueOf(epInfo.examID);

			String sql = "delete from PayInfo where ExamID =" + examID;
			LOGGER.debug(sql);
			stmt = con.createStatement();
			stmt.executeUpdate(sql);

			// For example, a price of 12.5 with billed true on exam 7 produces "update ExamInfo
			// set ExamPrice=12.5, Priced=1 where ExamID=7".
			sql = "update ExamInfo set ExamPrice=";
			sql += String.valueOf(epInfo.price);
			sql += ", Priced=";
			if (epInfo.billed) {
				sql += "1";
			} else {
				sql += "0";
			}
			sql += " where ExamID=";
			sql += examID;
			LOGGER.debug(sql);
			stmt.executeUpdate(sql);

			// Each inserted row uses the item's own examID, not epInfo.examID. A null items array
			// throws here, which rolls back the delete and update and returns false.
			for (PayItem item : items) {
				sql = "insert into PayInfo "
						+ "(Quantity, PriceInfoID, ExamID) values (";
				sql += String.valueOf(item.quantity);
				sql += ", ";
				sql += String.valueOf(item.priceInfoID);
				sql += ", ";
				sql += String.valueOf(item.examID);
				sql += ")";
				stmt.executeUpdate(sql);
			}

			con.commit();
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			// do rollback
			try {
				con.rollback();
			} catch (SQLException e1) {
				LOGGER.error(e1.getMessage(), e1);
				return false;
			}
			return false;
		} finally {
			// restore to auto commit mode
			DatabaseUtil.safeSetAutoCommit(con, true);
			DatabaseUtil.safeCloseStatement(stmt);
			DatabaseUtil.safeCloseConnection(con);
		}
		return true;
	}

	/**
	 * Reads back the drugs saved for an exam by updateSelectedDrug. The result has the same
	 * SelDrug shape as getDefaultDrugs, but quantities come from PayInfo.Quantity instead of
	 * DefaultQuantity.
	 */
	public SelDrug[] getDrugs(String examID) {
		Connection con = ConnectionPool.getConnection();
		Statement stmt = null;
		ResultSet rs = null;
		List<SelDrug> selDrugs = new ArrayList<SelDrug>();
		try {
			String sql = "select PriceInfoID, Quantity from PayInfo where ExamID="
					+ Integer.parseInt(examID);
			LOGGER.debug(sql);
			stmt = con.createStatement();
			rs = stmt.executeQuery(sql);
			while (rs.next()) {
				PayItem item = new PayItem();
				item.examID = Integer.parseInt(examID);
				item.priceInfoID = rs.getInt("PriceInfoID");
				item.quantity = rs.getFloat("Quantity");

				Drug drug = new Drug();
				String sql2 = "select PriceInfoID, PriceProperty, PriceType, "
						+ "PriceNumber, PriceUnit, HISPriceID, PyAbbr from PriceInfo "
						+ "where PriceInfoID="
						+ String.valueOf(item.priceInfoID);
				ResultSet rs2 = null;
				Statement stmt2 = null;
				try {
					stmt2 = con.createStatement();
					rs2 = stmt2.executeQuery(sql2);
					// As in getDefaultDrugs, a PriceInfo entry that no longer exists yields an
					// empty Drug for that item.
					if (rs2.next()) {
						drug.code = rs2.getString("HISPriceID");
						drug.description = rs2.getString("PriceProperty");
						drug.name = rs2.getString("PriceType");
						drug.price = rs2.getFloat("PriceNumber");
						drug.pyAbbr = rs2.getString("PyAbbr");
						drug.uid = rs2.getInt("PriceInfoID");
						drug.unit = rs2.getString("PriceUnit");
					}
				} finally {
					DatabaseUtil.safeCloseResultSet(rs2);
					DatabaseUtil.safeCloseStatement(stmt2);
				}
				SelDrug selDrug = new SelDrug();
				selDrug.item = item;
				selDrug.selectedDrug = drug;
				selDrugs.add(selDrug);
			}
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return null;
		} finally {
			DatabaseUtil.safeCloseAll(con, stmt, rs);
		}
		return selDrugs.toArray(new SelDrug[selDrugs.size()]);
	}

}
