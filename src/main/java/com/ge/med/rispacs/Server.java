/*
 * Boots the server in a fixed order: error redirection, locale and database pool first, then CORBA
 * servants bound into the naming service, then the PACS backend chosen by backendPACS, tag
 * registration, notification handlers, and monitor threads gated by global properties, and last
 * the web-service, CXF and Jetty endpoints. Most switches are read from one ImpClientInitiateInfo,
 * and bindServant wraps each tie from POATieProvider before binding it under its name. orb.run()
 * comes last and blocks the main thread, so everything started earlier must run on its own
 * threads.
 */
package com.ge.med.rispacs;

import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.ris.utils.HZ2PY;
import com.ge.med.dragon.rispacs.bus.IPatientListener;
import com.ge.med.dragon.rispacs.bus.PatientNotifier;
import com.ge.med.dragon.rispacs.common.exception.CEException;
import com.ge.med.dragon.rispacs.empi.EMPIServerMonitorThread;
import com.ge.med.dragon.rispacs.empi.HL7Server;
import com.ge.med.dragon.rispacs.exam.reminder.ExamReminderTrigger;
import com.ge.med.dragon.rispacs.exam.reminder.task.ExamReminderMonitor;
import com.ge.med.dragon.rispacs.extendnotify.ExtendNotifyExamStatusChangeListener;
import com.ge.med.dragon.rispacs.extendnotify.ExtendNotifyMaintainTask;
import com.ge.med.dragon.rispacs.fulltext.FullTextSearchManagerThread;
import com.ge.med.dragon.rispacs.grouphospital.backup.HospitalConnectionStatusMonitor;
import com.ge.med.dragon.rispacs.grouphospital.backup.StudyQueryThread;
import com.ge.med.dragon.rispacs.integration.listener.PatientNotifyListener;
import com.ge.med.dragon.rispacs.jms.TagRegistrarOperations;
import com.ge.med.dragon.rispacs.management.ThreadMonitor;
import com.ge.med.dragon.rispacs.message.RISExamNotificationExchange;
import com.ge.med.dragon.rispacs.message.handler.IMessageHandler;
import com.ge.med.dragon.rispacs.mobile.JettyServer;
import com.ge.med.dragon.rispacs.model.ExamStatus;
import com.ge.med.dragon.rispacs.pcws.PCManagerThread;
import com.ge.med.dragon.rispacs.pcws.PCRelateThread;
import com.ge.med.dragon.rispacs.ps.ActiveFilmTasksManager;
import com.ge.med.dragon.rispacs.ps.FilmPrintManager;
import com.ge.med.dragon.rispacs.ps.GetPrintJobImageThread;
import com.ge.med.dragon.rispacs.ps.PSControllerRefreshThread;
import com.ge.med.dragon.rispacs.ps.PSMaintenance;
import com.ge.med.dragon.rispacs.ps.PrintFilmPrintJobThread;
import com.ge.med.dragon.rispacs.ps.RetrieveImageTaskManager;
import com.ge.med.dragon.rispacs.qa.match.MatchThread;
import com.ge.med.dragon.rispacs.reminder.ReminderTrigger;
import com.ge.med.dragon.rispacs.reminder.task.ReminderMonitor;
import com.ge.med.dragon.rispacs.report.myworklist.DistributeMonitorThread;
import com.ge.med.dragon.rispacs.report.myworklist.MyWlConfig;
import com.ge.med.dragon.rispacs.service.CXFServerProvider;
import com.ge.med.dragon.rispacs.service.JacorbSlowLogServant;
import com.ge.med.dragon.rispacs.service.Launcher;
import com.ge.med.dragon.rispacs.service.POATieProvider;
import com.ge.med.dragon.rispacs.service.ServiceFactory;
import com.ge.med.extend.util.ExamStatusChangeExtendXMLReader;
import com.ge.med.extend.util.PatientChangeExtendXMLReader;
import com.ge.med.ipf.hl7.CamelServer;
import com.ge.med.pacs.service.impl.PacsWebService;
import com.ge.med.rispacs.pacsadapter.enm.ENMServer;
import com.ge.med.rispacs.pacsadapter.qa.ACMessageHandler;
import com.ge.med.rispacs.pacsadapter.qa.ECMessageHandler;
import com.ge.med.rispacs.pacsadapter.task.JobManagerThread;
import com.ge.med.util.AllTableFieldInfo;
import com.ge.med.util.RedirectErrorThread;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.xml.ws.Endpoint;

import org.apache.log4j.Logger;
import org.omg.CORBA.ORB;
import org.omg.CosNaming.NamingContextExt;
import org.omg.CosNaming.NamingContextExtHelper;
import org.omg.CosNaming.NamingContextPackage.AlreadyBound;
import org.omg.CosNaming.NamingContextPackage.CannotProceed;
import org.omg.CosNaming.NamingContextPackage.InvalidName;
import org.omg.CosNaming.NamingContextPackage.NotFound;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;
import org.omg.PortableServer.POAPackage.ServantNotActive;
import org.omg.PortableServer.POAPackage.WrongPolicy;
import org.omg.PortableServer.Servant;

/**
 * The main class to start the server. 
 * This is class is used to load the implementation class, and publish it to the corresponding servant
 */
public final class Server {
    /**
     * Port shared by the AW PACS endpoint, Launcher and CXFServerProvider.
     */
    private static final int DEFAULT_WS_PORT = 9000;
    private static final Logger LOGGER = Logger.getLogger(Server.class);
    
	/**
	 * Relative path, resolved against the process working directory.
	 */
	private static final String EXTEND_EXAMLISTENER_CONFIG = "./config/extends/ExamStautsChangeExtend.xml";
	
	private static final String PATIENT_LISTENER_CONFIG = "./config/extends/PatientChangeExtend.xml";
	
	/**
	 * Never instantiated; all members are static.
	 */
	private Server() {
	}

    /**
     * Initiate the server.
     *
     * @param args args to initiate the server
     */
    public static void main(String[] args) {
    	// Started before any other step, so it is already running for the rest of startup.
    	RedirectErrorThread.getInstance().start();
    	
		System.setProperty("rispacs.model", "local");
    	
    	ImpClientInitiateInfo globalInfo = new ImpClientInitiateInfo();
    	String language = globalInfo.getGlobalProperty("language");
    	String country = globalInfo.getGlobalProperty("country");
    	// Sets the JVM default locale from the language and country properties, so later
    	// locale-sensitive formatting uses it.
    	Locale.setDefault(new Locale(language,country));
    	
		boolean isIntegratedWithPS = false;
        // Only the exact lowercase string "true" enables this, so "TRUE" or "yes" leaves it false;
        // the same holds for the PC, full-text, monitor and EMPI switches.
        if ("true".equals(globalInfo.getGlobalProperty("IntegratedWithPS"))) {
        	isIntegratedWithPS = true;
		}
		boolean isIntegratedWithPC = false;
		if ("true".equals(globalInfo.getGlobalProperty("IntegratedWithPC"))) {
			isIntegratedWithPC = true;
		}

		// check if full text search is enabled
		boolean isFullTextSearchEnabled = false;
		if ("true".equals(globalInfo.getGlobalProperty("IsFullTextSearchEnabled"))) {
			isFullTextSearchEnabled = true;
		}

		// if the Chinese characters need be translated to PinYin with upper case.
		HZ2PY.setUpperCase("1");
		// The pool is set up before the ORB and before any later step that queries the database,
		// such as the FilmPrint task reload.
		ConnectionPool.initConnectionPool();
        // start the ORB Server
        ORB orb = ORB.init(args, null);
        try {
            // The POA manager is activated before binding, so each reference made by
            // servant_to_reference can take requests at once.
            POA poa = POAHelper.narrow(orb.resolve_initial_references("RootPOA"));
            poa.the_POAManager().activate();
            NamingContextExt nce = NamingContextExtHelper.narrow(orb.resolve_initial_references("NameService"));

            POATieProvider poaTieProvider = new POATieProvider();
            // The keys come back as a raw Set, so each name is cast to String before lookup.
            Set poaNames = poaTieProvider.getNames().keySet();
            if (isIntegratedWithPS) {
				// bind all ties if PS is enabled.
                for (Object poaName : poaNames) {
                	String serviceName = (String) poaName;
					bindServant(poa, nce, (Servant) poaTieProvider.getService(serviceName), serviceName);
				}
			} else {
				// otherwise, bind all ties except PSControllerHAProxy and PSManager.
                for (Object poaName : poaNames) {
                	String serviceName = (String) poaName;
                	// Without PS integration, the two names matched by isPSService are never
                	// bound.
                	if (!isPSService(serviceName)) {
                		bindServant(poa, nce, (Servant) poaTieProvider.getService(serviceName), serviceName);
					}
				}
			}
            
			LOGGER.info("RIS Server start successfully.");
        } catch (Exception e) {
			LOGGER.error(e.toString(),e);
        }

		String backend = globalInfo.getGlobalProperty("backendPACS");
		// The value is trimmed and compared ignoring case: "EA" starts MatchThread, "IW" starts
		// the Camel HL7 server, and any other value starts the ENM server with its AC and EC
		// handlers and the job manager.
		if (backend.trim().equalsIgnoreCase("EA")) {
			MatchThread.getInstance().start();
		} else if(backend.trim().equalsIgnoreCase("IW")){
			try {
				CamelServer.getInstance().start();
			} catch (Exception ex) {
				LOGGER.error(ex.getMessage(), ex);
			}
		}else {
        ENMServer server = ENMServer.getInstance();
        server.start();
        ACMessageHandler handler = new ACMessageHandler();
        server.addACMessageListener(handler);
        // the exam status change (EC) handler was never registered, so EC messages reached no listener
        server.addECMessageListener(new ECMessageHandler());
        JobManagerThread.getInstance().start();
		}
		
		//start AW pacs Webservice
		if(isIntegratedWithAWServer()){			
			startAWPACSWebService(DEFAULT_WS_PORT);
		}
				
        // Called only for its side effect; the returned instance is discarded.
        AllTableFieldInfo.getInstance();
        TagRegistrarOperations registrar = (TagRegistrarOperations)ServiceFactory.getService("TagRegistrar");
		List<String> milestoneTagList = ExamStatus.getMilestoneTagList();
		// Passing an array of exact size lets toArray fill it rather than allocate a new one.
		registrar.registerTags("RISTag", milestoneTagList.toArray(new String[milestoneTagList.size()]));
		List<String> milestoneTimeTagList = ExamStatus.getMilestoneTimeTagList();
		registrar.registerTags("RISTag", milestoneTimeTagList.toArray(new String[milestoneTimeTagList.size()]));
		List<String> timeTagList = ExamStatus.getMilestoneTimeTagList();
		registrar.registerTags("PSTag", timeTagList.toArray(new String[timeTagList.size()]));
		
		// Patient changes published through PatientNotifier reach this listener from here on.
		PatientNotifier.getInstance().addPatientListener(new PatientNotifyListener());
		
		RISExamNotificationExchange.getInstance().addMessageHandler(new ExamReminderTrigger());
		RISExamNotificationExchange.getInstance().addMessageHandler(new ReminderTrigger());

		// load the extended exam status change handlers listed in the config file
		List<String> listenerNames = ExamStatusChangeExtendXMLReader.getExtendListenerConfig(EXTEND_EXAMLISTENER_CONFIG);
		// A null list skips loading; each name is loaded and created through its no-argument
		// constructor, and a missing class, failed construction or access error is logged without
		// stopping the remaining names.
		if(listenerNames != null){
			for(String className : listenerNames){
				try {
					Class clazz = Class.forName(className);
					RISExamNotificationExchange.getInstance().addMessageHandler((IMessageHandler) clazz.newInstance());
				} catch (ClassNotFoundException cex) {
					cex.printStackTrace();
					LOGGER.error("Error happened when add extend ExamStatusChangeListener!" + " Exception is : \n" + cex, cex);
				} catch (InstantiationException iex) {
					iex.printStackTrace();
					LOGGER.error("Error happened when add extend ExamStatusChangeListener!" + " Exception is : \n" + iex, iex);
				} catch (IllegalAccessException ilex) {
					ilex.printStackTrace();
					LOGGER.error("Error happened when add extend ExamStatusChangeListener!" + " Exception is : \n" + ilex, ilex);
				}
				
			}
		}
		
		// load the extended patient listeners listed in the config file
		registerPatientExtendListener();


        // Matched exactly and case-sensitively: "MAIN" and "BACKUP" each start one monitor, and
        // any other value starts neither.
        String serverType = globalInfo.getGlobalProperty("ServerType");
        if (serverType.equals("MAIN")){
            // The object is built and not stored, so any work it does must be set in motion by its
            // constructor.
            new HospitalConnectionStatusMonitor(60);
        }
        if (serverType.equals("BACKUP")) {
            new StudyQueryThread(60);
        }
        // These three monitors are created whatever ServerType is.
        new ExamReminderMonitor(60);
        new ReminderMonitor(60);
        new UserTimeoutMonitor(300);
        if (MyWlConfig.isIntegWithMyWl()) {
			DistributeMonitorThread.getInstance().startThread();
		}

		// start trash monitor thread if it's required
		if ("true".equalsIgnoreCase(globalInfo.getGlobalProperty("isNeedClearTrash"))){
			TrashMonitorThread.getInstance().start();
		}

		if("true".equals(globalInfo.getGlobalProperty("MonitorThread.Open"))){
			//start the MonitorServer
			ThreadMonitor.getInstance().start();
		}

		if (isIntegratedWithPS) {
			PrintFilmPrintJobThread.getInstance().start();
			GetPrintJobImageThread.getInstance().start();
			PSMaintenance.getInstance().start();
			PSControllerRefreshThread.getInstance().start();

			try {
				// Active and retrieve-image tasks are reloaded into the managers after the PS
				// worker threads are running; a CEException is logged and startup continues.
				List tasks = FilmPrintManager.getInstance().queryActiveTask();
				ActiveFilmTasksManager.getInstance().addTasks(tasks);
				RetrieveImageTaskManager.getInstance().addTasks(FilmPrintManager.getInstance().queryRetrieveImageTask());
			} catch (CEException e) {
				LOGGER.error("Error occures when query active/retrieve image tasks from FilmPrint", e);
			}

		}
		
		if (isIntegratedWithPC) {
			PCManagerThread.getInstance().start();
			PCRelateThread.getInstance().start();
		}

		if (isFullTextSearchEnabled) {
			FullTextSearchManagerThread.getInstance().start();
		}

		//for XDS SYNC
		if ("true".equalsIgnoreCase(globalInfo.getGlobalProperty("XDSSource"))){
			// The XDS pool is built by the main ConnectionPool and handed to the XDS package's
			// pool.
			com.ge.med.xds.connection.ConnectionPool.initConnectionPool(ConnectionPool.initXDSConnectionPool());
		}

		//for extend notify
		RISExamNotificationExchange.getInstance().addMessageHandler(new ExtendNotifyExamStatusChangeListener());
		ExtendNotifyMaintainTask.getInstance().start();
		
		//for EMPI
		boolean isIntegratedWithEMPI = false;
        if ("true".equals(globalInfo.getGlobalProperty("IntegratedWithEMPI"))) {
        	isIntegratedWithEMPI = true;
		}
        
        if (isIntegratedWithEMPI) {
        	HL7Server server2 = new HL7Server();
        	try {
				server2.init();
				// init must come before start; a failure in either is logged, and the EMPI monitor
				// thread still starts.
				server2.start();
			} catch (Exception e) {
				LOGGER.error("Failed started hapi server, error:" + e.getMessage(),e);
			}
			EMPIServerMonitorThread.getInstance().start();
		}
        
		// start JMS ping thread to check available and keep jms connection live
		JMSPingThread.getInstance().start();
		
		try {
			// A Launcher failure is logged, and the CXF server is still started on the same port.
			new Launcher().start(DEFAULT_WS_PORT);
		} catch (Exception ex) {
			LOGGER.error(ex.getMessage(), ex);
		}
		CXFServerProvider cxfProvider = new CXFServerProvider();
		cxfProvider.start(DEFAULT_WS_PORT);
		
		//start the jetty server
		new JettyServer().run();
        // Blocks the main thread while the ORB serves requests.
        orb.run();
    }

	

	/**
	 * Boolean.valueOf is true only for "true" in any case, and false for null or any other text.
	 */
	private static boolean isIntegratedWithAWServer() {
		ImpClientInitiateInfo globalInfo = new ImpClientInitiateInfo();
		return Boolean.valueOf(globalInfo.getGlobalProperty("IntegratedWithAWServer"));
	}

	/**
	 * Publishes PacsWebService on all interfaces at /pacsinteg/pacsservice; an exception from
	 * publish is not caught here and leaves main.
	 */
	private static void startAWPACSWebService(int port) {
		
	        LOGGER.info("*** begin to deploy service...");
	        
	        Object implClass = new PacsWebService(); 
	        
	        String address = "http://0.0.0.0:" + port + "/pacsinteg/pacsservice";
	        
	        Endpoint.publish(address, implClass);
	         
	        LOGGER.info(" ### deploy service succeed...");
	}

	
	/**
	 * Register the extend PatientListeners.
	 */
	private static void registerPatientExtendListener() {
		// Each listed class is loaded by name and created through its no-argument constructor;
		// catching Exception means a bad name, failing constructor or wrong type is logged and the
		// rest are still registered.
		List<String> patientListeners = PatientChangeExtendXMLReader
				.getExtendListeners(PATIENT_LISTENER_CONFIG);
		if (!patientListeners.isEmpty()) {
			String patientListenerClassName;
			for (Iterator iterator = patientListeners.iterator(); iterator
					.hasNext(); ) {
				patientListenerClassName = (String) iterator.next();
				Class patientListener;
				try {
					patientListener = Class.forName(patientListenerClassName);
					PatientNotifier.getInstance().addPatientListener(
							(IPatientListener) patientListener.newInstance());
				} catch (Exception e) {
					LOGGER.error("Error happened when add extend PatientChangeListener!"
							+ " Exception is : \n" + e.getMessage(), e);
				}
			}
		}
	}
    
	/**
	 * Any existing binding for the name is removed first, so the bind does not meet AlreadyBound.
	 * The bind sits in finally, so it also runs after the NotFound return. The servant is wrapped
	 * in JacorbServantLogProxy, then in JacorbSlowLogServant, and the outer wrapper is what gets
	 * activated and bound.
	 */
	private static void bindServant(POA poa, NamingContextExt nce, Servant servant, String name) throws NotFound, CannotProceed, InvalidName, AlreadyBound, ServantNotActive, WrongPolicy {
		try {
	        nce.unbind(nce.to_name(name));
        } catch (NotFound e) {
        	LOGGER.warn(name + " not found");
	        return;
        } finally {
        	
        	Servant decoratedServant = new JacorbSlowLogServant(new JacorbServantLogProxy(servant, name), name);
	        nce.bind(nce.to_name(name), poa.servant_to_reference(decoratedServant));
        }
}

	private static boolean isPSService(String name) {
		// Exact, case-sensitive match on the two PS service names.
		return name.equals("PSControllerHAProxy") || name.equals("PSManager");
	}
}
