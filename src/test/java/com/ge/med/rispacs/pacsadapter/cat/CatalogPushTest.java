package com.ge.med.rispacs.pacsadapter.cat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evermind.server.ApplicationClientInitialContextFactory;
import com.ge.med.AuditCommon;
import com.ge.med.catcorb.ProcedureStepInfoOB;
import com.ge.med.catcorb.procedurestep.ProcedureStepMgmtOperations;
import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.service.ServiceFactory;
import com.ge.med.rispacs.pacsadapter.RXSCPX21Factory;
import com.ge.med.rispacs.pacsadapter.RXServerFactory;
import com.ge.med.rumba.dataeditor.examprocedure.valueobject.ExamProcedureCompositeVO;
import com.ge.med.util.DatabaseUtil;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The catalog push of a CPACS 2.1 site: a procedure step saved through ProcedureStepMgmt reaches the
 * PACS's exam procedure service, here the JNDI stand-in (com.evermind.server), which keeps what it gets.
 */
public class CatalogPushTest {

	private static final ApplicationClientInitialContextFactory.ExamProcedureService PACS =
			ApplicationClientInitialContextFactory.EXAM_PROCEDURES;

	/** The factory of the backend the database names, put back for the tests that run after this one. */
	private static Object previousFactory;

	private final String code = "PT" + (System.currentTimeMillis() % 100000000L);
	private final String renamed = code + "R";
	private int procedureId;
	private int modalityId;

	@BeforeClass
	public static void cpacsBackend() throws Exception {
		Field factory = RXServerFactory.class.getDeclaredField("factory");
		factory.setAccessible(true);
		previousFactory = factory.get(null);
		factory.set(null, new RXSCPX21Factory());
	}

	@AfterClass
	public static void restoreFactory() throws Exception {
		Field factory = RXServerFactory.class.getDeclaredField("factory");
		factory.setAccessible(true);
		factory.set(null, previousFactory);
	}

	@Before
	public void procedure() throws Exception {
		Connection con = ConnectionPool.getConnection();
		PreparedStatement ps = null;
		try {
			// a CT room and a procedure done in it (the seeded modality type CT)
			ps = con.prepareStatement("INSERT INTO ModalityInfo (ModalityName, ModalityTypeID) "
					+ "SELECT ?, ModalityTypeID FROM ModalityTypeInfo WHERE ModalityTypeName='CT'", Statement.RETURN_GENERATED_KEYS);
			ps.setString(1, "push room " + code);
			ps.executeUpdate();
			ResultSet keys = ps.getGeneratedKeys();
			keys.next();
			modalityId = keys.getInt(1);
			DatabaseUtil.safeCloseStatement(ps);
			ps = con.prepareStatement("INSERT INTO ProcedureInfo (ProcedureName, ProcedureIDType, DefaultPriorityID, Status) "
					+ "VALUES (?, ?, 1, 'active')", Statement.RETURN_GENERATED_KEYS);
			ps.setString(1, "catalog push " + code);
			ps.setInt(2, modalityId);
			ps.executeUpdate();
			keys = ps.getGeneratedKeys();
			keys.next();
			procedureId = keys.getInt(1);
		} finally {
			DatabaseUtil.safeCloseStatement(ps);
			DatabaseUtil.safeCloseConnection(con);
		}
	}

	@After
	public void cleanUp() throws Exception {
		PACS.forget(code);
		PACS.forget(renamed);
		Connection con = ConnectionPool.getConnection();
		try {
			for (String sql : new String[] {
					"DELETE FROM ProcBodyPart WHERE ProcedureStepID IN (SELECT ProcedureStepID FROM ProcedureStepInfo WHERE ProcedureID=?)",
					"DELETE FROM ProcedureStepInfo WHERE ProcedureID=?", "DELETE FROM ProcedureInfo WHERE ProcedureID=?",
					"DELETE FROM ModalityInfo WHERE ModalityID=?" }) {
				PreparedStatement ps = con.prepareStatement(sql);
				try {
					ps.setInt(1, sql.contains("ModalityInfo") ? modalityId : procedureId);
					ps.executeUpdate();
				} catch (java.sql.SQLException e) {
					// a table of another part that this schema does not have
				} finally {
					DatabaseUtil.safeCloseStatement(ps);
				}
			}
		} finally {
			DatabaseUtil.safeCloseConnection(con);
		}
	}

	private ProcedureStepMgmtOperations service() {
		return (ProcedureStepMgmtOperations) ServiceFactory.getService("ProcedureStepMgmt");
	}

	private ProcedureStepInfoOB step(String stepCode) {
		ProcedureStepInfoOB ob = new ProcedureStepInfoOB();
		for (Field f : ProcedureStepInfoOB.class.getFields()) {
			if (f.getType() == String.class) {
				try {
					f.set(ob, "");
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		ob.bodyPartIDArray = new String[0];
		ob.w_21procedureId = String.valueOf(procedureId);
		ob.procedureStepName = "push " + code;
		ob.procedureStepDescription = "Chest PA <push>";
		ob.procedureStepContrastAgent = stepCode;
		ob.status = "active";
		return ob;
	}

	private String stepId() throws Exception {
		Connection con = ConnectionPool.getConnection();
		PreparedStatement ps = con.prepareStatement("SELECT ProcedureStepID FROM ProcedureStepInfo WHERE ProcedureID=?");
		try {
			ps.setInt(1, procedureId);
			ResultSet rs = ps.executeQuery();
			assertTrue("the step is saved", rs.next());
			return rs.getString(1);
		} finally {
			DatabaseUtil.safeCloseStatement(ps);
			DatabaseUtil.safeCloseConnection(con);
		}
	}

	private AuditCommon audit() {
		AuditCommon audit = new AuditCommon();
		for (Field f : AuditCommon.class.getFields()) {
			if (f.getType() == String.class) {
				try {
					f.set(audit, "");
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		audit.username = "admin";
		return audit;
	}

	@Test
	public void addedProcedureStepIsCreatedInThePacs() throws Exception {
		assertEquals(0, service().addProcedureStepInfoc(step(code), audit()));

		ExamProcedureCompositeVO pushed = PACS.getByInterfaceCode(code);
		assertNotNull("the PACS stand-in got the procedure", pushed);
		assertEquals(code, pushed.getProcedure().getCode());
		assertEquals("Chest PA &lt;push&gt;", pushed.getProcedure().getDescription());
		assertEquals("Chest PA <push>", pushed.getDescription());
		assertEquals("CT", pushed.getModality());
		assertTrue(pushed.getActive());
	}

	/** A changed code whose old code no CE step uses any more renames the PACS procedure in place. */
	@Test
	public void changedCodeUpdatesTheSamePacsProcedureAndDeleteDeactivatesIt() throws Exception {
		assertEquals(0, service().addProcedureStepInfoc(step(code), audit()));
		Long pacsId = PACS.findProcedureId(code);
		assertNotNull(pacsId);

		ProcedureStepInfoOB changed = step(renamed);
		changed.procedureStepId = stepId();
		assertEquals(0, service().upProcedureInfoc(changed, audit()));
		assertNull("no procedure is left under the old code", PACS.findProcedureId(code));
		assertEquals(pacsId, PACS.findProcedureId(renamed));

		ProcedureStepInfoOB gone = step(renamed);
		gone.procedureStepId = changed.procedureStepId;
		assertEquals(0, service().delProcedureStepInfoc(gone, audit()));
		ExamProcedureCompositeVO deactivated = PACS.getByInterfaceCode(renamed);
		assertEquals("deleting deactivates, never removes", pacsId, deactivated.getProcedure().getId());
		assertFalse(deactivated.getActive());
		assertFalse(deactivated.getProcedure().getActive());
	}
}
