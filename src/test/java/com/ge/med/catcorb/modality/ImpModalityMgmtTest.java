/*
 * Each test works on live services from ServiceFactory and on the database through the
 * CatalogTestSupport helpers. setUp finds the id of the single modality type named CT and inserts
 * a department under a per-test name. newModality builds modalities that point at that type and
 * department, and findOne reads one back through disModalityInfo. removeRows deletes by that name
 * used as a prefix, dependent rows first. Each test takes a return of 0 from the management calls
 * as success.
 */
package com.ge.med.catcorb.modality;

import static com.ge.med.catcorb.CatalogTestSupport.auditCommon;
import static com.ge.med.catcorb.CatalogTestSupport.corbaEmpty;
import static com.ge.med.catcorb.CatalogTestSupport.queryString;
import static com.ge.med.catcorb.CatalogTestSupport.unique;
import static com.ge.med.catcorb.CatalogTestSupport.update;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ge.med.catcorb.ModalityInfoOB;
import com.ge.med.catcorb.ModalityTypeInfoOB;
import com.ge.med.catcorb.ProcedureInfoOB;
import com.ge.med.catcorb.ProcedureStepInfoOB;
import com.ge.med.catcorb.procedure.ProcedureMgmtOperations;
import com.ge.med.catcorb.procedurestep.ProcedureStepMgmtOperations;
import com.ge.med.dragon.rispacs.service.ServiceFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A modality of type CT in a department of hospital 1 is created, listed, changed and deleted
 * through ModalityMgmt.
 */
public class ImpModalityMgmtTest {
	private ModalityMgmtOperations modalityMgmt;
	private String name;
	private String ctTypeId;
	private String deptId;

	@Before
	public void setUp() throws Exception {
		modalityMgmt = (ModalityMgmtOperations) ServiceFactory.getService("ModalityMgmt");
		// One name is the modality name, the department name and the LIKE prefix in removeRows, so
		// a derived name such as name + "x" is removed too.
		name = unique("CT-");
		ModalityTypeMgmtOperations typeMgmt = (ModalityTypeMgmtOperations) ServiceFactory.getService("ModalityTypeMgmt");
		ModalityTypeInfoOB filter = corbaEmpty(new ModalityTypeInfoOB());
		filter.name = "CT";
		ModalityTypeInfoOB[] types = typeMgmt.disModalityType(filter);
		// The filter sets only the name, and exactly one CT type must exist, or setUp fails before
		// any test runs.
		assertEquals(1, types.length);
		ctTypeId = types[0].id;
		update("insert into modalitydept (deptname, grouphospital_id) values (?, 1)", name);
		// max(deptid) takes the newest department with this name, which is the row just inserted.
		deptId = queryString("select max(deptid) from modalitydept where deptname=?", name);
	}

	@After
	public void removeRows() throws Exception {
		// Steps go first, then procedures, then modalities, then the department, so each subquery
		// still finds the modalities by name while their dependents are deleted.
		update("delete from ProcedureStepInfo where ProcedureID in (select p.ProcedureID from ProcedureInfo p, ModalityInfo m"
				+ " where p.ProcedureIDType=m.ModalityID and m.ModalityName like ?)", name + "%");
		update("delete from ProcedureInfo where ProcedureIDType in (select ModalityID from ModalityInfo where ModalityName like ?)",
				name + "%");
		update("delete from ModalityInfo where ModalityName like ?", name + "%");
		update("delete from modalitydept where deptid=?", deptId);
	}

	@Test
	public void createListChangeAndDeleteAModalityWithItsType() throws Exception {
		assertEquals(0, modalityMgmt.addModality(newModality(name, name + "A"), auditCommon(19)));

		ModalityInfoOB found = findOne(name);
		assertEquals(ctTypeId, found.w_11modalityTypeId);
		assertEquals("CT", found.w_12modalityTypeName);
		assertEquals("Room 1", found.modalityLocation);
		assertEquals("1", found.isActive);
		// listed with its department's hospital, and changed as listed
		assertEquals("1", found.w_31hospitalId);

		found.modalityLocation = "Room 2";
		// The object passed in is the one just listed, so its other fields, hospital id included,
		// go back as read and only the location differs.
		assertEquals(0, modalityMgmt.upModalityc(found, auditCommon(19)));
		assertEquals("Room 2", findOne(name).modalityLocation);
		assertEquals("Room 2", modalityMgmt.getModalityLocationByModalityName(name));

		assertEquals(0, modalityMgmt.delModalityc(found, auditCommon(19)));
		// deleting keeps the row and marks it invalid
		assertEquals("0", findOne(name).isActive);
	}

	@Test
	public void aNameOrAbbreviationInUseIsRefused() throws Exception {
		assertEquals(0, modalityMgmt.addModality(newModality(name, name + "A"), auditCommon(19)));
		// The same name with a new abbreviation is expected to give 1, and a new name (name + "x")
		// with the abbreviation in use to give 12. The count below shows that neither refused call
		// added a row.
		assertEquals(1, modalityMgmt.addModality(newModality(name, name + "B"), auditCommon(19)));
		assertEquals(12, modalityMgmt.addModality(newModality(name + "x", name + "A"), auditCommon(19)));
		assertEquals("1", queryString("select count(*) from ModalityInfo where ModalityName like ?", name + "%"));
	}

	@Test
	public void aModalityIsListedUnderItsType() throws Exception {
		assertEquals(0, modalityMgmt.addModality(newModality(name, name + "A"), auditCommon(19)));
		// getAllModality takes a type name and returns modality names, so the new name must be
		// under CT and not under MR.
		assertTrue(java.util.Arrays.asList(modalityMgmt.getAllModality("CT")).contains(name));
		assertTrue(!java.util.Arrays.asList(modalityMgmt.getAllModality("MR")).contains(name));
	}

	@Test
	public void aModalityIsAddedWithTheNamesOfItsTypeAndDepartmentAsListed() throws Exception {
		ModalityInfoOB modality = newModality(name, name + "A");
		// The type and department names are set besides their ids, and the stored type id must
		// still be the CT id found in setUp.
		modality.w_12modalityTypeName = "CT";
		modality.w_22depName = name;
		assertEquals(0, modalityMgmt.addModality(modality, auditCommon(19)));
		assertEquals(ctTypeId, findOne(name).w_11modalityTypeId);
	}

	@Test
	public void copyingAModalitysProceduresOntoItselfKeepsItsProceduresAndSteps() throws Exception {
		assertEquals(0, modalityMgmt.addModality(newModality(name, name + "A"), auditCommon(19)));
		String modalityId = findOne(name).modalityId;
		ProcedureMgmtOperations procedureMgmt = (ProcedureMgmtOperations) ServiceFactory.getService("ProcedureMgmt");
		ProcedureInfoOB procedure = corbaEmpty(new ProcedureInfoOB());
		procedure.procedureName = "Head";
		procedure.priorityId = "1";
		// w_modalityId is read back from the database as ProcedureInfo.ProcedureIDType, which is
		// how the later queries find this procedure.
		procedure.w_modalityId = modalityId;
		procedure.status = "active";
		assertEquals(0, procedureMgmt.addProceduerc(procedure, auditCommon(19)));
		ProcedureStepInfoOB step = corbaEmpty(new ProcedureStepInfoOB());
		step.w_21procedureId = queryString("select ProcedureID from ProcedureInfo where ProcedureIDType=?", modalityId);
		step.procedureStepName = "Plain";
		step.status = "active";
		assertEquals(0, ((ProcedureStepMgmtOperations) ServiceFactory.getService("ProcedureStepMgmt"))
				.addProcedureStepInfoc(step, auditCommon(19)));

		// Source and target are the same modality; afterwards the joined procedure and step names
		// must still read "Head Plain".
		assertTrue(modalityMgmt.copyProcedureSteps(modalityId, modalityId, auditCommon(19)));
		assertEquals("Head Plain", queryString("select concat_ws(' ', p.ProcedureName, s.ProcedureStepName) from ProcedureInfo p"
				+ " join ProcedureStepInfo s on s.ProcedureID=p.ProcedureID where p.ProcedureIDType=?", modalityId));
	}

	/**
	 * Builds an active CT modality in Room 1, in the test department of hospital 1, with a station
	 * name derived from its name.
	 */
	private ModalityInfoOB newModality(String modalityName, String abbr) throws Exception {
		ModalityInfoOB modality = corbaEmpty(new ModalityInfoOB());
		modality.modalityName = modalityName;
		modality.modalityAbbr = abbr;
		modality.stationName = modalityName + "_ST";
		modality.modalityLocation = "Room 1";
		modality.w_11modalityTypeId = ctTypeId;
		modality.w_21depid = deptId;
		modality.w_31hospitalId = "1";
		modality.isActive = "1";
		return modality;
	}

	/**
	 * Exactly one match is asserted, so a lookup that finds none or several fails here and not in
	 * the caller.
	 */
	private ModalityInfoOB findOne(String modalityName) throws Exception {
		ModalityInfoOB filter = corbaEmpty(new ModalityInfoOB());
		filter.modalityName = modalityName;
		ModalityInfoOB[] found = modalityMgmt.disModalityInfo(filter);
		assertEquals(1, found.length);
		return found[0];
	}
}
