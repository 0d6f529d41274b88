/*
 * Feeds hand-built ADT^A24 messages straight to ADTA24Handler, without a server or socket, and
 * reads the ACK it returns. The last test checks only the static control-ID generator.
 */
package com.ge.med.dragon.rispacs.empi;

import static org.junit.Assert.assertEquals;

import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.v25.message.ACK;
import ca.uhn.hl7v2.parser.PipeParser;

import org.junit.Test;

/**
 * The ADT^A24 feed: every outcome comes back as an ACK echoing MSH-10. The EMPI ID is the PID-3
 * entry whose assigning facility (CX-6) is EIP, as EMPIServerMonitorHelper writes it.
 */
public class ADTA24HandlerTest {

	/**
	 * MSH-10 is MSG0001, the value each ACK must echo in MSA-2.
	 */
	private static final String MSH = "MSH|^~\\&|EMPI|EIP|RIS|RIS|20240105120000||ADT^A24^ADT_A24|MSG0001|P|2.5\r";

	private ACK process(String pids) throws Exception {
		PipeParser parser = new PipeParser();
		// EIP sits in CX-6, the sixth component: in ID^^^^^EIP five carets come before the
		// facility.
		Message message = parser.parse(MSH + "EVN|A24|20240105120000\r" + pids);
		ADTA24Handler handler = new ADTA24Handler();
		// The handler gets the same parser that built the message.
		handler.setParser(parser);
		return (ACK) handler.processMessage(message);
	}

	@Test
	public void unknownSourcePatientIsAcknowledgedWithoutChange() throws Exception {
		ACK ack = process("PID|||NOSUCH-EMPI-1^^^^^EIP||X\rPID|||NOSUCH-EMPI-2^^^^^EIP||Y\r");
		assertEquals("CA", ack.getMSA().getAcknowledgmentCode().getValue());
		assertEquals("MSG0001", ack.getMSA().getMessageControlID().getValue());
	}

	@Test
	public void patientWithoutEIPIdentifierIsRefused() throws Exception {
		ACK ack = process("PID|||12345^^^^^OUTPATIENT||X\rPID|||NOSUCH-EMPI-2^^^^^EIP||Y\r");
		assertEquals("CE", ack.getMSA().getAcknowledgmentCode().getValue());
		assertEquals("PID-3: PatientID is empty.", ack.getMSA().getTextMessage().getValue());
	}

	@Test
	public void controlIDsDoNotRepeatAndFitMSH10() {
		String first = AbstractHandler.getNextMessageControlID();
		String second = AbstractHandler.getNextMessageControlID();
		// Twenty characters, the length MSH-10 holds in HL7 v2.5.
		assertEquals(20, first.length());
		org.junit.Assert.assertNotEquals(first, second);
	}
}
