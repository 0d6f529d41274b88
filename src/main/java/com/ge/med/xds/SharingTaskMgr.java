package com.ge.med.xds;

import com.ge.med.xds.connection.ConnectionPool;
import com.ge.med.xds.dao.SharingTaskDAO;
import com.ge.med.xds.loader.ISharingTaskLoader;
import com.ge.med.xds.loader.ISharingTaskLoaderFactory;
import com.ge.med.xds.model.DocumentInfo;
import com.ge.med.xds.model.SharingTask;
import com.ge.med.xds.model.SharingTaskStatus;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.xml.namespace.QName;

import org.apache.commons.dbcp.BasicDataSource;
import org.apache.cxf.jaxws.JaxWsProxyFactoryBean;
import org.apache.cxf.ws.addressing.WSAddressingFeature;
import org.apache.log4j.Logger;
import org.openehealth.ipf.commons.ihe.xds.core.ebxml.ebxml30.EbXMLFactory30;
import org.openehealth.ipf.commons.ihe.xds.core.ebxml.ebxml30.EbXMLRegistryResponse30;
import org.openehealth.ipf.commons.ihe.xds.core.ebxml.ebxml30.ProvideAndRegisterDocumentSetRequestType;
import org.openehealth.ipf.commons.ihe.xds.core.metadata.Document;
import org.openehealth.ipf.commons.ihe.xds.core.metadata.DocumentEntry;
import org.openehealth.ipf.commons.ihe.xds.core.requests.ProvideAndRegisterDocumentSet;
import org.openehealth.ipf.commons.ihe.xds.core.responses.ErrorInfo;
import org.openehealth.ipf.commons.ihe.xds.core.responses.Response;
import org.openehealth.ipf.commons.ihe.xds.core.responses.Status;
import org.openehealth.ipf.commons.ihe.xds.core.stub.ebrs30.rs.RegistryResponseType;
import org.openehealth.ipf.commons.ihe.xds.core.transform.requests.ProvideAndRegisterDocumentSetTransformer;
import org.openehealth.ipf.commons.ihe.xds.core.transform.responses.ResponseTransformer;
import org.openehealth.ipf.commons.ihe.xds.iti41.Iti41PortType;

/**
 * Creates sharing tasks from RIS documents (through the loader the factory picks), stores them
 * as PENDING, and submits pending tasks to the XDS repository (ITI-41 Provide and Register
 * Document Set-b) from the SharingTaskMonitor it starts.
 */
public class SharingTaskMgr {

	private static final Logger LOGGER = Logger.getLogger(SharingTaskMgr.class);

	private static final String NAMESPACE = "urn:ihe:iti:xds-b:2007";
	private static final QName SERVICE_NAME = new QName(NAMESPACE, "DocumentRepository_Service");
	private static final QName PORT_NAME = new QName(NAMESPACE, "DocumentRepository_Port_Soap12");

	private final String repositoryUrl;
	private final String registryUrl;
	private final ISharingTaskLoaderFactory loaderFactory;
	private final SharingTaskDAO sharingTaskDAO;
	private final SharingTaskMonitor sharingTaskMonitor;

	/**
	 * Sets up the XDS connection pool with the data source and starts the monitor that submits
	 * pending tasks every period milliseconds.
	 */
	public SharingTaskMgr(long period, String repositoryUrl, String registryUrl, BasicDataSource dataSource,
			ISharingTaskLoaderFactory loaderFactory) {
		// Only this constructor logs the URLs and starts the monitor.
		this(repositoryUrl, registryUrl, dataSource, loaderFactory, new SharingTaskDAO());
		LOGGER.info("XDS repository: " + repositoryUrl + ", registry: " + registryUrl);
		// Started last, once every field is set, because the monitor thread calls back into this
		// object.
		sharingTaskMonitor.start(period);
	}

	/**
	 * Without starting the monitor; pending tasks are then submitted by calling
	 * submitPendingSharingTasks.
	 */
	SharingTaskMgr(String repositoryUrl, String registryUrl, BasicDataSource dataSource,
			ISharingTaskLoaderFactory loaderFactory, SharingTaskDAO sharingTaskDAO) {
		this.repositoryUrl = repositoryUrl;
		this.registryUrl = registryUrl;
		this.loaderFactory = loaderFactory;
		this.sharingTaskDAO = sharingTaskDAO;
		// A null data source leaves the connection pool as it is.
		if (dataSource != null) {
			ConnectionPool.initConnectionPool(dataSource);
		}
		// The monitor is always created, but it runs only after start is called.
		this.sharingTaskMonitor = new SharingTaskMonitor(this);
	}

	/**
	 * Loads the sharing task of the documents and stores it as PENDING; the returned task has its
	 * id and the paths its document files are to be written to.
	 */
	public SharingTask addSharingTask(List<DocumentInfo> documentInfos) throws Exception {
		ISharingTaskLoader loader = loaderFactory.createSharingTaskLoader(documentInfos);
		if (loader == null) {
			throw new Exception("No sharing task loader for the documents " + documentInfos);
		}
		SharingTask sharingTask = loader.loadSharingTask();
		if (sharingTask == null) {
			throw new Exception("No sharing task was loaded for the documents " + documentInfos);
		}
		// The status is set before the insert, so the stored row is PENDING and the next pass
		// picks it up.
		sharingTask.setStatus(SharingTaskStatus.PENDING);
		sharingTaskDAO.insertSharingTask(sharingTask);
		LOGGER.debug("Sharing task [" + sharingTask.getId() + "] of type " + sharingTask.getType() + " added.");
		return sharingTask;
	}

	/**
	 * Submits the pending tasks, oldest first. A task whose document files are not all written
	 * yet is left pending (its document is still being created), and failed when it stays so for
	 * maxWaits passes. Returns the number of tasks submitted successfully.
	 */
	public int submitPendingSharingTasks(Map<Integer, Integer> waits, int maxWaits) throws Exception {
		int succeeded = 0;
		// Only the ids are listed up front. Each task is read on its own, so an unreadable task is
		// marked FAILED and the others still go.
		for (Integer taskID : sharingTaskDAO.getSharingTaskIDsByStatus(SharingTaskStatus.PENDING)) {
			SharingTask task;
			try {
				task = sharingTaskDAO.getSharingTaskByTaskID(taskID.intValue());
			} catch (Exception e) {
				LOGGER.error("Sharing task [" + taskID + "] can not be read: " + e.getMessage(), e);
				// If this update throws as well, the exception ends the whole pass.
				sharingTaskDAO.updateSharingTaskStatus(taskID.intValue(), SharingTaskStatus.FAILED, e.getMessage());
				continue;
			}
			String missing = findMissingDocumentFile(task);
			if (missing != null) {
				// waits belongs to the caller and carries counts between passes. With maxWaits 10,
				// the tenth pass that finds a file missing fails the task. A maxWaits of 1 or less
				// fails it on the first such pass.
				int count = waits.containsKey(taskID) ? waits.get(taskID).intValue() + 1 : 1;
				if (count < maxWaits) {
					waits.put(taskID, Integer.valueOf(count));
					LOGGER.debug("Sharing task [" + taskID + "] waits for its document file " + missing);
					continue;
				}
				// Removed once the task is failed or submitted, so counts of finished tasks are
				// not kept.
				waits.remove(taskID);
				sharingTaskDAO.updateSharingTaskStatus(taskID.intValue(), SharingTaskStatus.FAILED,
						"Document file not found: " + missing);
				continue;
			}
			waits.remove(taskID);
			// A failed submission is recorded on the task and the pass goes on. Only an exception
			// from the status update ends the pass.
			if (submitSharingTask(task)) {
				succeeded++;
			}
		}
		return succeeded;
	}

	/**
	 * Sends one task to the repository and records the outcome (SUCCEEDED, or FAILED with the
	 * error) on the task and in the database.
	 */
	public boolean submitSharingTask(SharingTask task) throws Exception {
		String error = null;
		try {
			Response response = provideAndRegister(task);
			// Any status but SUCCESS fails the task, including a partial success.
			if (response.getStatus() != Status.SUCCESS) {
				StringBuilder sb = new StringBuilder("Repository answered " + response.getStatus());
				for (ErrorInfo errorInfo : response.getErrors()) {
					sb.append("; ").append(errorInfo.getErrorCode()).append(": ").append(errorInfo.getCodeContext());
				}
				error = sb.toString();
			}
		} catch (Exception e) {
			LOGGER.error("Sharing task [" + task.getId() + "] submission failed: " + e.getMessage(), e);
			// Some exceptions carry no message. The class name keeps error non-null, which the
			// status below depends on; a null error would mark the task SUCCEEDED.
			error = e.getMessage() == null ? e.getClass().getName() : e.getMessage();
		}
		// error is null only when the repository answered SUCCESS, so it is also the outcome flag.
		task.setStatus(error == null ? SharingTaskStatus.SUCCEEDED : SharingTaskStatus.FAILED);
		task.setErrorMessage(error);
		sharingTaskDAO.updateSharingTaskStatus(task.getId(), task.getStatus(), error);
		LOGGER.info("Sharing task [" + task.getId() + "] " + task.getStatus() + (error == null ? "" : ": " + error));
		return error == null;
	}

	/**
	 * The first document path of the task without a file, or null.
	 */
	private static String findMissingDocumentFile(SharingTask task) {
		for (DocumentEntry entry : task.getDocumentEntries()) {
			String path = task.getDocumentPaths().get(entry.getUniqueId());
			// A document without a path is not waited for. It is sent with no content.
			if (path != null && !new File(path).isFile()) {
				return path;
			}
		}
		return null;
	}

	/**
	 * The ITI-41 transaction: submission set, documents (each with its file, sent as MTOM
	 * attachment), folders and associations.
	 */
	private Response provideAndRegister(SharingTask task) {
		// Checked up front so each task fails with this message. Otherwise the null address would
		// fail later, in createPort.
		if (repositoryUrl == null || repositoryUrl.trim().length() == 0) {
			throw new IllegalStateException("The XDS repository URL (XDSRepositoryServiceURL) is not configured");
		}
		ProvideAndRegisterDocumentSet request = new ProvideAndRegisterDocumentSet();
		request.setSubmissionSet(task.getSubmissionSet());
		for (DocumentEntry entry : task.getDocumentEntries()) {
			String path = task.getDocumentPaths().get(entry.getUniqueId());
			// No path gives a document with null content.
			DataHandler content = path == null ? null : new DataHandler(new FileDataSource(new File(path)));
			request.getDocuments().add(new Document(entry, content));
		}
		request.getFolders().addAll(task.getFolders());
		request.getAssociations().addAll(task.getAssociations());

		EbXMLFactory30 factory = new EbXMLFactory30();
		// The cast unwraps the ebXML request into the JAXB type the port method takes.
		ProvideAndRegisterDocumentSetRequestType ebXML = (ProvideAndRegisterDocumentSetRequestType)
				new ProvideAndRegisterDocumentSetTransformer(factory).toEbXML(request).getInternal();
		LOGGER.debug("ITI-41 submission of task [" + task.getId() + "] to " + repositoryUrl);
		RegistryResponseType response = createPort().documentRepositoryProvideAndRegisterDocumentSetB(ebXML);
		return new ResponseTransformer(factory).fromEbXML(new EbXMLRegistryResponse30(response));
	}

	/**
	 * A new client proxy per submission. wsdl/iti41.wsdl must be on the classpath of the port
	 * interface.
	 */
	private Iti41PortType createPort() {
		JaxWsProxyFactoryBean factory = new JaxWsProxyFactoryBean();
		factory.setServiceClass(Iti41PortType.class);
		factory.setWsdlURL(Iti41PortType.class.getClassLoader().getResource("wsdl/iti41.wsdl").toString());
		factory.setServiceName(SERVICE_NAME);
		// The service and port names pick the SOAP 1.2 port from the WSDL. The address set next
		// replaces the endpoint the WSDL names.
		factory.setEndpointName(PORT_NAME);
		factory.setAddress(repositoryUrl.trim());
		// ITI-41 over SOAP 1.2 requires WS-Addressing headers.
		factory.getFeatures().add(new WSAddressingFeature());
		Map<String, Object> properties = new HashMap<String, Object>();
		// MTOM sends document contents as binary attachments instead of base64 inside the
		// envelope.
		properties.put("mtom-enabled", Boolean.TRUE);
		// Requests go out without being checked against the schema.
		properties.put("schema-validation-enabled", Boolean.FALSE);
		factory.setProperties(properties);
		return (Iti41PortType) factory.create();
	}

	public String getRepositoryUrl() {
		return repositoryUrl;
	}

	public String getRegistryUrl() {
		return registryUrl;
	}

	public SharingTaskMonitor getSharingTaskMonitor() {
		return sharingTaskMonitor;
	}
}
