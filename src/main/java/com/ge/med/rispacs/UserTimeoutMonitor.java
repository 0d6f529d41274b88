/*
 * Periodically brings the Status column of UserManagement in line with the in-memory list of
 * online users. Users in the list move from active to online, and online users not in the list
 * move back to active. The monitor registers itself with ThreadMonitor and starts as soon as it is
 * constructed, building its periodic task through its own create method. Each task run reports
 * liveness before doing any database work.
 */
package com.ge.med.rispacs;

import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.common.util.HAServerTypeHelper;
import com.ge.med.dragon.rispacs.management.AbstractAliveNotifyRunnable;
import com.ge.med.dragon.rispacs.management.IAliveNotifyRunnable;
import com.ge.med.dragon.rispacs.management.IMonitoredThread;
import com.ge.med.dragon.rispacs.management.IRunnableFactory;
import com.ge.med.dragon.rispacs.management.ThreadMonitor;
import com.ge.med.dragon.rispacs.management.TimerMonitoredThread;
import com.ge.med.login.UserActivityContainer;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class UserTimeoutMonitor extends
		TimerMonitoredThread<IAliveNotifyRunnable> implements
		IRunnableFactory<IAliveNotifyRunnable> {
	
	private static final Logger LOGGER = Logger.getLogger(UserTimeoutMonitor.class);
	
	private static final int MAX_UNACTIVE_TIME = 5;
	
	private static final int MILLS_OF_SECOND = 1000;
	
	private static final int SECONDS_OF_MINUTE = 60;
	
	private static final String USER_TIMEOUT_MONITOR_NAME = "UserTimeOut Monitor";
	
	private int seconds;

	public UserTimeoutMonitor(int seconds) {
		// The factory is passed as null because this cannot be referenced in a super call;
		// setRunnableFactory installs this object right after, before start.
		super(USER_TIMEOUT_MONITOR_NAME, (IRunnableFactory<IAliveNotifyRunnable>) null, 0L, seconds * MILLS_OF_SECOND);
		this.setRunnableFactory(this);
		this.seconds = seconds;
		ThreadMonitor.getInstance().addThread(this);
		this.start();
		LOGGER.info("User timeout monitor start successful.");
	}
	
	/**
	 * set a time task to check active time
	 */
	public IAliveNotifyRunnable create(IMonitoredThread monitoredThread) 
	{
		return new UserTimeoutTimeTask();
	}

	class UserTimeoutTimeTask extends AbstractAliveNotifyRunnable {

		@Override
		public void run() {
			LOGGER.debug("UserTimeoutMonitor run.");
			// Liveness is reported before the backup check, so a backup server still looks alive
			// to the monitor while it skips the updates.
			this.notifyThreadIsAlive();
			if (HAServerTypeHelper.isBackupServer())
			{
			    return;
			}
			updateDataBase();
		}

		@Override
		public synchronized void close() {
			super.close();
		}

		public long getMaxPeriod() {
			// The allowed gap between liveness reports is twice the check interval, e.g. 30
			// seconds gives 60000 ms.
			return 2 * seconds * MILLS_OF_SECOND;
		}

		protected synchronized void updateDataBase() {
			// The list is read once and used for both updates so they agree on the same set of
			// users.
			List<Integer> onlineUserList = UserActivityContainer.getInstance()
					.getOnlineUserList();

			Connection connection = null;

			try {
				connection = ConnectionPool.getConnection();

				// Both updates run in one transaction: any failure rolls back both, and
				// auto-commit is restored before the connection is closed.
				DatabaseUtil.safeSetAutoCommit(connection, false);

				// update online user status if it already logged in.
				updateOnlineUserStatus(onlineUserList, connection);

				// update offline user status.
				updateOfflineUserStatus(onlineUserList, connection);

				connection.commit();
			} catch (Exception e) {
				DatabaseUtil.safeRollback(connection);
				LOGGER.error(e.getMessage(),e);
			} finally {
				DatabaseUtil.safeSetAutoCommit(connection, true);
				DatabaseUtil.safeCloseConnection(connection);
			}
		}

		private void updateOfflineUserStatus(List<Integer> onlineUserList,
				Connection connection) throws SQLException {
			String sql = "UPDATE UserManagement SET Status = 'active' WHERE Status = 'online'";

			PreparedStatement ps = null;

			try {
				// With an empty list every online user goes back to active; otherwise the IDs are
				// joined into the query, e.g. [3, 7] gives NOT IN (3,7).
				if (!onlineUserList.isEmpty()) {
					sql += " AND UserID NOT IN ("
							+ StringUtils.join(onlineUserList, ",") + ")";
				}
				ps = connection.prepareStatement(sql);
				ps.executeUpdate();
			} finally {
				DatabaseUtil.safeCloseStatement(ps);
			}
		}

		private void updateOnlineUserStatus(List<Integer> onlineUserList,
				Connection connection) throws SQLException {
			// An empty list is skipped because IN () would not be valid SQL.
			if (onlineUserList.isEmpty()) {
				return;
			}

			String sql = "UPDATE UserManagement SET Status = 'online' WHERE Status = 'active' AND UserID IN ("
					+ StringUtils.join(onlineUserList, ",") + ")";

			PreparedStatement ps = null;

			try {
				ps = connection.prepareStatement(sql);
				ps.executeUpdate();
			} finally {
				DatabaseUtil.safeCloseStatement(ps);
			}
		}
	}
}
