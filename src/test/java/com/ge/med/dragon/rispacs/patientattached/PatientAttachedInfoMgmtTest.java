/*
 * Tests the patient attached info service against the database. defineCategory creates a caution
 * category with one fixed value and one free-text value, and records the category's ID for the
 * other steps. The first test saves both values for a patient, reads back values, flags and
 * history, then saves an empty set. The second test checks that duplicate names are refused and
 * that deleting a category removes its values. removeRows deletes by the patient and category IDs
 * these steps leave behind.
 */
package com.ge.med.dragon.rispacs.patientattached;

import static com.ge.med.catcorb.CatalogTestSupport.auditCommon;
import static com.ge.med.catcorb.CatalogTestSupport.unique;
import static com.ge.med.catcorb.CatalogTestSupport.update;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ge.med.AuditCommon;
import com.ge.med.ServException;
import com.ge.med.dragon.rispacs.service.ServiceFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A caution category with a fixed value and a free-text value is defined, a patient is given both,
 * and the patient's values, caution flag and edit history are read back.
 */
public class PatientAttachedInfoMgmtTest {
	private PatientAttachedInfoMgmtOperations mgmt;
	private AuditCommon audit;
	private String name;
	private int categoryId;
	private int patientIntraId;

	@Before
	public void setUp() throws Exception {
		mgmt = (PatientAttachedInfoMgmtOperations) ServiceFactory.getService("PatientAttachedInfoMgmt");
		audit = auditCommon(0);
		name = unique("PA");
		// 900000000 plus the clock's nanoseconds modulo a million; for example, a remainder of
		// 345678 gives 900345678. No patient row is created for this ID.
		patientIntraId = 900000000 + (int) (System.nanoTime() % 1000000);
	}

	@After
	public void removeRows() throws Exception {
		// If defineCategory never ran, categoryId is still 0 and the last two deletes match
		// category 0.
		update("delete from patient_attached_info where patient_intra_id=?", patientIntraId);
		update("delete from patient_attached_info_edit_history where patient_intra_id=?", patientIntraId);
		update("delete from patient_attached_category_value where category_id=?", categoryId);
		update("delete from patient_attached_category where category_id=?", categoryId);
	}

	@Test
	public void aPatientKeepsAttachedValuesAndTheirHistory() throws Exception {
		AttachedCategoryValue[] values = defineCategory();
		// The order of the values read back is not relied on; the two are told apart by
		// allowFreeText.
		AttachedCategoryValue fixed = values[0].allowFreeText ? values[1] : values[0];
		AttachedCategoryValue free = values[0].allowFreeText ? values[0] : values[1];

		// The fixed value is sent with empty text, and the free-text value carries its own text.
		mgmt.savePatientAttacheInfo(patientIntraId, new PatientAttachedValue[] {
				new PatientAttachedValue(patientIntraId, categoryId, fixed.valueId, ""),
				new PatientAttachedValue(patientIntraId, categoryId, free.valueId, "penicillin") }, audit);

		PatientAttachedValue[] saved = mgmt.getPatientAttacheInfo(patientIntraId);
		assertEquals(2, saved.length);
		for (PatientAttachedValue value : saved) {
			assertEquals(categoryId, value.categoryId);
			// The fixed value reads back with the text it was defined with, not the empty text
			// sent.
			assertEquals(value.valueId == fixed.valueId ? name + "-fixed" : "penicillin", value.valueText);
		}
		// The category was defined as a caution item, so holding one of its values flags the
		// patient.
		assertTrue(mgmt.patientAttachedValueHasCautionItem(patientIntraId));
		assertTrue(mgmt.valueIsUsed(fixed.valueId));
		assertTrue(mgmt.categoryIsUsed(categoryId));

		PatientAttachedEditHistory[] history = mgmt.getPatientAttachedInfoEditHistory(patientIntraId);
		// Each save adds one history entry: one now, and two after the second save.
		assertEquals(1, history.length);
		assertEquals(audit.username, history[0].userName);

		// the whole set is replaced: an empty one leaves the patient with none
		mgmt.savePatientAttacheInfo(patientIntraId, new PatientAttachedValue[0], audit);
		assertEquals(0, mgmt.getPatientAttacheInfo(patientIntraId).length);
		assertFalse(mgmt.patientAttachedValueHasCautionItem(patientIntraId));
		assertFalse(mgmt.categoryIsUsed(categoryId));
		assertEquals(2, mgmt.getPatientAttachedInfoEditHistory(patientIntraId).length);
	}

	@Test
	public void namesAreUniqueAndDeletingACategoryTakesItsValues() throws Exception {
		defineCategory();
		try {
			// Saving a second category with the same name must raise ServException.
			mgmt.saveAttachedCategory(new AttachedCategory(0, name, "", "", false, new AttachedCategoryValue[0]), audit);
			fail("a second category of the same name was saved");
		} catch (ServException expected) {
		}
		try {
			mgmt.saveAttachedCategoryValue(new AttachedCategoryValue(categoryId, 0, name + "-fixed", false), audit);
			fail("a second value of the same text was saved in the category");
		} catch (ServException expected) {
		}

		// Deleting the category must take its values with it.
		mgmt.deleteAttachedCategory(categoryId, audit);
		assertEquals(0, mgmt.getCategoryValues(categoryId).length);
		for (AttachedCategory category : mgmt.getAllAttachedCategories()) {
			assertFalse(name.equals(category.categoryName));
		}
	}

	private AttachedCategoryValue[] defineCategory() throws Exception {
		mgmt.saveAttachedCategory(new AttachedCategory(0, name, "allergy", "red", true, new AttachedCategoryValue[0]),
				audit);
		// The new category's ID is found by scanning all categories for the unique name.
		for (AttachedCategory category : mgmt.getAllAttachedCategories()) {
			if (name.equals(category.categoryName)) {
				categoryId = category.categoryId;
				assertTrue(category.cautionItem);
			}
		}
		assertTrue(categoryId > 0);
		// One value without free text and one with it, so each kind can be checked.
		mgmt.saveAttachedCategoryValue(new AttachedCategoryValue(categoryId, 0, name + "-fixed", false), audit);
		mgmt.saveAttachedCategoryValue(new AttachedCategoryValue(categoryId, 0, name + "-other", true), audit);
		AttachedCategoryValue[] values = mgmt.getCategoryValues(categoryId);
		assertEquals(2, values.length);
		return values;
	}
}
