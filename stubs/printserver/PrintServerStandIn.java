/*
 * STAND-IN, NOT PART OF THE SERVER: the film print server (PS), an outside program that cannot be
 * had here. RIS reaches a print server as a CORBA PSController (IDL interface
 * com.ge.med.dragon.rispacs.ps.PSController): the print server binds its controller in the naming
 * service and registers it with RIS through the PSManager service's registePSController; RIS then
 * resolves it with ServiceFactory.getService(serviceName, "corba") and hands it film print tasks
 * with submitPrintJob.
 *
 * It does the same with JacORB: binds a PSController under the service name (default
 * "PSController") in the naming service, registers it with the PSManager bound there (as RIS
 * binds it when IntegratedWithPS is true) for IP 127.0.0.1, and keeps everything in memory: one
 * camera (UID 1.2.3.camera.1, name CAMERA-1, class DRYVIEW, media 14INX17IN), the layouts asked
 * for, and the jobs submitted. retrieveImage takes each study UID that the GSPS XML names (the
 * DICOM keyword StudyInstanceUID, as an element or an attribute), makes that study's image folder
 * under <java.io.tmpdir>/printserver-standin and answers {study UID, folder} per study (none for an
 * XML that names no study); deleteImage removes such folders. submitPrintJob answers a task whose
 * print XML names its camera (the column DestinationUID) with a new job queue UID
 * ("PSQ-<filmPrintID>-<n>") and refuses any other with "-1", as a print server refuses a job it
 * cannot print; it prints the task's id and camera and the answer. Suspend, priority, camera changes and deletes answer true for a queue it holds and false for
 * any other.
 *
 * Run from the repository root, after the build (mvn -B -q package -DskipTests dependency:copy-dependencies):
 *     java -cp "target/classes:target/dependency/*" stubs/printserver/PrintServerStandIn.java [naming port [service name]]
 * with JacORB's naming service on 127.0.0.1:<naming port> (org.jacorb.naming.NameServer, port 2809
 * by default) and the server running.
 */

import com.ge.med.ServException;
import com.ge.med.dragon.rispacs.ps.FilmPrintCameraInfoOB;
import com.ge.med.dragon.rispacs.ps.PSControllerContext;
import com.ge.med.dragon.rispacs.ps.PSControllerHelper;
import com.ge.med.dragon.rispacs.ps.PSControllerOperations;
import com.ge.med.dragon.rispacs.ps.PSControllerPOATie;
import com.ge.med.dragon.rispacs.ps.PSControllerStatus;
import com.ge.med.dragon.rispacs.ps.PSManagerHelper;
import com.ge.med.dragon.rispacs.ps.PSManagerOperations;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.omg.CORBA.ORB;
import org.omg.CosNaming.NamingContextExt;
import org.omg.CosNaming.NamingContextExtHelper;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;

public class PrintServerStandIn {

	public static class Controller implements PSControllerOperations {
		private static final File IMAGES = new File(System.getProperty("java.io.tmpdir"), "printserver-standin");
		private final FilmPrintCameraInfoOB camera = new FilmPrintCameraInfoOB("1.2.3.camera.1", "CAMERA-1",
				"Stand-in camera", "DRYVIEW", "14INX17IN");
		/** job queue UID -> film print ID */
		private final Map<String, Integer> queues = new TreeMap<String, Integer>();
		private final AtomicInteger counter = new AtomicInteger();

		public FilmPrintCameraInfoOB[] queryPrinters(String[] paramNames, String[] values) {
			return new FilmPrintCameraInfoOB[] {camera};
		}

		public String[] queryDetailsLayouts(String layouts) {
			return layouts == null || layouts.length() == 0 ? new String[0] : layouts.split(";");
		}

		public String[][] retrieveImage(String gspsxml) {
			List<String[]> studies = new ArrayList<String[]>();
			Matcher uid = Pattern.compile("StudyInstanceUID\\W+([0-9.]+)").matcher(gspsxml);
			while (uid.find()) {
				File folder = new File(IMAGES, uid.group(1));
				folder.mkdirs();
				studies.add(new String[] {uid.group(1), folder.getPath()});
			}
			System.out.println("retrieveImage: " + studies.size() + " studies");
			return studies.toArray(new String[0][]);
		}

		public synchronized String submitPrintJob(int filmPrintID, String printxml) throws ServException {
			Matcher destination = Pattern.compile("name='DestinationUID' value='([^']*)'").matcher(String.valueOf(printxml));
			String cameraUID = destination.find() ? destination.group(1) : null;
			if (!camera.cameraUID.equals(cameraUID)) {
				System.out.println("submitPrintJob " + filmPrintID + " to camera " + cameraUID + " refused: no such camera");
				return "-1";
			}
			String queueUID = "PSQ-" + filmPrintID + "-" + counter.incrementAndGet();
			queues.put(queueUID, filmPrintID);
			System.out.println("submitPrintJob " + filmPrintID + " to camera " + cameraUID + " -> " + queueUID);
			return queueUID;
		}

		public synchronized boolean suspendQueue(String jobQueueUID) {
			return queues.containsKey(jobQueueUID);
		}

		public synchronized boolean changePriority(String jobQueueUID, int newpriority) {
			return queues.containsKey(jobQueueUID);
		}

		public synchronized boolean deleteJobQueue(String jobQueueUID) {
			System.out.println("deleteJobQueue " + jobQueueUID);
			return queues.remove(jobQueueUID) != null;
		}

		public boolean deleteImage(String[] imagePath) {
			boolean deleted = true;
			for (String path : imagePath) {
				File folder = new File(path);
				deleted &= folder.getParentFile().equals(IMAGES) && folder.delete();
			}
			return deleted;
		}

		public synchronized boolean changeCamera(String jobQueueUID, FilmPrintCameraInfoOB newCamera) {
			return queues.containsKey(jobQueueUID);
		}

		public boolean isRunningOfPsController() {
			return true;
		}
	}

	public static void main(String[] args) throws Exception {
		String namingPort = args.length > 0 ? args[0] : "2809";
		String serviceName = args.length > 1 ? args[1] : "PSController";
		System.setProperty("org.omg.CORBA.ORBClass", "org.jacorb.orb.ORB");
		System.setProperty("org.omg.CORBA.ORBSingletonClass", "org.jacorb.orb.ORBSingleton");
		Properties props = new Properties();
		props.setProperty("ORBInitRef.NameService", "corbaloc::127.0.0.1:" + namingPort + "/NameService");
		props.setProperty("OAIAddr", "127.0.0.1");
		ORB orb = ORB.init(new String[0], props);
		POA poa = POAHelper.narrow(orb.resolve_initial_references("RootPOA"));
		poa.the_POAManager().activate();
		org.omg.CORBA.Object reference = poa.servant_to_reference(new PSControllerPOATie(new Controller()));
		NamingContextExt naming = NamingContextExtHelper.narrow(orb.resolve_initial_references("NameService"));
		naming.rebind(naming.to_name(serviceName), PSControllerHelper.narrow(reference));
		System.out.println("print server stand-in bound as " + serviceName);

		PSManagerOperations psManager = PSManagerHelper.narrow(naming.resolve_str("PSManager"));
		PSControllerStatus status = new PSControllerStatus();
		psManager.registePSController(new PSControllerContext(serviceName, "127.0.0.1", true, "", "", 0, false, status));
		System.out.println("registered with PSManager as 127.0.0.1");
		orb.run();
	}
}
