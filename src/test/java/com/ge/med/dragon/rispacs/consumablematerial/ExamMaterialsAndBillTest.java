/*
 * Builds a chain of rows with SQL in setUp: a procedure step, a price item, a link giving that
 * item a default quantity of 2 for the step, and an exam on a new order that uses the step. The
 * first test records materials for that exam through ExamConsumableMaterialMgmt, then bills it and
 * reads the prices back through the Bill service. removeRows deletes in the reverse order of the
 * inserts, so child rows go before the rows they refer to.
 */
package com.ge.med.dragon.rispacs.consumablematerial;

import static com.ge.med.catcorb.CatalogTestSupport.queryString;
import static com.ge.med.catcorb.CatalogTestSupport.unique;
import static com.ge.med.catcorb.CatalogTestSupport.update;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ge.med.dragon.rispacs.billing.BillOperations;
import com.ge.med.dragon.rispacs.billing.ExamPriceInfo;
import com.ge.med.dragon.rispacs.billing.ExamPriceItem;
import com.ge.med.dragon.rispacs.billing.PayItem;
import com.ge.med.dragon.rispacs.billing.SelDrug;
import com.ge.med.dragon.rispacs.service.ServiceFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The materials consumed by an exam are recorded through ExamConsumableMaterialMgmt, then the exam
 * is billed through Bill: the procedure step's default price items, the chosen items saved with the
 * exam's price, and the order's exam prices read back.
 */
public class ExamMaterialsAndBillTest {
	private String name;
	private int orderId;
	private int stepId;
	private int priceId;
	private int examId;

	@Before
	public void setUp() throws Exception {
		name = unique("JU-");
		// nanoTime % 90000000 lies between -89999999 and 89999999, so the order id falls between
		// 810000001 and 989999999, inside int range.
		orderId = 900000000 + (int) (System.nanoTime() % 90000000L);
		// Each new row is found again by the name from unique, which is stored as the step name
		// and as the PriceType.
		update("insert into ProcedureStepInfo (ProcedureStepName, ProcedureStepDescriptions, HISPriceID, HISPriceAmount) values (?, 'junit step', 'H1', 30)", name);
		stepId = Integer.parseInt(queryString("select ProcedureStepID from ProcedureStepInfo where ProcedureStepName=?", name));
		update("insert into PriceInfo (PriceType, PriceProperty, PriceNumber, PriceUnit, HISPriceID, PyAbbr, Status) values (?, 'contrast', 12.5, 'ml', 'P1', 'zy', 'active')", name);
		priceId = Integer.parseInt(queryString("select PriceInfoID from PriceInfo where PriceType=?", name));
		update("insert into ProcedureStepPriceInfo (ProcedureStepID, PriceInfoID, DefaultQuantity) values (?, ?, 2)", stepId, priceId);
		update("insert into ExamInfo (OrderID, ProcedureStepID) values (?, ?)", orderId, stepId);
		examId = Integer.parseInt(queryString("select ExamID from ExamInfo where OrderID=?", orderId));
	}

	@After
	public void removeRows() throws Exception {
		update("delete from exam_consumable_material where exam_id=?", examId);
		update("delete from PayInfo where ExamID=?", examId);
		update("delete from ExamInfo where ExamID=?", examId);
		update("delete from ProcedureStepPriceInfo where ProcedureStepID=?", stepId);
		update("delete from PriceInfo where PriceInfoID=?", priceId);
		update("delete from ProcedureStepInfo where ProcedureStepID=?", stepId);
	}

	@Test
	public void materialsOfAnExamAreRecordedAndTheExamIsBilled() throws Exception {
		ExamConsumableMaterialMgmtOperations materials =
				(ExamConsumableMaterialMgmtOperations) ServiceFactory.getService("ExamConsumableMaterialMgmt");
		materials.updateExamConsumableMaterialList(examId, new ExamConsumableMaterial[] {
				new ExamConsumableMaterial(0, examId, "Contrast", "Vendor A", "ml", "100ml", 2f) });
		// saving again replaces the whole list
		materials.updateExamConsumableMaterialList(examId, new ExamConsumableMaterial[] {
				new ExamConsumableMaterial(0, examId, "Contrast", "Vendor B", "ml", "50ml", 1.5f),
				new ExamConsumableMaterial(0, examId, "Catheter", "Vendor C", "pcs", "5F", 1f) });
		// recorded holds the two entries of the second save, in the order they were given.
		ExamConsumableMaterial[] recorded = materials.getExamConsumableMaterialList(examId);
		assertEquals(2, recorded.length);
		assertEquals("Vendor B", recorded[0].consumableMaterialVendor);
		assertEquals(1.5f, recorded[0].count, 0.001f);
		assertEquals(examId, recorded[1].examID);

		BillOperations bill = (BillOperations) ServiceFactory.getService("Bill");
		// The defaults come from the link row: quantity 2 from DefaultQuantity and price 12.5 from
		// PriceNumber.
		SelDrug[] defaults = bill.getDefaultDrugs(String.valueOf(examId));
		assertEquals(1, defaults.length);
		assertEquals(priceId, defaults[0].item.priceInfoID);
		assertEquals(2f, defaults[0].item.quantity, 0.001f);
		assertEquals(12.5f, defaults[0].selectedDrug.price, 0.001f);

		// Three units of the 12.5 item make the 37.5 passed as the exam price; the test works out
		// that sum itself.
		PayItem[] items = { new PayItem(examId, priceId, 3f) };
		assertTrue(bill.updateSelectedDrug(items, new ExamPriceInfo(examId, 37.5f, true)));
		SelDrug[] paid = bill.getDrugs(String.valueOf(examId));
		assertEquals(1, paid.length);
		assertEquals(3f, paid[0].item.quantity, 0.001f);
		// The selected drug's name is the PriceType column, which holds name.
		assertEquals(name, paid[0].selectedDrug.name);

		ExamPriceItem[] prices = bill.getOrderExamPrices(String.valueOf(orderId));
		assertEquals(1, prices.length);
		assertTrue(prices[0].epInfo.billed);
		assertEquals(37.5f, prices[0].epInfo.price, 0.001f);
		assertEquals(name, prices[0].psInfo.name);
		// defaultPrice is the step's HISPriceAmount of 30.
		assertEquals(30d, prices[0].psInfo.defaultPrice, 0.001d);
	}

	@Test
	public void billingRefusesExamZeroAndAnUnknownExamHasNoDefaults() throws Exception {
		BillOperations bill = (BillOperations) ServiceFactory.getService("Bill");
		// Exam id 0 is refused with false rather than an exception.
		assertFalse(bill.updateSelectedDrug(new PayItem[0], new ExamPriceInfo(0, 1f, true)));
		// An exam id of -1 gives null rather than an empty array.
		assertNull(bill.getDefaultDrugs("-1"));
		// an item list emptied by the user removes the paid items and clears the billed flag
		assertTrue(bill.updateSelectedDrug(new PayItem[] { new PayItem(examId, priceId, 1f) }, new ExamPriceInfo(examId, 12.5f, true)));
		assertTrue(bill.updateSelectedDrug(new PayItem[0], new ExamPriceInfo(examId, 0f, false)));
		assertEquals(0, bill.getDrugs(String.valueOf(examId)).length);
		// The order's only exam price is no longer marked as billed.
		assertFalse(bill.getOrderExamPrices(String.valueOf(orderId))[0].epInfo.billed);
	}
}
