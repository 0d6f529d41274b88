/*
 * STAND-IN, NOT PART OF THE SERVER: the EMPI server (enterprise master patient index), an outside
 * program that cannot be had here. RIS reaches it through
 * com.ge.med.dragon.rispacs.empi.EMPIServerMonitorThread (started when the global property
 * IntegratedWithEMPI is true): an HL7 v2.5 client over MLLP (HAPI) at EMPIServer.ip and
 * EMPIServer.port of config/HL7Conf.properties (127.0.0.1:7172), which sends each temporary
 * patient as ADT^A05 and reads MSA-1 and ERR-5 of the ACK.
 *
 * It listens with HAPI's SimpleServer and keeps the patients in memory by their identifiers (PID-3:
 * ID number and assigning facility). A patient none of whose identifiers it holds yet is kept and
 * answered CA; a patient with an identifier it already holds is answered CE with application
 * error 205 (duplicate key identifier) in ERR-5. Each patient is printed on standard output.
 *
 * Run from the repository root, after the build (mvn -B -q package -DskipTests dependency:copy-dependencies):
 *     java -cp "target/classes:target/dependency/*" stubs/empi/EmpiServerStandIn.java [port]
 * (port 7172 by default).
 */

import ca.uhn.hl7v2.AcknowledgmentCode;
import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.app.Application;
import ca.uhn.hl7v2.app.SimpleServer;
import ca.uhn.hl7v2.llp.LowerLayerProtocol;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.v25.datatype.CX;
import ca.uhn.hl7v2.model.v25.message.ACK;
import ca.uhn.hl7v2.model.v25.message.ADT_A05;
import ca.uhn.hl7v2.parser.PipeParser;

import java.util.Map;
import java.util.TreeMap;

public class EmpiServerStandIn {

	static class PatientIndex implements Application {
		/** "ID^facility" -> patient name */
		private final Map<String, String> patients = new TreeMap<String, String>();

		public boolean canProcess(Message message) {
			return message instanceof ADT_A05;
		}

		public synchronized Message processMessage(Message message) throws HL7Exception {
			ADT_A05 adt = (ADT_A05) message;
			String name = adt.getPID().getPatientName(0).getFamilyName().getSurname().getValue();
			boolean known = false;
			for (CX id : adt.getPID().getPatientIdentifierList()) {
				known |= patients.containsKey(key(id));
			}
			try {
				if (known) {
					System.out.println("known patient " + name);
					ACK ack = (ACK) message.generateACK(AcknowledgmentCode.CE, null);
					ack.getERR().getApplicationErrorCode().getIdentifier().setValue("205");
					return ack;
				}
				for (CX id : adt.getPID().getPatientIdentifierList()) {
					patients.put(key(id), name);
				}
				System.out.println("new patient " + name + ", index " + patients);
				return message.generateACK(AcknowledgmentCode.CA, null);
			} catch (java.io.IOException e) {
				throw new HL7Exception(e);
			}
		}

		private static String key(CX id) {
			return id.getIDNumber().getValue() + "^" + id.getAssigningFacility().getNamespaceID().getValue();
		}
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 7172;
		System.setProperty("ca.uhn.hl7v2.llp.charset", "UTF-8");
		SimpleServer server = new SimpleServer(port, LowerLayerProtocol.makeLLP(), new PipeParser());
		server.registerApplication("ADT", "A05", new PatientIndex());
		server.start();
		System.out.println("EMPI stand-in on port " + port);
		Thread.currentThread().join();
	}
}
