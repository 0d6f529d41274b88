/*
 * Saves a film print task and its exam links in a single transaction. An ID of zero or less means
 * a new task: it is inserted, and the generated ID is stored on the task. Otherwise the existing
 * row is updated. Exam links are written, the transaction commits, and the unsynchronized message
 * is sent only after success.
 */
package com.ge.med.dragon.rispacs.ps.action;

import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.common.exception.CEException;
import com.ge.med.dragon.rispacs.ps.FilmPrintManager;
import com.ge.med.dragon.rispacs.ps.FilmPrintTask;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.SQLException;

public class InsertToDBAction extends AbstractPrintFilmAction {

	public InsertToDBAction(FilmPrintTask task) {
		super(task);
	}

	@Override
	public void execute() throws CEException  {
		int filmPrintID = getTask().getFilmPrintID();
		getTask().setErrorInfo(""); // Clear error info when submit

		Connection conn = null;
		try {
			conn = ConnectionPool.getConnection();
			conn.setAutoCommit(false);
			// The ID found here is also the one the exam links below are written with.
			if (filmPrintID <= 0) {
				filmPrintID = FilmPrintManager.getInstance()
						.insertFilmPrintTask(this.getTask(), conn);
				getTask().setFilmPrintID(filmPrintID);
			} else {
				FilmPrintManager.getInstance().updateFilmPrintTask(
						this.getTask(), conn);
			}
			String[] examIds = this.getTask().getExamIDs();
			if (examIds.length > 0) {
				FilmPrintManager.getInstance().insertExamFilmPrint(filmPrintID,
						examIds, conn);
			}
			// The insert or update and the exam links become visible together only at this commit.
			conn.commit();
		} catch (SQLException e) {
				throw new CEException(e.getMessage());
		} finally {
			DatabaseUtil.safeCloseConnection(conn);
		}

		// Reached only when no SQLException was thrown, since that case throws a CEException
		// above.
		sendMessage();
	}
}
