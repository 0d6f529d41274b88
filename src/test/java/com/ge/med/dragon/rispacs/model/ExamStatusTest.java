/*
 * Tests the static helpers of ExamStatus. getSort ranks status codes in the course of an exam and
 * gives -1 to anything it does not know. The milestone methods map a status to the "e:"-prefixed
 * key of the date or time column it stamps, looked up in FieldTagInfo's shared exam map. The
 * second test fills that map with known entries and restores it afterwards.
 */
package com.ge.med.dragon.rispacs.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ge.med.util.FieldTagInfo;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class ExamStatusTest {

	@Test
	public void statusesSortInTheCourseOfAnExam() {
		// Listed in the order of an exam's course, so "7" must rank between "3" and "5".
		String[] course = { "0", "1", "2", "3", "7", "5", "6", "8" };
		for (int i = 1; i < course.length; i++) {
			assertTrue(course[i] + " after " + course[i - 1],
					ExamStatus.getSort(course[i]) > ExamStatus.getSort(course[i - 1]));
		}
		// "4" ranks below even "0".
		assertTrue(ExamStatus.getSort("4") < ExamStatus.getSort("0"));
		// Null, non-numeric and unknown codes all give -1, while surrounding blanks are ignored.
		assertEquals(-1, ExamStatus.getSort(null));
		assertEquals(-1, ExamStatus.getSort("x"));
		assertEquals(-1, ExamStatus.getSort("9"));
		assertEquals(ExamStatus.getSort("3"), ExamStatus.getSort(" 3 "));
	}

	@Test
	public void milestoneTagsAreTheTagsOfTheDateAndTimeColumnsAStatusStamps() {
		Map<String, String> examTags = FieldTagInfo.getExamInfo();
		// The exam map is shared static state, so its contents are copied before clearing. The
		// finally block restores them even when an assertion fails.
		Map<String, String> saved = new HashMap<String, String>(examTags);
		try {
			examTags.clear();
			examTags.put("WAIT,0014", "ExamSatus");
			examTags.put("0040,0002", "PreExamScheduleDate");
			examTags.put("0040,0003", "PreExamScheduleTime");
			examTags.put("WAIT,0201", "ExamArrivalDate");
			examTags.put("WAIT,0202", "ExamArrivalTime");
			examTags.put("0008,0020", "PreExamExamDate");
			examTags.put("0008,0030", "PreExamExamTime");
			examTags.put("WAIT,0203", "PostExamReportDate");
			examTags.put("WAIT,0204", "PostExamReportTime");

			// Status 2 maps to the arrival columns and 3 to the exam columns. Statuses 4 and 7
			// have no milestone, and 6 gives null because its column has no entry in the map.
			assertEquals("e:WAIT,0201", ExamStatus.getMilestoneTag(2));
			assertEquals("e:WAIT,0202", ExamStatus.getMilestoneTimeTag(2));
			assertEquals("e:0008,0020", ExamStatus.getMilestoneTag(3));
			assertNull(ExamStatus.getMilestoneTag(4));
			assertNull(ExamStatus.getMilestoneTag(7));
			assertNull("no tag for the column", ExamStatus.getMilestoneTag(6));
			// Both lists run from the schedule columns to the report columns.
			assertEquals(Arrays.asList("e:0040,0002", "e:WAIT,0201", "e:0008,0020", "e:WAIT,0203"),
					ExamStatus.getMilestoneTagList());
			assertEquals(Arrays.asList("e:0040,0003", "e:WAIT,0202", "e:0008,0030", "e:WAIT,0204"),
					ExamStatus.getMilestoneTimeTagList());
		} finally {
			examTags.clear();
			examTags.putAll(saved);
		}
	}
}
