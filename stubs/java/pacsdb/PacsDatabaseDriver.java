/*
 * Stand-in for the PACS's database server (Sybase) as the PACS adapter reaches it through
 * ConnectionPool.getCPacsConnection (config/cpacs.properties' driver and URL): a JDBC driver for
 * jdbc:pacsdb:<MariaDB URL without its "jdbc:"> that hands every statement to MariaDB's (MySQL)
 * driver, except the two Sybase forms the adapter sends (PacsUtil, ReqClassMgr): "SET CHAINED OFF"
 * (unchained mode, which MariaDB's autocommit already is) is accepted and does nothing, and
 * "exec <procedure> <arguments>" runs CALL <procedure>(<arguments>), a stored procedure of
 * stubs/pacsdb/pacsdb.sql.
 */
package pacsdb;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PacsDatabaseDriver implements Driver {
	private static final String PREFIX = "jdbc:pacsdb:";
	private static final Pattern CHAINED_OFF = Pattern.compile("\\s*set\\s+chained\\s+off\\s*", Pattern.CASE_INSENSITIVE);
	private static final Pattern EXEC = Pattern.compile("\\s*exec(?:ute)?\\s+([\\w.]+)\\s*(.*?)\\s*",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	static {
		try {
			DriverManager.registerDriver(new PacsDatabaseDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	/** The statement MariaDB runs for the one given; null for one that does nothing. */
	static String translate(String sql) {
		if (CHAINED_OFF.matcher(sql).matches()) {
			return null;
		}
		Matcher exec = EXEC.matcher(sql);
		// A Sybase named argument such as @a = 1 is passed on as it is, so MariaDB reads it as a
		// comparison with a user variable, unlike Sybase, which binds it to parameter a.
		return exec.matches() ? "CALL " + exec.group(1) + "(" + exec.group(2) + ")" : sql;
	}

	/** The connection or statement, its SQL translated; statements it creates are wrapped too. */
	private static Object wrap(Class<?> type, Object target) {
		return Proxy.newProxyInstance(PacsDatabaseDriver.class.getClassLoader(), new Class<?>[] { type },
				(proxy, method, args) -> {
					String name = method.getName();
					if (name.equals("equals")) {
						return proxy == args[0];
					}
					if (args != null && args.length > 0 && args[0] instanceof String
							&& (name.startsWith("execute") || name.startsWith("prepare") || name.equals("addBatch"))) {
						args[0] = translate((String) args[0]);
						if (args[0] == null) {
							return method.getReturnType() == boolean.class ? false : 0;
						}
					}
					try {
						Object result = method.invoke(target, args);
						return name.equals("createStatement") ? wrap(Statement.class, result) : result;
					} catch (InvocationTargetException e) {
						throw e.getCause();
					}
				});
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		return (Connection) wrap(Connection.class, DriverManager.getConnection("jdbc:" + url.substring(PREFIX.length()), info));
	}

	@Override
	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(PREFIX);
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	@Override
	public int getMajorVersion() {
		return 1;
	}

	@Override
	public int getMinorVersion() {
		return 0;
	}

	@Override
	public boolean jdbcCompliant() {
		return false;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
