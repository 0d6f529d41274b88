/*
 * Stand-in for the JNDI context factory of the OC4J application client (Oracle's "evermind"
 * server library), through which com.ge.med.rispacs.pacsadapter.cat.ServiceLocator reaches the
 * PACS's EJB services. No registry serves that library and no PACS runs here: the context this
 * factory gives binds, under the PACS's rumba.service names, a Home of each com.ge.med.rumba
 * service stand-in, whose create() gives a Remote that keeps what it is sent in memory, in this
 * JVM, where a test reads it (USERS, SECURITY, PHYSICIANS), or, for the exam procedures
 * (EXAM_PROCEDURES), in the PACS's database, where the SAT requests keep them too. Value objects are
 * copied in and out by serialization, as a remote call would, so a caller's object is never
 * changed by the service. The provider URL and credentials of the environment are not used.
 */
package com.evermind.server;

import com.ge.med.connection.ConnectionPool;
import com.ge.med.rumba.dataeditor.enterprisestructure.service.ejb.EnterpriseStructureMaintenanceSvcHome;
import com.ge.med.rumba.dataeditor.enterprisestructure.service.ejb.EnterpriseStructureMaintenanceSvcRemote;
import com.ge.med.rumba.dataeditor.examprocedure.service.ejb.ExamProcedureMaintenanceSvcHome;
import com.ge.med.rumba.dataeditor.examprocedure.service.ejb.ExamProcedureMaintenanceSvcRemote;
import com.ge.med.rumba.dataeditor.examprocedure.valueobject.ExamProcedureCompositeVO;
import com.ge.med.rumba.dataeditor.examprocedure.valueobject.ExamProcedureDetailVO;
import com.ge.med.rumba.dataeditor.physmaint.service.ejb.PhysicianMaintenanceSvcHome;
import com.ge.med.rumba.dataeditor.physmaint.service.ejb.PhysicianMaintenanceSvcRemote;
import com.ge.med.rumba.dataeditor.physmaint.valueobject.CompositePhysicianVO;
import com.ge.med.rumba.dataeditor.usermaint.service.ejb.UserFunctionMaintenanceSvcHome;
import com.ge.med.rumba.dataeditor.usermaint.service.ejb.UserFunctionMaintenanceSvcRemote;
import com.ge.med.rumba.dataeditor.usermaint.valueobject.CompositeUserVO;
import com.ge.med.rumba.framework.exception.ObjNotFoundException;
import com.ge.med.rumba.framework.security.service.ejb.PrEncryption;
import com.ge.med.rumba.framework.security.service.ejb.SecuritySvcHome;
import com.ge.med.rumba.framework.security.service.ejb.SecuritySvcRemote;
import com.ge.med.rumba.valueobject.security.UserVO;
import com.ge.med.util.DatabaseUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.EJBHome;
import javax.ejb.EJBMetaData;
import javax.ejb.Handle;
import javax.ejb.HomeHandle;
import javax.naming.Context;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.spi.InitialContextFactory;

public class ApplicationClientInitialContextFactory implements InitialContextFactory {

	/** The PACS's exam procedures (rumba.service.ExamProcedureMaintenanceSvc). */
	public static final ExamProcedureService EXAM_PROCEDURES = new ExamProcedureService();

	/** The PACS's users (rumba.service.UserFunctionMaintenanceSvc). */
	public static final UserService USERS = new UserService();

	/** Password changes, made on USERS (rumba.service.SecuritySvc). */
	public static final SecurityService SECURITY = new SecurityService();

	/** The PACS's physicians (rumba.service.PhysicianMaintenanceSvc). */
	public static final PhysicianService PHYSICIANS = new PhysicianService();

	/** The enterprise structure service, which the adapter only looks up. */
	public static final EnterpriseStructureService ENTERPRISE_STRUCTURE = new EnterpriseStructureService();

	/** The bindings of the PACS's naming service, in the order list("") gives them. */
	private static final Map<String, Object> BINDINGS = new LinkedHashMap<String, Object>();

	static {
		BINDINGS.put("rumba.service.ExamProcedureMaintenanceSvc", new ExamProcedureHome());
		BINDINGS.put("rumba.service.UserFunctionMaintenanceSvc", new UserHome());
		BINDINGS.put("rumba.service.EnterpriseStructureMaintenanceSvc", new EnterpriseStructureHome());
		BINDINGS.put("rumba.service.SecuritySvc", new SecurityHome());
		BINDINGS.put("rumba.service.PhysicianMaintenanceSvc", new PhysicianHome());
	}

	public Context getInitialContext(Hashtable<?, ?> environment) throws NamingException {
		final Hashtable<Object, Object> env = new Hashtable<Object, Object>(environment);
		// lookup, list, getEnvironment and close are served; the other members of Context change
		// or browse the naming service in ways the adapter never does.
		return (Context) Proxy.newProxyInstance(Context.class.getClassLoader(), new Class[] { Context.class },
				new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
						String name = method.getName();
						if ("lookup".equals(name)) {
							// Only the whole string is matched against the flat names in BINDINGS,
							// with no sub-contexts. An empty name gives NameNotFoundException
							// here, while a JNDI context gives a new instance of itself for
							// lookup("").
							Object bound = BINDINGS.get(String.valueOf(args[0]));
							if (bound == null) {
								throw new NameNotFoundException(args[0] + " not found");
							}
							return bound;
						} else if ("list".equals(name)) {
							// The name passed to list is ignored and every binding is listed. A
							// JNDI context lists only the named context, and throws
							// NotContextException for a name bound to something other than a
							// context.
							List<NameClassPair> pairs = new ArrayList<NameClassPair>();
							for (Map.Entry<String, Object> e : BINDINGS.entrySet()) {
								pairs.add(new NameClassPair(e.getKey(), e.getValue().getClass().getName()));
							}
							return new ListEnumeration(pairs.iterator());
						} else if ("getEnvironment".equals(name)) {
							return env;
						} else if ("close".equals(name)) {
							return null;
						} else if ("toString".equals(name)) {
							return "PACS stand-in context " + env.get(Context.PROVIDER_URL);
						} else if ("hashCode".equals(name)) {
							return Integer.valueOf(System.identityHashCode(proxy));
						} else if ("equals".equals(name)) {
							return Boolean.valueOf(proxy == args[0]);
						}
						throw new OperationNotSupportedException(name + " is not supported by the PACS stand-in");
					}
				});
	}

	/** A copy of value, as a remote call would pass it. */
	@SuppressWarnings("unchecked")
	static <T> T copy(T value) throws RemoteException {
		if (value == null) {
			return null;
		}
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(value);
			out.close();
			return (T) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		} catch (IOException e) {
			throw new RemoteException("cannot pass " + value.getClass().getName(), e);
		} catch (ClassNotFoundException e) {
			throw new RemoteException("cannot pass " + value.getClass().getName(), e);
		}
	}

	private static class ListEnumeration implements NamingEnumeration<NameClassPair> {
		private final Iterator<NameClassPair> it;

		ListEnumeration(Iterator<NameClassPair> it) {
			this.it = it;
		}

		public boolean hasMore() {
			return it.hasNext();
		}

		public NameClassPair next() {
			return it.next();
		}

		public boolean hasMoreElements() {
			return it.hasNext();
		}

		public NameClassPair nextElement() {
			return it.next();
		}

		public void close() {
		}
	}

	/** The EJBHome members that no caller uses. */
	public abstract static class StandInHome implements EJBHome {
		public void remove(Handle handle) throws RemoteException {
			throw new RemoteException("remove is not supported by the PACS stand-in");
		}

		public void remove(Object primaryKey) throws RemoteException {
			throw new RemoteException("remove is not supported by the PACS stand-in");
		}

		public EJBMetaData getEJBMetaData() throws RemoteException {
			throw new RemoteException("getEJBMetaData is not supported by the PACS stand-in");
		}

		public HomeHandle getHomeHandle() throws RemoteException {
			throw new RemoteException("getHomeHandle is not supported by the PACS stand-in");
		}
	}

	public static class ExamProcedureHome extends StandInHome implements ExamProcedureMaintenanceSvcHome {
		public ExamProcedureMaintenanceSvcRemote create() {
			return EXAM_PROCEDURES;
		}
	}

	public static class UserHome extends StandInHome implements UserFunctionMaintenanceSvcHome {
		public UserFunctionMaintenanceSvcRemote create() {
			return USERS;
		}
	}

	public static class SecurityHome extends StandInHome implements SecuritySvcHome {
		public SecuritySvcRemote create() {
			return SECURITY;
		}
	}

	public static class PhysicianHome extends StandInHome implements PhysicianMaintenanceSvcHome {
		public PhysicianMaintenanceSvcRemote create() {
			return PHYSICIANS;
		}
	}

	public static class EnterpriseStructureHome extends StandInHome implements EnterpriseStructureMaintenanceSvcHome {
		public EnterpriseStructureMaintenanceSvcRemote create() {
			return ENTERPRISE_STRUCTURE;
		}
	}

	/**
	 * Exam procedures, kept where the PACS keeps them: in its database (config/cpacs.properties, reached
	 * as the adapter does, here the stand-in stubs/pacsdb), in pacs_exam_procedure, whose rows the SAT
	 * request AddUpdateExamProc writes too. A procedure's id and ckey are its procedure_ckey; the body
	 * parts related to it are kept in memory.
	 */
	public static class ExamProcedureService implements ExamProcedureMaintenanceSvcRemote {
		private static final String COLUMNS = "proc_code, proc_desc, modality_code, cr_parm_code, inactive_flag, active_stat, "
				+ "expected_mpps_cnt, auto_exam_verify";
		private final Map<Long, Collection<String>> relations = new LinkedHashMap<Long, Collection<String>>();

		public synchronized Long findProcedureId(String interfaceCode) throws RemoteException {
			List<String[]> rows = sql("SELECT procedure_ckey FROM pacs_exam_procedure WHERE proc_code=? ORDER BY procedure_ckey", interfaceCode);
			return rows.isEmpty() ? null : Long.valueOf(rows.get(0)[0]);
		}

		public synchronized ExamProcedureDetailVO findProcedure(Long procedureId) throws RemoteException {
			List<String[]> rows = sql("SELECT " + COLUMNS + " FROM pacs_exam_procedure WHERE procedure_ckey=?", procedureId);
			if (rows.isEmpty()) {
				throw new RemoteException("no procedure " + procedureId);
			}
			String[] row = rows.get(0);
			ExamProcedureCompositeVO stored = new ExamProcedureCompositeVO();
			stored.getProcedure().setId(procedureId);
			stored.setCkey(String.valueOf(procedureId));
			stored.getProcedure().setCode(row[0]);
			stored.getProcedure().setInterfaceCode(row[0]);
			stored.setExamProcedure(row[0]);
			stored.getProcedure().setDescription(row[1]);
			stored.setDescription(row[1]);
			stored.setModality(row[2]);
			stored.setCRParam(row[3]);
			stored.setActive(row[4] == null || row[4].equals("0"));
			stored.getProcedure().setActive(stored.getActive());
			stored.setPrefetchStatus(row[5]);
			stored.setMppsCount(row[6]);
			stored.setAutoExamVerify(row[7]);
			stored.setBodyParts(copy(relations.get(procedureId)));
			ExamProcedureDetailVO detail = new ExamProcedureDetailVO();
			detail.setCompositeProcedureVo(stored);
			return detail;
		}

		/** A new row of this site (pacs_site), with the next procedure_ckey. */
		public synchronized void createExamProcedure(ExamProcedureCompositeVO compositeVO) throws RemoteException {
			sql("INSERT INTO pacs_exam_procedure (" + COLUMNS + ", site_qid) SELECT ?, ?, ?, ?, ?, ?, ?, ?, site_qid FROM pacs_site",
					values(compositeVO));
		}

		public synchronized void updateExamProcedure(ExamProcedureCompositeVO compositeVO) throws RemoteException {
			Long id = compositeVO.getProcedure().getId();
			findProcedure(id);
			sql("UPDATE pacs_exam_procedure SET " + COLUMNS.replace(",", "=?,") + "=? WHERE procedure_ckey=?", values(compositeVO, id));
		}

		/** A procedure that AddUpdateExamProc wrote comes with its code and no id. */
		public synchronized void updatePacsRelations(ExamProcedureCompositeVO compositeVO) throws RemoteException {
			Long id = compositeVO.getProcedure().getId();
			if (id == null) {
				id = findProcedureId(compositeVO.getProcedure().getInterfaceCode());
			}
			if (id == null) {
				throw new RemoteException("no procedure " + compositeVO.getProcedure().getInterfaceCode() + " to relate");
			}
			relations.put(id, copy(compositeVO.getBodyParts()));
		}

		/** The procedure stored under this interface code, or null. */
		public synchronized ExamProcedureCompositeVO getByInterfaceCode(String interfaceCode) throws RemoteException {
			Long id = findProcedureId(interfaceCode);
			return id == null ? null : findProcedure(id).getCompositeProcedureVo();
		}

		/** Forgets the procedures with this interface code (a test's clean-up). */
		public synchronized void forget(String interfaceCode) throws RemoteException {
			relations.remove(findProcedureId(interfaceCode));
			sql("DELETE FROM pacs_exam_procedure WHERE proc_code=?", interfaceCode);
		}

		/** The columns of COLUMNS as the procedure gives them, inactive_flag as AddUpdateExamProc sends it. */
		private static Object[] values(ExamProcedureCompositeVO vo, Object... more) {
			List<Object> values = new ArrayList<Object>(Arrays.asList(vo.getProcedure().getInterfaceCode(),
					vo.getProcedure().getDescription(), vo.getModality(), vo.getCRParam(), vo.getProcedure().getActive() ? "0" : "1",
					vo.getPrefetchStatus(), vo.getMppsCount(), vo.getAutoExamVerify()));
			values.addAll(Arrays.asList(more));
			return values.toArray();
		}

		/** The rows of a query, as strings; none for a statement that changes rows. */
		private static List<String[]> sql(String sql, Object... params) throws RemoteException {
			Connection con = ConnectionPool.getCPacsConnection();
			PreparedStatement ps = null;
			List<String[]> rows = new ArrayList<String[]>();
			try {
				ps = con.prepareStatement(sql);
				for (int i = 0; i < params.length; i++) {
					ps.setObject(i + 1, params[i]);
				}
				if (ps.execute()) {
					ResultSet rs = ps.getResultSet();
					while (rs.next()) {
						String[] row = new String[rs.getMetaData().getColumnCount()];
						for (int i = 0; i < row.length; i++) {
							row[i] = rs.getString(i + 1);
						}
						rows.add(row);
					}
				}
				return rows;
			} catch (SQLException e) {
				throw new RemoteException(e.getMessage(), e);
			} finally {
				DatabaseUtil.safeCloseStatement(ps);
				DatabaseUtil.safeCloseConnection(con);
			}
		}
	}

	/**
	 * Users by PACS id; passwords are kept coded, as PrEncryption codes them.
	 */
	public static class UserService implements UserFunctionMaintenanceSvcRemote {
		private final Map<Long, CompositeUserVO> users = new LinkedHashMap<Long, CompositeUserVO>();
		private long nextId = 1;

		public synchronized CompositeUserVO findUser(Long userId) throws RemoteException {
			CompositeUserVO stored = users.get(userId);
			if (stored == null) {
				throw new RemoteException("no user " + userId);
			}
			return copy(stored);
		}

		public synchronized Collection findUsersBy(Long id, String lastName, String firstName, String userName,
				String userGroup, String orderBy) throws RemoteException {
			List<UserVO> found = new ArrayList<UserVO>();
			for (CompositeUserVO u : users.values()) {
				UserVO vo = u.getUser();
				if ((id == null || id.equals(vo.getId())) && contains(vo.getLastName(), lastName)
						&& contains(vo.getUsername(), userName) && contains(u.getUserGroup(), userGroup)) {
					found.add(copy(vo));
				}
			}
			return found;
		}

		public synchronized void createUser(CompositeUserVO user) throws RemoteException {
			CompositeUserVO stored = copy(user);
			stored.getUser().setId(Long.valueOf(nextId++));
			stored.getUser().setPassword(PrEncryption.encryptor(user.getUser().getPassword()));
			users.put(stored.getUser().getId(), stored);
		}

		public synchronized void updateUser(CompositeUserVO user) throws RemoteException {
			Long id = user.getUser().getId();
			CompositeUserVO old = users.get(id);
			if (old == null) {
				throw new RemoteException("no user " + id + " to update");
			}
			CompositeUserVO stored = copy(user);
			String password = user.getUser().getPassword();
			stored.getUser().setPassword(password == null || password.length() == 0
					? old.getUser().getPassword() : PrEncryption.encryptor(password));
			users.put(id, stored);
		}

		/** The user with this login name, or null. */
		public synchronized CompositeUserVO getByUserName(String userName) throws RemoteException {
			for (CompositeUserVO u : users.values()) {
				if (u.getUser().getUsername() != null && u.getUser().getUsername().equals(userName)) {
					return copy(u);
				}
			}
			return null;
		}

		/** Forgets the user with this login name (a test's clean-up). */
		public synchronized void forget(String userName) {
			Iterator<CompositeUserVO> it = users.values().iterator();
			while (it.hasNext()) {
				String name = it.next().getUser().getUsername();
				if (name != null && name.equals(userName)) {
					it.remove();
				}
			}
		}

		synchronized UserVO userNamed(String userName) {
			for (CompositeUserVO u : users.values()) {
				if (userName != null && userName.equals(u.getUser().getUsername())) {
					return u.getUser();
				}
			}
			return null;
		}

		/** An empty pattern matches anything; otherwise a partial match, ignoring case. */
		private static boolean contains(String value, String pattern) {
			if (pattern == null || pattern.length() == 0) {
				return true;
			}
			return value != null && value.toLowerCase().contains(pattern.toLowerCase());
		}
	}

	public static class SecurityService implements SecuritySvcRemote {
		public void changePassword(String userName, String oldPassword, String newPassword) throws RemoteException {
			synchronized (USERS) {
				UserVO user = USERS.userNamed(userName);
				if (user == null) {
					throw new RemoteException("no user " + userName);
				}
				if (!String.valueOf(oldPassword).equals(PrEncryption.decryptor(user.getPassword()))) {
					throw new RemoteException("the old password of " + userName + " does not match");
				}
				user.setPassword(PrEncryption.encryptor(newPassword));
			}
		}
	}

	/** Physicians by the id the adapter gives them. */
	public static class PhysicianService implements PhysicianMaintenanceSvcRemote {
		private final Map<Long, CompositePhysicianVO> physicians = new LinkedHashMap<Long, CompositePhysicianVO>();

		public synchronized CompositePhysicianVO findPhysician(Long id) throws RemoteException, ObjNotFoundException {
			CompositePhysicianVO stored = physicians.get(id);
			if (stored == null) {
				throw new ObjNotFoundException("no physician " + id);
			}
			return copy(stored);
		}

		public synchronized void createPhysician(CompositePhysicianVO physician) throws RemoteException {
			if (physicians.containsKey(physician.getId())) {
				throw new RemoteException("physician " + physician.getId() + " exists");
			}
			physicians.put(physician.getId(), copy(physician));
		}

		public synchronized void updatePhysician(CompositePhysicianVO physician) throws RemoteException {
			if (!physicians.containsKey(physician.getId())) {
				throw new RemoteException("no physician " + physician.getId() + " to update");
			}
			physicians.put(physician.getId(), copy(physician));
		}

		/** Forgets the physician with this id (a test's clean-up). */
		public synchronized void forget(Long id) {
			physicians.remove(id);
		}
	}

	public static class EnterpriseStructureService implements EnterpriseStructureMaintenanceSvcRemote {
	}
}
