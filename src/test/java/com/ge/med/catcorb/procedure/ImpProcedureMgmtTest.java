/*
 * Each test gets a fresh department and CT modality in @Before: the department is inserted by SQL
 * and the modality is added through ModalityMgmt. The test then drives ProcedureMgmt and
 * ProcedureStepMgmt against that modality. Procedures are found by filtering on the modality id,
 * and steps by their procedure id. The @After hook deletes steps, then procedures, then the
 * modality, then the department, so each row goes before the rows it points to. Every delete is
 * keyed on the modalityId and deptId captured in @Before.
 */
package com.ge.med.catcorb.procedure;

import static com.ge.med.catcorb.CatalogTestSupport.auditCommon;
import static com.ge.med.catcorb.CatalogTestSupport.corbaEmpty;
import static com.ge.med.catcorb.CatalogTestSupport.queryString;
import static com.ge.med.catcorb.CatalogTestSupport.unique;
import static com.ge.med.catcorb.CatalogTestSupport.update;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ge.med.catcorb.ModalityInfoOB;
import com.ge.med.catcorb.ProcedureInfoOB;
import com.ge.med.catcorb.ProcedureStepInfoOB;
import com.ge.med.catcorb.modality.ModalityMgmtOperations;
import com.ge.med.catcorb.procedurestep.ProcedureStepMgmtOperations;
import com.ge.med.dragon.rispacs.service.ServiceFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A procedure with its steps is created, listed, changed and deleted through ProcedureMgmt and
 * ProcedureStepMgmt, on a CT modality of a department.
 */
public class ImpProcedureMgmtTest {
	private ProcedureMgmtOperations procedureMgmt;
	private ProcedureStepMgmtOperations stepMgmt;
	private String deptId;
	private String modalityId;
	/**
	 * Run-unique, and used as the department name, modality abbreviation, station name and the
	 * prefix of the modality name.
	 */
	private String name;

	@Before
	public void createModality() throws Exception {
		procedureMgmt = (ProcedureMgmtOperations) ServiceFactory.getService("ProcedureMgmt");
		stepMgmt = (ProcedureStepMgmtOperations) ServiceFactory.getService("ProcedureStepMgmt");
		name = unique("P");
		// The insert yields only a row count, so the department id is read back by name. The
		// unique name makes that lookup match one row.
		update("insert into modalitydept(deptname, deptenname) values(?, ?)", name, name);
		deptId = queryString("select deptid from modalitydept where deptname=?", name);

		ModalityMgmtOperations modalityMgmt = (ModalityMgmtOperations) ServiceFactory.getService("ModalityMgmt");
		ModalityInfoOB modality = corbaEmpty(new ModalityInfoOB());
		modality.modalityName = name + "-CT";
		modality.modalityAbbr = name;
		modality.stationName = name;
		// Needs a seeded modality type named CT. The generated codes checked later start with CT_.
		modality.w_11modalityTypeId = queryString("select ModalityTypeID from ModalityTypeInfo where ModalityTypeName='CT'");
		modality.w_21depid = deptId;
		modality.isActive = "1";
		assertEquals(0, modalityMgmt.addModality(modality, auditCommon(19)));
		// addModality returns only a status code, so the id is read back by the modality's name.
		modalityId = queryString("select ModalityID from ModalityInfo where ModalityName=?", modality.modalityName);
	}

	@After
	public void removeRows() throws Exception {
		// ProcedureIDType holds the modality id, so the subquery selects this test's procedures
		// and removes their steps before the procedures themselves.
		update("delete from ProcedureStepInfo where ProcedureID in (select ProcedureID from ProcedureInfo where ProcedureIDType=?)",
				modalityId);
		update("delete from ProcedureInfo where ProcedureIDType=?", modalityId);
		update("delete from ModalityInfo where ModalityID=?", modalityId);
		update("delete from modalitydept where deptid=?", deptId);
	}

	@Test
	public void createListChangeAndDeleteAProcedureWithItsSteps() throws Exception {
		assertEquals(0, procedureMgmt.addProceduerc(newProcedure("Head"), auditCommon(19)));
		ProcedureInfoOB procedure = findProcedure();
		assertEquals("Head", procedure.procedureName);
		// newProcedure sets priorityId "1", which reads back as ROUTINE.
		assertEquals("ROUTINE", procedure.priority);
		assertEquals(name + "-CT", procedure.w_modality);
		// no code given: one is made from the modality type
		assertTrue(procedure.procedureCode, procedure.procedureCode.startsWith("CT_"));

		assertEquals(0, stepMgmt.addProcedureStepInfoc(newStep(procedure, "Plain"), auditCommon(19)));
		assertEquals(0, stepMgmt.addProcedureStepInfoc(newStep(procedure, "Enhanced"), auditCommon(19)));
		ProcedureStepInfoOB[] steps = findSteps(procedure);
		assertEquals(2, steps.length);
		assertEquals("Plain", steps[0].procedureStepName);
		// Indexes count from 1 in the order the steps were added: Plain gets 1 and Enhanced gets
		// 2.
		assertEquals("1", steps[0].index);
		assertEquals("Enhanced", steps[1].procedureStepName);
		assertEquals("2", steps[1].index);
		assertEquals("Head", steps[0].w_22procedureName);
		assertTrue(steps[0].procedureStepContrastAgent.startsWith("CT_"));

		ProcedureStepInfoOB step = steps[1];
		step.procedureStepName = "Contrast";
		// The listed step object is changed and sent back, so it still carries the procedureStepId
		// the service needs to find the row.
		assertEquals(0, stepMgmt.upProcedureInfoc(step, auditCommon(19)));
		assertEquals("Contrast", stepMgmt.disProcedureStepInfocByID(step.procedureStepId).procedureStepName);

		// Deleting steps[0] (Plain) leaves only the renamed step, which the next lines confirm.
		assertEquals(0, stepMgmt.delProcedureStepInfoc(steps[0], auditCommon(19)));
		steps = findSteps(procedure);
		assertEquals(1, steps.length);
		assertEquals("Contrast", steps[0].procedureStepName);

		procedure.procedureName = "Head and Neck";
		assertEquals(0, procedureMgmt.upProcedureInfoc(procedure, auditCommon(19)));
		assertEquals("Head and Neck", findProcedure().procedureName);

		// The last step is removed before its procedure. Afterwards, listing by modality and
		// listing by procedure must both come back empty.
		assertEquals(0, stepMgmt.delProcedureStepInfoc(findSteps(procedure)[0], auditCommon(19)));
		assertEquals(0, procedureMgmt.delProceduerc(findProcedure(), auditCommon(19)));
		assertEquals(0, procedureMgmt.disProceduer1c(procedureFilter()).length);
		assertEquals(0, findSteps(procedure).length);
	}

	@Test
	public void namesAndCodesInUseAreRefused() throws Exception {
		assertEquals(0, procedureMgmt.addProceduerc(newProcedure("Chest"), auditCommon(19)));
		ProcedureInfoOB chest = findProcedure();
		// same name on the same modality
		assertEquals(1, procedureMgmt.addProceduerc(newProcedure("Chest"), auditCommon(19)));
		// same code
		ProcedureInfoOB sameCode = newProcedure("Abdomen");
		// Copying chest's generated code onto a new name tests the code check alone: a code clash
		// returns 2, while a name clash on the same modality returns 1.
		sameCode.procedureCode = chest.procedureCode;
		assertEquals(2, procedureMgmt.addProceduerc(sameCode, auditCommon(19)));

		assertEquals(0, stepMgmt.addProcedureStepInfoc(newStep(chest, "PA"), auditCommon(19)));
		// A second step with the same name on the same procedure is refused with 1 and not stored,
		// as the count of 1 shows.
		assertEquals(1, stepMgmt.addProcedureStepInfoc(newStep(chest, "PA"), auditCommon(19)));
		assertEquals(1, findSteps(chest).length);
	}

	/**
	 * No code is set, so the service generates one. corbaEmpty leaves every other String field
	 * empty rather than null.
	 */
	private ProcedureInfoOB newProcedure(String procedureName) throws Exception {
		ProcedureInfoOB procedure = corbaEmpty(new ProcedureInfoOB());
		procedure.procedureName = procedureName;
		procedure.description = procedureName + " scan";
		procedure.priorityId = "1";
		procedure.w_modalityId = modalityId;
		procedure.status = "active";
		return procedure;
	}

	/**
	 * Only the modality id is set, so the listing covers the procedures of this test's modality.
	 */
	private ProcedureInfoOB procedureFilter() throws Exception {
		ProcedureInfoOB filter = corbaEmpty(new ProcedureInfoOB());
		filter.w_modalityId = modalityId;
		return filter;
	}

	/**
	 * Asserts exactly one match, so it also fails if an earlier add stored a duplicate.
	 */
	private ProcedureInfoOB findProcedure() throws Exception {
		ProcedureInfoOB[] found = procedureMgmt.disProceduer1c(procedureFilter());
		assertEquals(1, found.length);
		return found[0];
	}

	/**
	 * Takes procedureId from a procedure that has been read back, because newProcedure itself
	 * carries no id.
	 */
	private ProcedureStepInfoOB newStep(ProcedureInfoOB procedure, String stepName) throws Exception {
		ProcedureStepInfoOB step = corbaEmpty(new ProcedureStepInfoOB());
		step.w_21procedureId = procedure.procedureId;
		step.procedureStepName = stepName;
		step.status = "active";
		return step;
	}

	/**
	 * The assertions rely on the order in which steps come back, Plain before Enhanced.
	 */
	private ProcedureStepInfoOB[] findSteps(ProcedureInfoOB procedure) throws Exception {
		ProcedureStepInfoOB filter = corbaEmpty(new ProcedureStepInfoOB());
		filter.w_21procedureId = procedure.procedureId;
		return stepMgmt.disProcedureStepAllInfoc(filter);
	}
}
