/*
 * Implements the print-service operations behind a JAX-WS endpoint, mostly by delegating to
 * singleton managers and turning their CEException into a ServException after logging it. Task
 * operations look a film-print task up first in RetrieveImageTaskManager's queue, then in
 * ActiveFilmTasksManager's, then in the database through FilmPrintManager. Each task operation
 * then records an audit event against the first exam ID linked to the task. New tasks are built,
 * inserted into the database and queued in RetrieveImageTaskManager. refreshFilmPrintStatus also
 * stamps a static map with the last time each controller IP reported, and
 * getPsControllerExistStatus hands out copies of that map.
 */
package com.ge.med.dragon.rispacs.ps;

import com.ge.med.AuditCommon;
import com.ge.med.ServException;
import com.ge.med.dragon.rispacs.audittrail.AuditUtil;
import com.ge.med.dragon.rispacs.audittrail.EventProp;
import com.ge.med.dragon.rispacs.audittrail.EventPropertyConstants;
import com.ge.med.dragon.rispacs.common.exception.CEException;
import com.ge.med.rispacs.pacsadapter.qa.CPXMatcher;
import com.ge.med.util.ConfigUtil;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jws.WebService;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

@WebService(name = "c", endpointInterface = "com.ge.med.dragon.rispacs.ps.PSManagerOperations", targetNamespace = "http://med.ge.com/rispacs/")
public class ImpPSManager implements PSManagerOperations {
	private final static Logger LOGGER = Logger.getLogger(ImpPSManager.class);
	/**
	 * Global configuration key holding the auto-retrieve flag, written by setAutoRetrieveImage and
	 * read by getAutoRetrieveImage.
	 */
	private static final String AUTO_RETRIEVE_IMAGE = "PSController.autoRetrieveImage";
	/**
	 * Captured once at class load; every controller list, start, stop and register call below
	 * forwards to this coordinator.
	 */
	private static final PSControllerPoolCoordinator COORDINATOR = PSControllerPoolCoordinator.getInstance();
	/**
	 * Created lazily on the first getInstance call.
	 */
	private static ImpPSManager instance = null;
	/**
	 * Maps a controller IP address to the time of its latest status report, stored as epoch
	 * milliseconds in decimal text. It is static, so every instance shares it;
	 * refreshFilmPrintStatus writes it and getPsControllerExistStatus copies it.
	 */
	private static Map<String, String> psControllerStatus = new HashMap<String, String>();

	public static ImpPSManager getInstance() {
		if (instance == null)
			instance = new ImpPSManager();
		return instance;
	}

	/**
	 * Soft delete: sets active to 0 on the caller's own object, so the caller sees the change too,
	 * then writes the record through the update path instead of removing it.
	 */
	public boolean delFilmPrintServer(FilmPrintServerInfoOB filmPrintServerInfoOB) throws ServException {
		filmPrintServerInfoOB.active = 0;
		try {
			return FilmPrintServerManager.getInstance().updateFilmPrintServer(filmPrintServerInfoOB);
		} catch (CEException e) {
			// Only the message text is carried into the ServException; the original stack trace
			// survives only in this log entry. The same pattern repeats in the delegating methods
			// below.
			LOGGER.error(e.getMessage(), e);
			throw new ServException(e.getMessage());
		}

	}

	public boolean updateFilmPrintServer(FilmPrintServerInfoOB filmPrintServerInfoOB) throws ServException {
		try {
			return FilmPrintServerManager.getInstance().updateFilmPrintServer(filmPrintServerInfoOB);
		} catch (CEException e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(e.getMessage());
		}
	}

	public int addFilmPrintServer(FilmPrintServerInfoOB filmPrintServerInfoOB) throws ServException {
		try {
			// Returns whatever insertFilmPrintServer returns for the new record.
			return FilmPrintServerManager.getInstance().insertFilmPrintServer(filmPrintServerInfoOB);
		} catch (CEException e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(e.getMessage());
		}
	}

	public FilmPrintServerInfoOB[] queryFilmPrintServer(FilmPrintServerInfoOB filmPrintServerInfoOB) throws ServException {
		try {
			return FilmPrintServerManager.getInstance().queryFilmPrintServer(filmPrintServerInfoOB);
		} catch (CEException e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(e.getMessage());
		}
	}

	public FilmPrintServerInfoOB getDefaultFilmPrintServer() throws ServException {
		// Builds a fixed in-memory record for the local host with server ID 0 and the active and
		// default flags set to 1. Nothing is read from or written to storage, so this never
		// actually throws the declared ServException.
		FilmPrintServerInfoOB filmPrintServerInfoOB = new FilmPrintServerInfoOB();
		filmPrintServerInfoOB.hostName = "localhost";
		filmPrintServerInfoOB.ipAddress = "127.0.0.1";
		filmPrintServerInfoOB.active = 1;
		filmPrintServerInfoOB.isDefault = 1;
		filmPrintServerInfoOB.serverID = 0;
		return filmPrintServerInfoOB;
	}

	public FilmPrintInfoOB queryFilmPrintByFilmPrintID(int filmPrintID) throws ServException {
		try {
			return FilmPrintManager.getInstance().queryFilmPrintInfoOBByFPID(filmPrintID);
		} catch (CEException e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(e.getMessage());
		}
	}

	public FilmPrintCameraInfoOB[] queryFilmPrintCamera(FilmPrintCameraInfoOB filmPrintCameraInfoOB) throws ServException {
		try {
			return FilmPrintCameraManager.getInstance().queryCamera(filmPrintCameraInfoOB);
		} catch (CEException e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(e.getMessage());
		}
	}

	@Override
	public String[] refreshFilmPrintStatus(FilmPrintStatus[] filmPrintStatusArr, String ipAddress) throws ServException {
		// The caller's IP is stamped before the loop and again after it. A report therefore counts
		// as a sign of life even if the loop later fails with an exception.
		psControllerStatus.put(ipAddress, System.currentTimeMillis() + "");
		// One snapshot of both in-memory queues per call, retrieval queue first, so that tasks are
		// matched against memory before the database.
		List<FilmPrintTask> filmTasks = new ArrayList<FilmPrintTask>();
		filmTasks.addAll(RetrieveImageTaskManager.getInstance().getFilmTasks());
		filmTasks.addAll(ActiveFilmTasksManager.getInstance().getFilmTasks());
		List<String> successQueueUIDs = new ArrayList<String>();
		try {
			for (FilmPrintStatus filmPrintStatus : filmPrintStatusArr) {
				String jobQueueUID = filmPrintStatus.jobQueueUID;
				int printStatus = filmPrintStatus.jobStatus;
				List<FilmPrintTask> refreshFilmTasks = new ArrayList<FilmPrintTask>();
				for (FilmPrintTask task : filmTasks) {
					// The break keeps at most one in-memory match per reported job, so
					// refreshFilmTasks holds zero or one task at this point.
					if (task.getJobQueueUID().equals(jobQueueUID)) {
						refreshFilmTasks.add(task);
						break;
					}
				}
				if (refreshFilmTasks.size() == 0) {
					// can't find the task in active queue...
					// check print job from db
					FilmPrintTask task = FilmPrintManager.getInstance().queryFilmPrintTaskByJobUID(jobQueueUID);
					if (task != null) {
						refreshFilmTasks.add(task);
					}
				}
				if (refreshFilmTasks.size() > 0) {
					LOGGER.debug("Begin to refresh Film Print Status..., IP:" + ipAddress);
					for (FilmPrintTask matchedTask : refreshFilmTasks) {
						// Status 8 completes the task with the reported film count and completion
						// time. Status 4 marks it as an error with a fixed text. Both statuses add
						// the UID to the result. Status 2 marks the task active without returning
						// the UID. Any other value is only logged. Example: reports (A,8), (B,2),
						// (C,4), with all three tasks found, return [A, C].
						if (printStatus == 8) {
							matchedTask.complete(filmPrintStatus.numberOfFilms, filmPrintStatus.completionTime);
							LOGGER.debug("Job print success! job film print id is " + matchedTask.getFilmPrintID());
							successQueueUIDs.add(jobQueueUID);
						} else if (printStatus == 4) {
							matchedTask.error("CA1000 Failed!");
							LOGGER.debug("Job print failue! job film print id is " + matchedTask.getFilmPrintID());
							successQueueUIDs.add(jobQueueUID);
						} else if (printStatus == 2) {
							matchedTask.active();
							LOGGER.debug("Job is printing! job film print id is " + matchedTask.getFilmPrintID());
						} else {
							LOGGER.error("Unknow status <" + printStatus + "> ! job film print id is " + matchedTask.getFilmPrintID());
						}
					}
					LOGGER.debug("Finish job status refresh. IP:" + ipAddress);
				}
			}
		} catch (CEException e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(e.getMessage());
		}
		psControllerStatus.put(ipAddress, System.currentTimeMillis() + "");
		// The array is sized to the list, so toArray fills it directly without allocating a new
		// one.
		return successQueueUIDs.toArray(new String[successQueueUIDs.size()]);
	}

	/**
	 * Suspends each listed task, using the same three-step lookup. An ID found nowhere is skipped
	 * silently. A non-numeric ID throws NumberFormatException, which becomes a ServException. IDs
	 * before it stay suspended, and IDs after it are not touched. If nothing throws, the result is
	 * always true.
	 */
	public boolean suspendTask(String[] filmPrintIDs, AuditCommon auditCom) throws ServException {
		try {
			for (String filmPrintID : filmPrintIDs) {
				LOGGER.debug("Suspend task " + filmPrintID);
				FilmPrintTask task = RetrieveImageTaskManager.getInstance().getTask(Integer.parseInt(filmPrintID));
				if (task == null)
					task = ActiveFilmTasksManager.getInstance().getTask(Integer.parseInt(filmPrintID));
				if (task == null)
					task = FilmPrintManager.getInstance().queryFilmPrintTaskByFPID(Integer.parseInt(filmPrintID));
				if (task != null) {
					task.suspend();
					// The audit is written only for a nonzero film print ID that has at least one
					// exam, and only the first exam ID is recorded.
					if (task.getFilmPrintID() != 0) {
						String[] examIDs = FilmPrintManager.getInstance().getExamID(task.getFilmPrintID());
						if (examIDs != null && examIDs.length > 0) {
							String examID = examIDs[0];
							EventProp[] propArray = new EventProp[2];
							propArray[0] = new EventProp(EventPropertyConstants.EXAM_ID, examID, null);
							propArray[1] = new EventProp(EventPropertyConstants.PS_FILM_PRINT_ID, task.getFilmPrintID() + "", null);
							// Event code 91 is recorded with the success flag true and a message
							// text from ServerPSMessages.
							AuditUtil.auditOperationEventByExamID(91, examID, auditCom, propArray, true,
									ServerPSMessages.getString("ImpPSManager.suspendPrint"));
						}
					}
					LOGGER.debug("Suspend task sucess.");
				}
			}
		} catch (NumberFormatException e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(e.getMessage());
		} catch (CEException e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(e.getMessage());
		}
		return true;
	}

	/**
	 * Cancels each listed task after the same three-step lookup. Unlike suspendTask, the cancel
	 * call and its success log run only when the task's film print ID is nonzero. The audit uses
	 * event code 90.
	 */
	public boolean cancelTask(String[] filmPrintIDs, AuditCommon auditCom) throws ServException {
		try {
			for (String filmPrintID : filmPrintIDs) {
				LOGGER.debug("Cancel task " + filmPrintID);
				FilmPrintTask task = RetrieveImageTaskManager.getInstance().getTask(Integer.parseInt(filmPrintID));
				if (task == null)
					task = ActiveFilmTasksManager.getInstance().getTask(Integer.parseInt(filmPrintID));
				if (task == null)
					task = FilmPrintManager.getInstance().queryFilmPrintTaskByFPID(Integer.parseInt(filmPrintID));
				if (task.getFilmPrintID() != 0) {
					task.cancel();
					String[] examIDs = FilmPrintManager.getInstance().getExamID(task.getFilmPrintID());
					if (examIDs != null && examIDs.length > 0) {
						String examID = examIDs[0];
						EventProp[] propArray = new EventProp[2];
						propArray[0] = new EventProp(EventPropertyConstants.EXAM_ID, examID, null);
						propArray[1] = new EventProp(EventPropertyConstants.PS_FILM_PRINT_ID, task.getFilmPrintID() + "", null);
						AuditUtil.auditOperationEventByExamID(90, examID, auditCom, propArray, true,
								ServerPSMessages.getString("ImpPSManager.cancelTask"));
					}
					LOGGER.debug("Cancel task sucess.");
				}
			}
		} catch (NumberFormatException e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(e.getMessage());
		} catch (CEException e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(e.getMessage());
		}
		return true;
	}

	/**
	 * Queues each listed task for printing. A task loaded from the database is submitted and then
	 * placed in a queue. A task already in memory is submitted only when getStsStatus is not 1 and
	 * is not added to a queue again. Both paths record event code 88.
	 */
	public boolean printTask(String[] filmPrintIDs, AuditCommon auditCom) throws ServException {
		try {
			for (String filmPrintID : filmPrintIDs) {
				LOGGER.debug("Print task " + filmPrintID);
				FilmPrintTask task = RetrieveImageTaskManager.getInstance().getTask(Integer.parseInt(filmPrintID));
				if (task == null)
					task = ActiveFilmTasksManager.getInstance().getTask(Integer.parseInt(filmPrintID));
				if (task == null) {
					LOGGER.debug("Get task " + filmPrintID + " from database!");
					task = FilmPrintManager.getInstance().queryFilmPrintTaskByFPID(Integer.parseInt(filmPrintID));
					// submit runs before getStsStatus is read, so the queue choice reflects the
					// state after submission. Status 1 goes to ActiveFilmTasksManager; any other
					// value goes to RetrieveImageTaskManager.
					task.submit();
					if (task.getStsStatus() == 1)
						ActiveFilmTasksManager.getInstance().addTask(task);
					else
						RetrieveImageTaskManager.getInstance().addTask(task);
					if (task.getFilmPrintID() != 0) {
						String[] examIDs = FilmPrintManager.getInstance().getExamID(task.getFilmPrintID());
						if (examIDs != null && examIDs.length > 0) {
							String examID = examIDs[0];
							EventProp[] propArray = new EventProp[2];
							propArray[0] = new EventProp(EventPropertyConstants.EXAM_ID, examID, null);
							propArray[1] = new EventProp(EventPropertyConstants.PS_FILM_PRINT_ID, task.getFilmPrintID() + "", null);
							AuditUtil.auditOperationEventByExamID(88, examID, auditCom, propArray, true,
									ServerPSMessages.getString("ImpPSManager.printFilm"));
						}
					}
				} else {
					LOGGER.debug("Get task " + filmPrintID + " from memory queue!");
					// A task already in memory is already in one of the queues, so only its state
					// may change here.
					if (task.getStsStatus() != 1)
						task.submit();
					if (task.getFilmPrintID() != 0) {
						String[] examIDs = FilmPrintManager.getInstance().getExamID(task.getFilmPrintID());
						if (examIDs != null && examIDs.length > 0) {
							String examID = examIDs[0];
							EventProp[] propArray = new EventProp[2];
							propArray[0] = new EventProp(EventPropertyConstants.EXAM_ID, examID, null);
							propArray[1] = new EventProp(EventPropertyConstants.PS_FILM_PRINT_ID, task.getFilmPrintID() + "", null);
							AuditUtil.auditOperationEventByExamID(88, examID, auditCom, propArray, true,
									ServerPSMessages.getString("ImpPSManager.printFilm"));
						}
					}
				}
				LOGGER.debug("Print task sucess.");
			}
		} catch (NumberFormatException e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(e.getMessage());
		} catch (CEException e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(e.getMessage());
		}
		return true;
	}

	/**
	 * Changes the priority of each listed task after the three-step lookup. The priority change
	 * happens before the audit lookup, so a CEException from getExamID still leaves the new
	 * priority in place.
	 */
	public boolean changePriority(String[] filmPrintIDs, int priority, AuditCommon auditCom) throws ServException {
		try {
			for (String filmPrintID : filmPrintIDs) {
				LOGGER.debug("Change task " + filmPrintID + " priority to " + priority);
				FilmPrintTask task = RetrieveImageTaskManager.getInstance().getTask(Integer.parseInt(filmPrintID));
				if (task == null)
					task = ActiveFilmTasksManager.getInstance().getTask(Integer.parseInt(filmPrintID));
				if (task == null)
					task = FilmPrintManager.getInstance().queryFilmPrintTaskByFPID(Integer.parseInt(filmPrintID));
				task.changePriority(priority);
				LOGGER.debug("Change priority sucess.");
				if (task.getFilmPrintID() != 0) {
					String[] examIDs = FilmPrintManager.getInstance().getExamID(task.getFilmPrintID());
					if (examIDs != null && examIDs.length > 0) {
						String examID = examIDs[0];
						EventProp[] propArray = new EventProp[3];
						propArray[0] = new EventProp(EventPropertyConstants.EXAM_ID, examID, null);
						propArray[1] = new EventProp(EventPropertyConstants.PS_FILM_PRINT_ID, task.getFilmPrintID() + "", null);
						// The audit stores the priority name from PSPriorityMapping.getRISName as
						// a third property, not the raw number.
						String priorityName = PSPriorityMapping.getInstance().getRISName(priority);
						propArray[2] = new EventProp(EventPropertyConstants.PS_PRINT_PRIORITY, priorityName, null);
						AuditUtil.auditOperationEventByExamID(93, examID, auditCom, propArray, true,
								ServerPSMessages.getString("ImpPSManager.changePriority"));
					}
				}
			}
		} catch (NumberFormatException e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(e.getMessage());
		} catch (CEException e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(e.getMessage());
		}
		return true;
	}

	/**
	 * Same flow as changePriority, but it assigns the camera and records the camera name under
	 * event code 92. camera.cameraName is read in the log line for every ID.
	 */
	public boolean changeCamera(String[] filmPrintIDs, FilmPrintCameraInfoOB camera, AuditCommon auditCom) throws ServException {
		try {
			for (String filmPrintID : filmPrintIDs) {
				LOGGER.debug("Change task " + filmPrintID + " camera to " + camera.cameraName);
				FilmPrintTask task = RetrieveImageTaskManager.getInstance().getTask(Integer.parseInt(filmPrintID));
				if (task == null)
					task = ActiveFilmTasksManager.getInstance().getTask(Integer.parseInt(filmPrintID));
				if (task == null)
					task = FilmPrintManager.getInstance().queryFilmPrintTaskByFPID(Integer.parseInt(filmPrintID));
				task.changeCamera(camera);
				LOGGER.debug("Change camera sucess.");
				if (task.getFilmPrintID() != 0) {
					String[] examIDs = FilmPrintManager.getInstance().getExamID(task.getFilmPrintID());
					if (examIDs != null && examIDs.length > 0) {
						String examID = examIDs[0];
						EventProp[] propArray = new EventProp[3];
						propArray[0] = new EventProp(EventPropertyConstants.EXAM_ID, examID, null);
						propArray[1] = new EventProp(EventPropertyConstants.PS_FILM_PRINT_ID, task.getFilmPrintID() + "", null);
						propArray[2] = new EventProp(EventPropertyConstants.PS_PRINT_CAMERA, camera.cameraName, null);
						AuditUtil.auditOperationEventByExamID(92, examID, auditCom, propArray, true,
								ServerPSMessages.getString("ImpPSManager.changeCamera"));
					}
				}
			}
		} catch (NumberFormatException e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(e.getMessage());
		} catch (CEException e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(e.getMessage());
		}
		return true;
	}

	/**
	 * filmPrintID above -1 means the request names an existing job. That job is refused with -2
	 * while it is in RetrieveImageTaskManager, or with -3 while it is in ActiveFilmTasksManager,
	 * and then nothing is built. Otherwise a task with print state 0 is built, inserted and
	 * queued, and its new film print ID is returned. Example: ID 12 waiting in the retrieval queue
	 * gives -2, while ID -1 skips both checks.
	 */
	public int submitTask(FilmPrintInfoOB filmPrintInfoOB, String[] examIds, AuditCommon auditCom) throws ServException {
		LOGGER.info("submit Job...");
		if (filmPrintInfoOB.filmPrintID > -1) {
			if (RetrieveImageTaskManager.getInstance().getTask(filmPrintInfoOB.filmPrintID) != null) {
				LOGGER.info("The original image is getting images");
				return -2;
			}
			if (ActiveFilmTasksManager.getInstance().getTask(filmPrintInfoOB.filmPrintID) != null) {
				LOGGER.info("The original image is printing");
				return -3;
			}
		}
		FilmPrintTask task = buildFilmPrintTask(filmPrintInfoOB, 0, examIds);
		// The task is stored and queued before any auditing, so the result reflects the submission
		// alone.
		int result = doSubmitPrintTask(task);
		if (task.getFilmPrintID() != 0) {
			try {
				String[] examIDs = FilmPrintManager.getInstance().getExamID(task.getFilmPrintID());
				if (examIDs != null && examIDs.length > 0) {
					String examID = examIDs[0];
					EventProp[] propArray = new EventProp[2];
					propArray[0] = new EventProp(EventPropertyConstants.EXAM_ID, examID, null);
					propArray[1] = new EventProp(EventPropertyConstants.PS_FILM_PRINT_ID, task.getFilmPrintID() + "", null);
					AuditUtil.auditOperationEventByExamID(94, examID, auditCom, propArray, true,
							ServerPSMessages.getString("ImpPSManager.submitPrint"));
				}
			} catch (CEException e) {
				// Audit errors are only logged here. The task is already in the database and
				// queued, so the caller still receives its ID.
				LOGGER.error(e.getMessage(), e);
			}
		}
		return result;
	}

	/**
	 * Identical to submitTask except that the new task starts with print state 9 and the audit
	 * uses event code 95 with its own message.
	 */
	public int directPrintTask(FilmPrintInfoOB filmPrintInfoOB, String[] examIds, AuditCommon auditCom) throws ServException {
		LOGGER.info("Direct print...");
		if (filmPrintInfoOB.filmPrintID > -1) {
			if (RetrieveImageTaskManager.getInstance().getTask(filmPrintInfoOB.filmPrintID) != null) {
				LOGGER.info("The original image is getting images");
				return -2;
			}
			if (ActiveFilmTasksManager.getInstance().getTask(filmPrintInfoOB.filmPrintID) != null) {
				LOGGER.info("The original image is printing");
				return -3;
			}
		}
		FilmPrintTask task = buildFilmPrintTask(filmPrintInfoOB, 9, examIds);
		int result = doSubmitPrintTask(task);
		if (task.getFilmPrintID() != 0) {
			try {
				String[] examIDs = FilmPrintManager.getInstance().getExamID(task.getFilmPrintID());
				if (examIDs != null && examIDs.length > 0) {
					String examID = examIDs[0];
					EventProp[] propArray = new EventProp[2];
					propArray[0] = new EventProp(EventPropertyConstants.EXAM_ID, examID, null);
					propArray[1] = new EventProp(EventPropertyConstants.PS_FILM_PRINT_ID, task.getFilmPrintID() + "", null);
					AuditUtil.auditOperationEventByExamID(95, examID, auditCom, propArray, true,
							ServerPSMessages.getString("ImpPSManager.directPrint"));
				}
			} catch (CEException e) {
				LOGGER.error(e.getMessage(), e);
			}
		}
		return result;
	}

	private FilmPrintTask buildFilmPrintTask(FilmPrintInfoOB filmPrintInfoOB, int status, String[] examIds) {
		// Changes the caller's object: copies of 0 become 1, and requestDateTime is set to the
		// current time in java.sql.Timestamp text form. Both values are set before the
		// FilmPrintTask is constructed from the object, so the task carries them.
		if (filmPrintInfoOB.copies == 0)
			filmPrintInfoOB.copies = 1;
		filmPrintInfoOB.requestDateTime = new Timestamp(System.currentTimeMillis()).toString();
		FilmPrintTask task = new FilmPrintTask(filmPrintInfoOB);
		// Error text, completion time and job queue UID start empty for a new task, and the exam
		// IDs come straight from the request.
		task.setErrorInfo("");
		task.setCompleteDateTime("");
		task.setJobQueueUID("");
		task.setExamIDs(examIds);
		task.addDirty();
		task.setPrintStat(status);
		return task;
	}

	/**
	 * Inserts the task first and queues it only afterwards, so the queue never holds a task whose
	 * insert failed. A CEException keeps its message. Any other exception, including one from
	 * addTask after a successful insert, is reported with a fixed localized message instead.
	 */
	private int doSubmitPrintTask(FilmPrintTask task) throws ServException {
		try {
			task.InsertToDB();
			RetrieveImageTaskManager.getInstance().addTask(task);
			LOGGER.info("submit ExamFilmPrint task success!");
		} catch (CEException e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(e.getMessage());
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException("提交胶片打印任务失败。");
		}
		// The ID is read after InsertToDB; callers use a nonzero value to decide whether to audit.
		return task.getFilmPrintID();
	}

	public FilmPrintInfoOB[] getMatchedPrintJobs(String[] examIDs) throws ServException {
		try {
			return FilmPrintManager.getInstance().getFilmPrintInfoOBs(examIDs);
		} catch (CEException e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(e.getMessage());
		}
	}

	/**
	 * Uses a new matcher per call and joins the exam IDs matched for each accession number in
	 * input order, keeping duplicates. Any matcher failure is replaced by a fixed localized
	 * message, and the original is only logged.
	 */
	public String[] getExamIDsByAccessionNum(String[] accessionNums) throws ServException {
		CPXMatcher cpxMatcher = new CPXMatcher();
		List<String> examIds = new ArrayList<String>();
		try {
			for (String accessionNum : accessionNums) {
				examIds.addAll(cpxMatcher.getMatchedExams(accessionNum));
			}
		} catch (ServException e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException("选择的检查在RIS系统中不存在，请先同步该检查");
		}
		return examIds.toArray(new String[examIds.size()]);
	}

	/**
	 * Each restart method here forwards to the singleton of the named thread class and catches
	 * nothing.
	 */
	public void restartGetPrintJobThread() {
		GetPrintJobImageThread.getInstance().restart();
	}

	public void restartPSManagerThread() {
		PrintFilmPrintJobThread.getInstance().restart();
	}

	public void restartPSMaintenanceThread() {
		PSMaintenance.getInstance().restart();
	}

	public void restartPSControllerRefreshThread() {
		PSControllerRefreshThread.getInstance().restart();
	}

	public PSControllerContext[] getPSControllerList() throws ServException {
		// The coordinator returns a raw List, which is copied into a typed array, so callers get a
		// snapshot of it.
		List data = COORDINATOR.getPsControllerList();
		return (PSControllerContext[]) data.toArray(new PSControllerContext[data.size()]);

	}

	public void startPSController(PSControllerContext obj) throws ServException {
		COORDINATOR.startPSController(obj);
	}

	public void stopPSController(PSControllerContext obj) throws ServException {
		COORDINATOR.stopPSController(obj);

	}

	/**
	 * Registration goes through addPSController on the shared coordinator.
	 */
	public void registePSController(PSControllerContext obj) throws ServException {
		COORDINATOR.addPSController(obj);
	}

	/**
	 * Returns a copy, so callers can iterate over it or change it without touching the shared map
	 * that refreshFilmPrintStatus writes.
	 */
	public static Map<String, String> getPsControllerExistStatus() {
		return new HashMap<String, String>(psControllerStatus);
	}

	/**
	 * Reports true only when setGlobalPropertyValue returned a non-null object. Any exception is
	 * logged and reported as false.
	 */
	public boolean setAutoRetrieveImage(boolean status) {
		Object obj = null;
		try {
			obj = ConfigUtil.setGlobalPropertyValue(AUTO_RETRIEVE_IMAGE, String.valueOf(status));
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
		}

		return obj != null;
	}

	public boolean getAutoRetrieveImage() {
		// The comparison ignores case and accepts null, so a missing property reads as false and
		// "TRUE" reads as true.
		return StringUtils.equalsIgnoreCase("true", ConfigUtil.getGlobalPropertyValue(AUTO_RETRIEVE_IMAGE));
	}

	/**
	 * 功能：获取默认打印机设置
	 */
	public String getDefaultPrinter(String modalityInfo, String patientClass) throws ServException {
		try {
			// Returns whatever printer FilmPrintManager stores for this modality and patient
			// class.
			return FilmPrintManager.getInstance().getDefaultPrinter(modalityInfo, patientClass);
		} catch (CEException e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(e.getMessage());
		}
	}

	/**
	 * 功能：设置默认打印机
	 */
	public void setDefaultPrinter(String modalityID, String camera, String patientClass, AuditCommon auditCom) throws ServException {
		// The audit properties are built before the try, so the success and failure audits record
		// the same values.
		EventProp[] propArray = new EventProp[3];
		propArray[0] = new EventProp(EventPropertyConstants.MODALITYID, modalityID, null);
		propArray[1] = new EventProp(EventPropertyConstants.PS_PRINT_CAMERA, camera, null);
		propArray[2] = new EventProp(EventPropertyConstants.PATIENT_FROM, patientClass, null);
		try {
			// Event code 87 is recorded as a security event with outcome true after the setting is
			// saved. If saving throws, the catch records the same event with false and rethrows.
			// An exception from the success audit itself also ends in the catch.
			FilmPrintManager.getInstance().setDefaultPrinter(modalityID, camera, patientClass);
			AuditUtil.auditSecurityEvent(87, auditCom, auditCom.userID, auditCom.username, propArray, true, null);
		}  catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			AuditUtil.auditSecurityEvent(87, auditCom, auditCom.userID, auditCom.username, propArray, false, null);
			throw new ServException(e.getMessage());
		} 
	}

	/**
	 * 功能：判断该数据类别是否在打印管理中
	 */
	public boolean hasDataCategory(String modalityName, String userID) throws ServException {
		try {
			// Unlike most methods here, any Exception is converted to a ServException, not only
			// CEException.
			return FilmPrintManager.getInstance().hasDataCategory(modalityName, userID);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(e.getMessage());
		}
	}

	/**
	 * 功能：新增重打原因
	 */
	public boolean addRepeatMemoByFilmPrintID(String[] filmPrintIDs, String user, String content) throws ServException {
		try {
			// All listed film print IDs are passed to insertFilmPrintMemo together in one call,
			// along with the user and the memo text.
			return FilmPrintManager.getInstance().insertFilmPrintMemo(filmPrintIDs, user, content);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(e.getMessage());
		}
	}

	/**
	 * 功能：获取重打原因
	 */
	public String[][] getRepeatMemosByFilmPrintID(String filmPrintID) throws ServException {
		try {
			// Passes the film print ID through as text and returns the memo rows exactly as
			// FilmPrintManager gives them.
			return FilmPrintManager.getInstance().getFilmPrintMemosByFilmPrintID(filmPrintID);
		} catch (CEException e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(e.getMessage());
		}
	}


}
