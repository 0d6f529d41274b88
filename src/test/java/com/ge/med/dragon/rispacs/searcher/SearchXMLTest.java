/*
 * Checks how SearchXML writes search conditions as XML and how SearchXMLHelper.filter merges
 * permission pairs into them. Items become column elements in call order. A group adds its members
 * as columns followed by a group column listing their positions, and reading the XML back gives
 * the same text.
 */
package com.ge.med.dragon.rispacs.searcher;

import static org.junit.Assert.assertEquals;

import com.ge.med.Pair;

import java.util.Arrays;

import org.junit.Test;

public class SearchXMLTest {

	private static final String HEADER = "<?xml version='1.0' encoding='utf-8' ?>";

	@Test
	public void columnsAndGroupsAreWrittenInOrderWithMemberPositions() {
		SearchXML searchXML = new SearchXML();
		searchXML.addSearchItem(new SearchItem("e:WAIT,0014", "2;3;5", "ExamStatus"));
		// The item values pass through XML escaping, the number is written as text, and the third
		// constructor argument does not appear in the XML.
		searchXML.addSearchGroup("||", Arrays.asList(new SearchItem("e:0008,0050", "A'1&2", "NULL"),
				new SearchItem("p:WAIT,0128", 42, "NULL")));
		String xml = searchXML.toXML();
		// The members land at zero-based positions 1 and 2, hence the group value 1;2.
		assertEquals(HEADER + "<fields><column name='e:WAIT,0014' value='2;3;5'/>"
				+ "<column name='e:0008,0050' value='A&apos;1&amp;2'/><column name='p:WAIT,0128' value='42'/>"
				+ "<column name='group1||' value='1;2'/></fields>", xml);

		// read back, the columns keep their order, so the group still points at its members
		assertEquals(xml, new SearchXML(xml).toXML());
	}

	@Test
	public void permissionsNarrowPlainValuesAndOtherwiseAddAnAndedColumn() {
		SearchXML search = new SearchXML(HEADER + "<fields><column name='m:WAIT,0270' value='CT1;MR1;DX1'/>"
				+ "<column name='e:WAIT,0004' value='1'/><column name='e:WAIT,0014' value='3'/>"
				+ "<column name='group1&amp;&amp;' value='2'/></fields>");
		Pair[] permissions = { new Pair("m:WAIT,0270", "MR1;CT1;US1"), new Pair("e:WAIT,0014", "1;2"),
				new Pair("mt:WAIT,0275", "CT") };
		// The plain column keeps those of its own values that the permission also allows, in its
		// own order: CT1 and MR1 stay, DX1 goes, and US1 is not added.
		assertEquals(HEADER + "<fields><column name='m:WAIT,0270' value='CT1;MR1'/>"
				+ "<column name='e:WAIT,0004' value='1'/><column name='e:WAIT,0014' value='3'/>"
				+ "<column name='group1&amp;&amp;' value='2'/>"
				// grouped column is not narrowed but ANDed; a tag not searched is added
				+ "<column name='e:WAIT,0014' value='1;2'/><column name='mt:WAIT,0275' value='CT'/></fields>",
				SearchXMLHelper.filter(search, permissions).toXML());

		// nothing allowed of what is asked: the permission is ANDed, so nothing is found
		SearchXML forbidden = new SearchXML(HEADER + "<fields><column name='m:WAIT,0270' value='DX1'/></fields>");
		assertEquals(HEADER + "<fields><column name='m:WAIT,0270' value='DX1'/><column name='m:WAIT,0270' value='CT1'/></fields>",
				SearchXMLHelper.filter(forbidden, new Pair[] { new Pair("m:WAIT,0270", "CT1") }).toXML());
		assertEquals(forbidden.toXML(), SearchXMLHelper.filter(forbidden, new Pair[0]).toXML());
	}
}
