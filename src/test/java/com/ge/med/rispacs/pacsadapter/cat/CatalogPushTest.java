/*
 * Checks that procedure steps saved through ProcedureStepMgmt reach the PACS exam procedure
 * service, read here through EXAM_PROCEDURES. The class-level hooks switch RXServerFactory's
 * static factory to RXSCPX21Factory and back again. One test switches to RXSCPX30Factory for its
 * own run and reads pacs_exam_procedure directly. procedure creates a modality and a procedure per
 * test using generated keys. cleanUp makes the service forget both codes and deletes the rows,
 * children first. step and audit set every public String field to empty text before filling in the
 * ones under test.
 */
package com.ge.med.rispacs.pacsadapter.cat;

import static com.ge.med.catcorb.CatalogTestSupport.queryString;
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
import com.ge.med.rispacs.pacsadapter.RXSCPX30Factory;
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
 * PACS's exam procedure service, here the JNDI stand-in (com.evermind.server), which keeps what it gets
 * in the PACS's database (pacs_exam_procedure); on a GEMINI site the step reaches that table by the SAT
 * request AddUpdateExamProc, and the service finds it there.
 */
public class CatalogPushTest {

	/**
	 * Shared by all tests, so cleanUp must make it forget each code this class uses.
	 */
	private static final ApplicationClientInitialContextFactory.ExamProcedureService PACS =
			ApplicationClientInitialContextFactory.EXAM_PROCEDURES;

	/** The factory of the backend the database names, put back for the tests that run after this one. */
	private static Object previousFactory;

	/**
	 * The last eight digits of the clock keep the code short and different on each run; renamed
	 * adds R for the rename test.
	 */
	private final String code = "PT" + (System.currentTimeMillis() % 100000000L);
	private final String renamed = code + "R";
	private int procedureId;
	private int modalityId;

	/** Sets the backend's factory; returns the one it replaces. */
	private static Object useFactory(Object backend) throws Exception {
		// The field is static, so null stands for the instance and the change affects every
		// service in this JVM.
		Field factory = RXServerFactory.class.getDeclaredField("factory");
		factory.setAccessible(true);
		Object previous = factory.get(null);
		factory.set(null, backend);
		return previous;
	}

	@BeforeClass
	public static void cpacsBackend() throws Exception {
		previousFactory = useFactory(new RXSCPX21Factory());
	}

	@AfterClass
	public static void restoreFactory() throws Exception {
		useFactory(previousFactory);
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
			// The generated key is the new ModalityID, read without a second query; the procedure
			// insert stores it as ProcedureIDType.
			ResultSet keys = ps.getGeneratedKeys();
			keys.next();
			modalityId = keys.getInt(1);
			// The first statement is closed before ps is reused, because finally only closes the
			// last one.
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
		// Both codes are forgotten whether or not the test got as far as using them.
		PACS.forget(code);
		PACS.forget(renamed);
		Connection con = ConnectionPool.getConnection();
		try {
			// The deletes run from child to parent: body parts, steps, the procedure, then the
			// modality.
			for (String sql : new String[] {
					"DELETE FROM ProcBodyPart WHERE ProcedureStepID IN (SELECT ProcedureStepID FROM ProcedureStepInfo WHERE ProcedureID=?)",
					"DELETE FROM ProcedureStepInfo WHERE ProcedureID=?", "DELETE FROM ProcedureInfo WHERE ProcedureID=?",
					"DELETE FROM ModalityInfo WHERE ModalityID=?" }) {
				PreparedStatement ps = con.prepareStatement(sql);
				try {
					// Only the ModalityInfo delete takes the modality ID; the others take the
					// procedure ID.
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
		// Every public String field is set to empty text first, so none is null when the object
		// reaches the service; only the fields below carry test values.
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
		// The angle brackets test escaping: the PACS receives &lt;push&gt;, as the first test
		// asserts.
		ob.procedureStepDescription = "Chest PA <push>";
		// The step's code travels in procedureStepContrastAgent, and the PACS procedures are
		// looked up by this value.
		ob.procedureStepContrastAgent = stepCode;
		ob.status = "active";
		return ob;
	}

	private String stepId() throws Exception {
		Connection con = ConnectionPool.getConnection();
		// Reads the one step of this test's procedure, failing the test if none was saved.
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
		// Only the user name is set; every other String field stays empty.
		audit.username = "admin";
		return audit;
	}

	@Test
	public void addedProcedureStepIsCreatedInThePacs() throws Exception {
		// addProcedureStepInfoc returns 0 on success, as each of these assertions expects.
		assertEquals(0, service().addProcedureStepInfoc(step(code), audit()));

		ExamProcedureCompositeVO pushed = PACS.getByInterfaceCode(code);
		assertNotNull("the PACS stand-in got the procedure", pushed);
		assertEquals(code, pushed.getProcedure().getCode());
		assertEquals("Chest PA &lt;push&gt;", pushed.getProcedure().getDescription());
		// CT is the modality type of the room created in setup.
		assertEquals("CT", pushed.getModality());
		assertTrue(pushed.getActive());
	}

	/** A changed code whose old code no CE step uses any more renames the PACS procedure in place. */
	@Test
	public void changedCodeUpdatesTheSamePacsProcedureAndDeleteDeactivatesIt() throws Exception {
		assertEquals(0, service().addProcedureStepInfoc(step(code), audit()));
		// The PACS ID is kept to show that the rename and the delete act on the same procedure.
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
		// Deleting keeps the same PACS ID but marks both the entry and its procedure inactive.
		assertEquals("deleting deactivates, never removes", pacsId, deactivated.getProcedure().getId());
		assertFalse(deactivated.getActive());
		assertFalse(deactivated.getProcedure().getActive());
	}

	/** A GEMINI step, added and then changed, is the one PACS row that the exam procedure service finds. */
	@Test
	public void geminiStepAddedAndChangedUpdatesItsOnePacsRow() throws Exception {
		// Switched for this test only; finally puts the class-wide factory back even when an
		// assertion fails.
		useFactory(new RXSCPX30Factory());
		try {
			assertEquals(0, service().addProcedureStepInfoc(step(code), audit()));
			// The row's key is read after the add, so the update can be checked against that same
			// row.
			String ckey = queryString("select procedure_ckey from pacs_exam_procedure where proc_code=?", code);
			ProcedureStepInfoOB changed = step(code);
			changed.procedureStepId = stepId();
			changed.procedureStepDescription = "Chest PA changed";
			assertEquals(0, service().upProcedureInfoc(changed, audit()));
			// A count of one shows that the update changed the row rather than adding another with
			// the same code.
			assertEquals("1", queryString("select count(*) from pacs_exam_procedure where proc_code=?", code));
			assertEquals("Chest PA changed", queryString("select proc_desc from pacs_exam_procedure where procedure_ckey=?", ckey));
			// The service's ID for the code equals the table's procedure_ckey, so the service
			// finds this same row.
			assertEquals(Long.valueOf(ckey), PACS.findProcedureId(code));
		} finally {
			useFactory(new RXSCPX21Factory());
		}
	}
}
