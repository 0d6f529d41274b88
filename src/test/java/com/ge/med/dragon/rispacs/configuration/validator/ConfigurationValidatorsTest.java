/*
 * Checks each configuration value validator by feeding it values it must accept and values it must
 * refuse, with the validator's parameter either null or a list of allowed values.
 */
package com.ge.med.dragon.rispacs.configuration.validator;

import static org.junit.Assert.fail;

import com.ge.med.common.configuration.impl.validator.IConfigurationValueValidator;
import com.ge.med.common.configuration.impl.validator.exception.IllegalConfigurationItemValueException;

import org.junit.Test;

public class ConfigurationValidatorsTest {

	/**
	 * A refused value throws out of validate and fails the test.
	 */
	private static void accepts(IConfigurationValueValidator validator, String parameter, String... values) throws Exception {
		for (String value : values) {
			validator.validate(value, parameter);
		}
	}

	/**
	 * A value that validate lets through reaches fail, whose message names the validator class and
	 * the value.
	 */
	private static void refuses(IConfigurationValueValidator validator, String parameter, String... values) {
		for (String value : values) {
			try {
				validator.validate(value, parameter);
				fail(validator.getClass().getSimpleName() + " accepted " + value);
			} catch (IllegalConfigurationItemValueException expected) {
				// refused as it should be
			}
		}
	}

	@Test
	public void charValuesMustBeOneOfTheListedValues() throws Exception {
		accepts(new CharValueValidator(), null, "any text", "");
		// With a list parameter only the listed values and empty text pass, compared with case:
		// main is refused, and so is the whole list string.
		accepts(new CharValueValidator(), "MAIN;BACKUP", "MAIN", "BACKUP", "");
		refuses(new CharValueValidator(), "MAIN;BACKUP", "main", "MAIN;BACKUP", "OTHER");
		// Even with no list, text spanning two lines is refused.
		refuses(new CharValueValidator(), null, "two\nlines");
	}

	@Test
	public void ipPortNeedsHostAndPortInRange() throws Exception {
		accepts(new IPPortValueValidator(), null, "192.168.0.1:8080", "pacs-server.local:104", "");
		// Refused are a missing port, an octet of 256, ports 0 and 65536, an address of three
		// numeric parts and a missing host.
		refuses(new IPPortValueValidator(), null, "192.168.0.1", "256.1.1.1:80", "10.0.0.1:0", "10.0.0.1:65536", "10.0.0:80", ":80");
	}

	@Test
	public void timeIsA24HourClockTime() throws Exception {
		accepts(new TimeValueValidator(), null, "00:00", "23:59", "08:30:15", "");
		// Hours must be two digits from 00 to 23, and minutes and seconds 00 to 59.
		refuses(new TimeValueValidator(), null, "24:00", "8:30", "08:60", "08:30:60", "noon");
	}

	@Test
	public void tagsAndModalityTypesSplitByTheirSeparator() throws Exception {
		accepts(new TagValueValidator(), null, "e:WAIT,0004", "p:0010,0010");
		refuses(new TagValueValidator(), null, "e:WAIT,0004;p:0010,0010", "WAIT,0004", "e:WAIT0004");
		accepts(new TagValueSplitBySemicolonValidator(), null, "e:WAIT,0004;p:0010,0010");
		// A trailing separator leaves an empty tag and is refused.
		refuses(new TagValueSplitBySemicolonValidator(), null, "e:WAIT,0004&p:0010,0010", "e:WAIT,0004;");
		accepts(new TagValueSplitByAmpersandValidator(), null, "e:WAIT,0004&p:0010,0010");
		refuses(new TagValueSplitByAmpersandValidator(), null, "e:WAIT,0004;p:0010,0010");
		accepts(new ModalityTypeSplitBySemicolonValidator(), null, "CT;MR;DX", "CT");
		// An empty item between separators is refused, and so is a comma as separator.
		refuses(new ModalityTypeSplitBySemicolonValidator(), null, "CT|MR", "CT;;MR", "CT, MR");
		accepts(new ModalityTypeSplitByVerticalBarValidator(), null, "CT|MR");
		refuses(new ModalityTypeSplitByVerticalBarValidator(), null, "CT;MR");
	}

	@Test
	public void xmlMustBeWellFormedAndFollowTheSchema() throws Exception {
		accepts(new XmlSchemaValidator(), null, "<table><column ColumnId='1'/></table>", "");
		// Without a schema only well-formedness is checked, and empty text passes.
		refuses(new XmlSchemaValidator(), null, "<table><column></table>", "not xml");

		java.io.File xsd = java.io.File.createTempFile("table", ".xsd");
		// The schema is a temporary file deleted when the JVM exits.
		xsd.deleteOnExit();
		org.apache.commons.io.FileUtils.writeStringToFile(xsd, "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'>"
				+ "<xs:element name='table'><xs:complexType><xs:sequence>"
				+ "<xs:element name='column' minOccurs='0' maxOccurs='unbounded'><xs:complexType>"
				+ "<xs:attribute name='ColumnId' type='xs:int' use='required'/></xs:complexType></xs:element>"
				+ "</xs:sequence></xs:complexType></xs:element></xs:schema>", "UTF-8");
		accepts(new XmlSchemaValidator(xsd), null, "<table><column ColumnId='1'/></table>");
		// With the schema, ColumnId must be an int and the root element must be table.
		refuses(new XmlSchemaValidator(xsd), null, "<table><column ColumnId='x'/></table>", "<grid/>");
	}
}
