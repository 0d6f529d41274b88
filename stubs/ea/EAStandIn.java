/*
 * STAND-IN, NOT PART OF THE SERVER: the enterprise archive (EA), the outside DICOM archive and
 * XDS-I imaging document source that the print-job sharing of com.ge.med.xds sends the film
 * images to; it cannot be had here. RIS calls it two ways:
 *  - DICOM C-STORE (DcmSender, at the global properties xds.dicom.remoteHost/remotePort, called
 *    AE title xds.dicom.calledAETitle): each proposed presentation context is accepted with its
 *    first transfer syntax, each instance received is kept as a DICOM file
 *    <folder>/<study instance uid>/<sop instance uid>.dcm and answered with status 0. The first
 *    instance of a study gives the study its manifest's document entry UUID (urn:uuid:...), the
 *    entry the EA publishes for the study in the XDS registry;
 *  - HTTP POST of the form field studyInstanceUID (RISAssociationLoader, at the global property
 *    EA4ImageRepositoryURL): the JSON ReturnState {"code":"SUCCESS","message":<that entry UUID>},
 *    an empty message for a study it has not received, ILLEGAL_ARGUMENT without the field;
 *  - SOAP, the study controller service (StudyControllerProviderServiceSender, CXF simple
 *    frontend, at the global property StudyControllerServiceURL, http://<host>:<port>/StudyControllerService)
 *    over the studies it holds, the folders of <folder>: getStudyInfo gives the values of the
 *    asked tags ("DCMggggeeee", "" for one the study lacks) from the study's first instance,
 *    updateStudy writes the given values into every instance of the study and answers 0; a study
 *    is named by its study instance UID or its accession number, an unknown one is a SOAP fault.
 *    The aeTitle argument is printed only (this is the one archive). The other operations, which
 *    RIS does not call, answer a fault;
 *  - DICOM C-FIND, study root, study level (EAFindSCU, at config/rispacsconf/serverlocator.properties):
 *    one pending response per held study whose values equal the non-empty keys (a key of several
 *    values, "A1\A2", matches any of them; no wildcards), with the values of all keys asked.
 * Each call is printed on standard output.
 *
 * Run from the repository root, after the build (it reads and writes DICOM with the dcm4che2
 * stand-in in target/classes):
 *     java -cp "target/classes:target/dependency/*" stubs/ea/EAStandIn.java [dicom port [http port [folder [study controller port]]]]
 * (defaults 11112, 8092, ./ea-received and the http port + 1).
 */

import com.ge.med.dragon.rispacs.qa.studycontrollerprovider.IStudyControllerProviderWrappedService;
import com.ge.med.dragon.rispacs.types.message.studycontrollerservice.entity.TagValueCell;
import com.ge.med.dragon.rispacs.types.message.studycontrollerservice.entity.TagValueItem;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;
import org.dcm4che2.io.DicomInputStream;
import org.dcm4che2.io.DicomOutputStream;

import org.apache.cxf.frontend.ServerFactoryBean;

public class EAStandIn implements IStudyControllerProviderWrappedService {
	private static final int MAX_PDU = 16384;
	private static final int QUERY_RETRIEVE_LEVEL = 0x00080052;

	private final File folder;
	/** The manifest document entry UUID of each study received, by study instance UID. */
	private final Map<String, String> entryUUIDs = new ConcurrentHashMap<String, String>();

	EAStandIn(File folder) {
		this.folder = folder;
	}

	public static void main(String[] args) throws IOException {
		int dicomPort = args.length > 0 ? Integer.parseInt(args[0]) : 11112;
		int httpPort = args.length > 1 ? Integer.parseInt(args[1]) : 8092;
		File folder = new File(args.length > 2 ? args[2] : "ea-received");
		if (!folder.isDirectory() && !folder.mkdirs()) {
			throw new IOException("Cannot create " + folder);
		}
		EAStandIn ea = new EAStandIn(folder);
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
		http.createContext("/", ea::lookup);
		http.start();
		int soapPort = args.length > 3 ? Integer.parseInt(args[3]) : httpPort + 1;
		// JAXB's optimized accessors need java.lang opened (--add-opens); the plain ones do not
		System.setProperty("com.sun.xml.bind.v2.bytecode.ClassTailor.noOptimize", "true");
		ServerFactoryBean soap = new ServerFactoryBean();
		soap.setServiceClass(IStudyControllerProviderWrappedService.class);
		soap.setServiceBean(ea);
		soap.setAddress("http://127.0.0.1:" + soapPort + "/StudyControllerService");
		soap.create();
		ServerSocket dicom = new ServerSocket(dicomPort, 50, InetAddress.getByName("127.0.0.1"));
		System.out.println("EA stand-in: DICOM on 127.0.0.1:" + dicomPort + ", study lookup on http://127.0.0.1:"
				+ httpPort + "/, study controller on http://127.0.0.1:" + soapPort
				+ "/StudyControllerService, keeping instances in " + folder.getAbsolutePath());
		while (true) {
			Socket socket = dicom.accept();
			new Thread(() -> ea.serve(socket)).start();
		}
	}

	private void lookup(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String study = null;
		for (String pair : body.split("&")) {
			if (pair.startsWith("studyInstanceUID=")) {
				study = URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8");
			}
		}
		String json = study == null || study.isEmpty() ? "{\"code\":\"ILLEGAL_ARGUMENT\",\"message\":\"no studyInstanceUID\"}"
				: "{\"code\":\"SUCCESS\",\"message\":\"" + entryUUIDs.getOrDefault(study, "") + "\"}";
		System.out.println("lookup of study " + study + ": " + json);
		byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	public synchronized TagValueItem getStudyInfo(String aeTitle, String accessionNOorStudyUID, List<String> returnAttr)
			throws Exception {
		System.out.println("getStudyInfo of " + accessionNOorStudyUID + " at " + aeTitle + ": " + returnAttr);
		DicomObject study = read(instances(accessionNOorStudyUID)[0]);
		TagValueItem item = new TagValueItem();
		for (String attr : returnAttr) {
			String value = study.getString(tag(attr));
			item.getTagValues().add(cell(attr, value == null ? "" : value));
		}
		return item;
	}

	public synchronized long updateStudy(String aeTitle, String accessionNOorStudyUID, TagValueItem studyItem)
			throws Exception {
		for (File file : instances(accessionNOorStudyUID)) {
			DicomObject ds = read(file);
			for (TagValueCell cell : studyItem.getTagValues()) {
				System.out.println("updateStudy " + accessionNOorStudyUID + " at " + aeTitle + ": " + cell.getTagName()
						+ "=" + cell.getTagValue() + " in " + file.getName());
				ds.putString(tag(cell.getTagName()), null, cell.getTagValue());
			}
			try (DicomOutputStream dout = new DicomOutputStream(file)) {
				dout.writeDicomFile(ds);
			}
		}
		return 0;
	}

	public List<TagValueItem> queryStudyInfo(String aeTitle, TagValueItem studyKeyItem) {
		throw new UnsupportedOperationException("queryStudyInfo: not called by RIS");
	}

	public long moveStudiesToPACS(List<String> studyInstanceUIDs) {
		throw new UnsupportedOperationException("moveStudiesToPACS: not called by RIS");
	}

	public String getDocumentEntryUUID(String accessionNOorStudyUID, String xdsApproursUrl) {
		throw new UnsupportedOperationException("getDocumentEntryUUID: not called by RIS");
	}

	/** The instance files of the study of that UID, or else of that accession number. */
	private File[] instances(String accessionNOorStudyUID) throws IOException {
		File[] studies = new File(folder, accessionNOorStudyUID).isDirectory()
				? new File[] { new File(folder, accessionNOorStudyUID) } : folder.listFiles(File::isDirectory);
		for (File study : studies) {
			File[] files = study.listFiles((dir, name) -> name.endsWith(".dcm"));
			if (files.length > 0 && (study.getName().equals(accessionNOorStudyUID)
					|| accessionNOorStudyUID.equals(read(files[0]).getString(Tag.AccessionNumber)))) {
				return files;
			}
		}
		throw new IllegalArgumentException("No study " + accessionNOorStudyUID);
	}

	private static DicomObject read(File file) throws IOException {
		try (DicomInputStream in = new DicomInputStream(file)) {
			return in.readDicomObject();
		}
	}

	/** "DCM0032000A" -> 0x0032000A */
	private static int tag(String name) {
		return (int) Long.parseLong(name.substring(3), 16);
	}

	private static TagValueCell cell(String name, String value) {
		TagValueCell cell = new TagValueCell();
		cell.setTagName(name);
		cell.setTagValue(value);
		return cell;
	}

	/** C-FIND: a pending response per held study that matches the keys, then the final one. */
	private synchronized void find(OutputStream out, int pcid, DicomObject rq, String tsuid, byte[] data) throws IOException {
		DicomObject keys = new DicomInputStream(new ByteArrayInputStream(data)).readDicomObject();
		List<DicomObject> found = new ArrayList<DicomObject>();
		for (File study : folder.listFiles(File::isDirectory)) {
			File[] files = study.listFiles((dir, name) -> name.endsWith(".dcm"));
			if (files.length == 0) {
				continue;
			}
			DicomObject ds = read(files[0]);
			BasicDicomObject match = new BasicDicomObject();
			boolean matches = true;
			for (DicomElement key : keys) {
				String[] wanted = keys.getStrings(key.tag());
				boolean returnKey = key.tag() == QUERY_RETRIEVE_LEVEL || wanted == null || wanted.length == 0;
				// Each value is compared as an exact string. A DICOM C-FIND SCP would apply range
				// matching to a key such as "20240101-20241231", but here that key only matches a
				// study holding that literal text.
				matches &= returnKey || Arrays.asList(wanted).contains(ds.getString(key.tag()));
				match.add(key.tag() != QUERY_RETRIEVE_LEVEL && ds.contains(key.tag()) ? ds.get(key.tag()) : key);
			}
			if (matches) {
				found.add(match);
			}
		}
		System.out.println("C-FIND " + keys + ": " + found.size() + " studies");
		for (DicomObject match : found) {
			writeCommand(out, pcid, findRSP(rq, 0xFF00, 0x0000));
			ByteArrayOutputStream pdv = new ByteArrayOutputStream();
			new DicomOutputStream(pdv).writeDataset(match, tsuid);
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			body.write(new byte[] { (byte) ((pdv.size() + 2) >>> 24), (byte) ((pdv.size() + 2) >>> 16),
					(byte) ((pdv.size() + 2) >>> 8), (byte) (pdv.size() + 2), (byte) pcid, 2 });
			pdv.writeTo(body);
			writePDU(out, 0x04, body.toByteArray());
		}
		writeCommand(out, pcid, findRSP(rq, 0, 0x0101));
	}

	private static DicomObject findRSP(DicomObject rq, int status, int dataSetType) {
		BasicDicomObject rsp = new BasicDicomObject();
		rsp.putString(Tag.AffectedSOPClassUID, VR.UI, rq.getString(Tag.AffectedSOPClassUID));
		rsp.putInt(Tag.CommandField, VR.US, 0x8020);
		rsp.putInt(Tag.MessageIDBeingRespondedTo, VR.US, rq.getInt(Tag.MessageID));
		rsp.putInt(Tag.CommandDataSetType, VR.US, dataSetType);
		rsp.putInt(Tag.Status, VR.US, status);
		return rsp;
	}

	/** One association: associate, C-STOREs or C-FINDs, release. */
	private void serve(Socket socket) {
		Map<Integer, String> contexts = new HashMap<Integer, String>();
		ByteArrayOutputStream command = new ByteArrayOutputStream();
		ByteArrayOutputStream dataset = new ByteArrayOutputStream();
		DicomObject rq = null;
		try (Socket s = socket) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			while (true) {
				int type = in.readUnsignedByte();
				in.readUnsignedByte();
				byte[] data = new byte[in.readInt()];
				in.readFully(data);
				if (type == 0x01) {
					writePDU(out, 0x02, associateAC(data, contexts));
				} else if (type == 0x04) {
					for (int p = 0; p + 6 <= data.length;) {
						int len = ((data[p] & 0xff) << 24) | ((data[p + 1] & 0xff) << 16) | ((data[p + 2] & 0xff) << 8)
								| (data[p + 3] & 0xff);
						int pcid = data[p + 4] & 0xff;
						int header = data[p + 5] & 0xff;
						((header & 1) != 0 ? command : dataset).write(data, p + 6, len - 2);
						if ((header & 3) == 3) {
							rq = new DicomInputStream(new ByteArrayInputStream(command.toByteArray())).readDicomObject();
							command.reset();
						} else if ((header & 3) == 2 && rq != null && rq.getInt(Tag.CommandField) == 0x0020) {
							find(out, pcid, rq, contexts.get(pcid), dataset.toByteArray());
							dataset.reset();
							rq = null;
						} else if ((header & 3) == 2 && rq != null) {
							int status = store(rq, contexts.get(pcid), dataset.toByteArray());
							writeCommand(out, pcid, storeRSP(rq, status));
							dataset.reset();
							rq = null;
						}
						p += 4 + len;
					}
				} else if (type == 0x05) {
					writePDU(out, 0x06, new byte[4]);
					return;
				} else {
					return;
				}
			}
		} catch (IOException e) {
			System.out.println("association ended: " + e);
		}
	}

	/** Keeps the instance and records its study; returns the C-STORE status. */
	private int store(DicomObject rq, String tsuid, byte[] data) {
		try {
			DicomInputStream din = new DicomInputStream(new ByteArrayInputStream(data));
			DicomObject ds = din.readDicomObject();
			String study = ds.getString(Tag.StudyInstanceUID);
			File dir = new File(folder, study);
			dir.mkdirs();
			ds.initFileMetaInformation(tsuid);
			try (DicomOutputStream dout = new DicomOutputStream(new File(dir, rq.getString(Tag.AffectedSOPInstanceUID) + ".dcm"))) {
				dout.writeDicomFile(ds);
			}
			entryUUIDs.putIfAbsent(study, "urn:uuid:" + UUID.randomUUID());
			System.out.println("C-STORE of " + rq.getString(Tag.AffectedSOPInstanceUID) + " in study " + study
					+ " (document entry " + entryUUIDs.get(study) + ")");
			return 0;
		} catch (Exception e) {
			System.out.println("C-STORE failed: " + e);
			return 0xC000;
		}
	}

	/** Accepts every presentation context of the request with its first transfer syntax. */
	private static byte[] associateAC(byte[] rq, Map<Integer, String> contexts) {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(rq, 0, 68);
		for (int p = 68; p + 4 <= rq.length;) {
			int itemType = rq[p] & 0xff;
			int itemLen = ((rq[p + 2] & 0xff) << 8) | (rq[p + 3] & 0xff);
			if (itemType == 0x10) {
				body.write(rq, p, 4 + itemLen);
			} else if (itemType == 0x20) {
				int pcid = rq[p + 4] & 0xff;
				String ts = null;
				for (int sub = p + 8; sub + 4 <= p + 4 + itemLen && ts == null;) {
					int subLen = ((rq[sub + 2] & 0xff) << 8) | (rq[sub + 3] & 0xff);
					if ((rq[sub] & 0xff) == 0x40) {
						ts = new String(rq, sub + 4, subLen, StandardCharsets.ISO_8859_1).trim().replace("\0", "");
					}
					sub += 4 + subLen;
				}
				contexts.put(pcid, ts);
				ByteArrayOutputStream pc = new ByteArrayOutputStream();
				pc.write(pcid);
				pc.write(0);
				pc.write(0);
				pc.write(0);
				item(pc, 0x40, ts.getBytes(StandardCharsets.ISO_8859_1));
				item(body, 0x21, pc.toByteArray());
			}
			p += 4 + itemLen;
		}
		ByteArrayOutputStream user = new ByteArrayOutputStream();
		item(user, 0x51, new byte[] { 0, 0, (byte) (MAX_PDU >> 8), (byte) MAX_PDU });
		item(user, 0x52, BasicDicomObject.IMPLEMENTATION_CLASS_UID.getBytes(StandardCharsets.ISO_8859_1));
		item(body, 0x50, user.toByteArray());
		return body.toByteArray();
	}

	private static DicomObject storeRSP(DicomObject rq, int status) {
		BasicDicomObject rsp = new BasicDicomObject();
		rsp.putString(Tag.AffectedSOPClassUID, VR.UI, rq.getString(Tag.AffectedSOPClassUID));
		rsp.putInt(Tag.CommandField, VR.US, 0x8001);
		rsp.putInt(Tag.MessageIDBeingRespondedTo, VR.US, rq.getInt(Tag.MessageID));
		rsp.putInt(Tag.CommandDataSetType, VR.US, 0x0101);
		rsp.putInt(Tag.Status, VR.US, status);
		rsp.putString(Tag.AffectedSOPInstanceUID, VR.UI, rq.getString(Tag.AffectedSOPInstanceUID));
		return rsp;
	}

	/** A command in one PDV, Implicit VR Little Endian with its group length first. */
	private static void writeCommand(OutputStream out, int pcid, DicomObject cmd) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DicomOutputStream dout = new DicomOutputStream(body);
		dout.setExplicitVR(false);
		for (DicomElement e : cmd) {
			dout.writeHeader(e.tag(), e.vr(), e.getBytes().length);
			dout.write(e.getBytes(), 0, e.getBytes().length);
		}
		int len = body.size();
		ByteArrayOutputStream pdv = new ByteArrayOutputStream();
		DicomOutputStream head = new DicomOutputStream(pdv);
		int pdvLen = len + 12 + 2;
		head.write(new byte[] { (byte) (pdvLen >>> 24), (byte) (pdvLen >>> 16), (byte) (pdvLen >>> 8), (byte) pdvLen,
				(byte) pcid, 3 }, 0, 6);
		head.setExplicitVR(false);
		head.writeHeader(Tag.CommandGroupLength, VR.UL, 4);
		head.write(new byte[] { (byte) len, (byte) (len >> 8), (byte) (len >> 16), (byte) (len >> 24) }, 0, 4);
		body.writeTo(pdv);
		writePDU(out, 0x04, pdv.toByteArray());
	}

	private static void writePDU(OutputStream out, int type, byte[] body) throws IOException {
		out.write(new byte[] { (byte) type, 0, (byte) (body.length >>> 24), (byte) (body.length >>> 16),
				(byte) (body.length >>> 8), (byte) body.length });
		out.write(body);
		out.flush();
	}

	private static void item(ByteArrayOutputStream out, int type, byte[] value) {
		out.write(type);
		out.write(0);
		out.write(value.length >> 8);
		out.write(value.length);
		out.write(value, 0, value.length);
	}
}
