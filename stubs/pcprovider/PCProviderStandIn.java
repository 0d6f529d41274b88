/*
 * STAND-IN, NOT PART OF THE SERVER: the print-control provider (PC), an outside program that
 * cannot be had here. RIS calls it over SOAP through
 * com.ge.med.dragon.rispacs.integration.riserver.PCProviderServiceSender (CXF simple frontend, the
 * operations of IPCProviderService) at the global property PCProviderServiceURL, which
 * schema/88-print.sql sets to http://127.0.0.1:18088/PCProviderService.
 *
 * It publishes the same operations with CXF's simple frontend and keeps everything in memory:
 * the printers it is started with (arguments "id=name", default 1=DRYVIEW-1, each with AE title
 * PRN<id>, status 1 (Normal) and no slots), one print SCU (1, "CT-SCU") linked to every printer, and the
 * jobs it was asked to print. A job sent to a known printer is printed at once (status 1) and
 * reported by getPrintJobStatusListByPrinterID; a job sent to a printer it does not know is
 * refused with a SOAP fault, as are cancel and delete of jobs it never printed. Each call is
 * printed on standard output.
 *
 * As the PC calls RIS, it calls RIS's PCReceiverProcess SOAP service (IPCReceiverProcess; system
 * property pc.ris, default http://127.0.0.1:9000/services/PCReceiverProcessService): each print job
 * that its print SCU is given, a file "<name>.properties" put in its job folder (system property
 * pc.jobs, default pc-jobs) with accessionNumber, patientID, patientName and films (the image
 * files of its films, comma-separated), becomes a PrintJob with a new UID that it sends with
 * printJobNotification (the file is then renamed "<name>.sent"); it keeps each film's image in its
 * film folder, which RIS reads as ftp.pcwserver.image.path (system property pc.films, default
 * target/filmImage, as config/ftpconf.properties says), as <film UID>/big.jpg. A job it prints is
 * reported two seconds later, as printed, with printResultNotification.
 *
 * Run from the repository root, after the build (mvn -B -q package -DskipTests dependency:copy-dependencies):
 *     java --add-opens java.base/java.lang=ALL-UNNAMED [-Dpc.ris=URL] [-Dpc.jobs=folder] [-Dpc.films=folder] -cp "target/classes:target/dependency/*" stubs/pcprovider/PCProviderStandIn.java [port [id=name ...]]
 */

import com.ge.med.dragon.rispacs.common.communication.IPCReceiverProcess;
import com.ge.med.dragon.rispacs.integration.riserver.IPCProviderService;
import com.ge.med.dragon.rispacs.model.pc.PJobStatus;
import com.ge.med.dragon.rispacs.pc.Film;
import com.ge.med.dragon.rispacs.pc.PrintJob;
import com.ge.med.dragon.rispacs.pc.PrintPJob;
import com.ge.med.dragon.rispacs.pc.PrintSCUObj;
import com.ge.med.dragon.rispacs.pc.Printer;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.apache.cxf.frontend.ServerFactoryBean;
import org.apache.cxf.jaxws.JaxWsProxyFactoryBean;

public class PCProviderStandIn {

	public static class PrintControl implements IPCProviderService {
		private final Map<Integer, Printer> printers = new TreeMap<Integer, Printer>();
		private final PrintSCUObj scu = new PrintSCUObj(1, "CT-SCU");
		/** pJobUID -> status of the jobs printed here */
		private final Map<String, PJobStatus> jobs = new TreeMap<String, PJobStatus>();
		private IPCReceiverProcess ris;
		private int delivered;

		PrintControl(Map<Integer, String> printerNames) {
			for (Map.Entry<Integer, String> entry : printerNames.entrySet()) {
				int id = entry.getKey();
				printers.put(id, new Printer(id, "PRN" + id, entry.getValue(), 1, 0, new PrintSCUObj[] {scu}));
			}
		}

		public synchronized void printFilms(PrintPJob[] pJobs, Integer resultId) {
			List<String> uids = new ArrayList<String>();
			for (PrintPJob pJob : pJobs == null ? new PrintPJob[0] : pJobs) {
				uids.add(pJob.pJobUID);
			}
			printPJobs(uids.toArray(new String[0]), resultId, 0);
		}

		public synchronized List<Printer> getPrinterInfos() {
			System.out.println("getPrinterInfos: " + printers.keySet());
			return new ArrayList<Printer>(printers.values());
		}

		public synchronized List<PrintSCUObj> getPrintSCUInfos() {
			return new ArrayList<PrintSCUObj>(Arrays.asList(scu));
		}

		public synchronized PJobStatus[] getPrintJobStatusListByPrinterID(int printerID) {
			List<PJobStatus> result = new ArrayList<PJobStatus>();
			for (PJobStatus status : jobs.values()) {
				if (status.getPrinterID() == printerID) {
					result.add(status);
				}
			}
			return result.toArray(new PJobStatus[0]);
		}

		public synchronized Integer[] getPrinterByPrintSCUID(int printScuid) {
			return printScuid == scu.printSCUID ? printers.keySet().toArray(new Integer[0]) : new Integer[0];
		}

		public synchronized void cancelPJobs(String[] jobIds) {
			forget("cancelPJobs", jobIds);
		}

		public synchronized void printPJobs(String[] jobIds, Integer printerID, Integer slotNumberOnPrinter) {
			System.out.println("printPJobs " + Arrays.toString(jobIds) + " on printer " + printerID + " slot "
					+ slotNumberOnPrinter);
			if (printerID == null || !printers.containsKey(printerID)) {
				throw new IllegalArgumentException("No printer " + printerID);
			}
			for (String uid : jobIds) {
				PJobStatus status = new PJobStatus();
				status.setpJobUID(uid);
				status.setPrinterID(printerID);
				status.setStatus(1);
				jobs.put(uid, status);
				new Thread(() -> reportPrinted(status)).start();
			}
		}

		/** After the print, its result to RIS. */
		private void reportPrinted(PJobStatus status) {
			try {
				Thread.sleep(2000);
				ris.printResultNotification(status);
				System.out.println("printResultNotification " + status.getpJobUID() + " printed on " + status.getPrinterID());
			} catch (Exception e) {
				System.out.println("printResultNotification " + status.getpJobUID() + " failed: " + e);
			}
		}

		/**
		 * Sends each job file of the folder to RIS as a new print job of the print SCU, its film images
		 * stored in the film folder as <film UID>/big.jpg (the film's image path is its folder's name).
		 */
		void deliverJobs(File folder, File filmFolder) throws Exception {
			File[] files = folder.listFiles((dir, name) -> name.endsWith(".properties"));
			for (File file : files == null ? new File[0] : files) {
				try {
					Properties given = new Properties();
					try (Reader in = new FileReader(file)) {
						given.load(in);
					}
					String uid = "1.2.3.pc." + System.currentTimeMillis() + "." + (++delivered);
					String[] paths = given.getProperty("films", "").split(",");
					Film[] films = new Film[paths.length];
					for (int i = 0; i < paths.length; i++) {
						String filmUID = uid + "." + (i + 1);
						File image = new File(filmFolder, filmUID + "/big.jpg");
						image.getParentFile().mkdirs();
						Files.copy(new File(paths[i].trim()).toPath(), image.toPath(), StandardCopyOption.REPLACE_EXISTING);
						films[i] = new Film(filmUID, uid, "STANDARD\\1,1", filmUID, "14INX17IN");
					}
					PrintJob job = new PrintJob(uid, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), 0, 0, 0,
							scu, given.getProperty("accessionNumber", ""), given.getProperty("patientID", ""),
							given.getProperty("patientName", ""), "", "", "", "", "", "", films.length, films);
					ris.printJobNotification(job);
					System.out.println("printJobNotification " + uid + " accession " + job.accessionNumber + " from "
							+ file.getName() + ", " + films.length + " film(s) in " + filmFolder);
					file.renameTo(new File(folder, file.getName().replace(".properties", ".sent")));
				} catch (Exception e) {
					System.out.println("printJobNotification of " + file.getName() + " failed, tried again: " + e);
				}
			}
		}

		public synchronized void deletePJobs(String[] jobIds) {
			forget("deletePJobs", jobIds);
		}

		public synchronized void updatePrintJobInfo(PrintJob printJob) {
			System.out.println("updatePrintJobInfo " + printJob.pJobUID + " accession " + printJob.accessionNumber);
		}

		public boolean isAlive() {
			return true;
		}

		private void forget(String operation, String[] jobIds) {
			System.out.println(operation + " " + Arrays.toString(jobIds));
			for (String uid : jobIds) {
				if (!jobs.containsKey(uid)) {
					throw new IllegalArgumentException("No print job " + uid);
				}
			}
			jobs.keySet().removeAll(Arrays.asList(jobIds));
		}
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18088;
		Map<Integer, String> printerNames = new TreeMap<Integer, String>();
		for (int i = 1; i < args.length; i++) {
			String[] idAndName = args[i].split("=", 2);
			printerNames.put(Integer.valueOf(idAndName[0]), idAndName[1]);
		}
		if (printerNames.isEmpty()) {
			printerNames.put(1, "DRYVIEW-1");
		}
		PrintControl printControl = new PrintControl(printerNames);
		JaxWsProxyFactoryBean client = new JaxWsProxyFactoryBean();
		client.setServiceClass(IPCReceiverProcess.class);
		client.setBindingId("http://www.w3.org/2003/05/soap/bindings/HTTP/");
		client.setAddress(System.getProperty("pc.ris", "http://127.0.0.1:9000/services/PCReceiverProcessService"));
		printControl.ris = (IPCReceiverProcess) client.create();
		ServerFactoryBean factory = new ServerFactoryBean();
		factory.setServiceClass(IPCProviderService.class);
		factory.setServiceBean(printControl);
		factory.setAddress("http://127.0.0.1:" + port + "/PCProviderService");
		factory.create();
		File jobFolder = new File(System.getProperty("pc.jobs", "pc-jobs"));
		jobFolder.mkdirs();
		File filmFolder = new File(System.getProperty("pc.films", "target/filmImage"));
		System.out.println("print-control stand-in at http://127.0.0.1:" + port + "/PCProviderService, printers "
				+ printerNames + ", jobs from " + jobFolder.getAbsolutePath() + " to " + client.getAddress());
		while (true) {
			printControl.deliverJobs(jobFolder, filmFolder);
			Thread.sleep(1000);
		}
	}
}
