/*
 * Drives SharingTaskMgr against the CI database. Its repository URLs point at a port where nothing
 * listens, and its loader factory builds a one-document report task pointing at a given file path.
 * addSharingTask stores the task as PENDING with its submission set, document entry and
 * association, which SharingTaskDAO reads back. submitSharingTask marks the task FAILED with an
 * error message when the repository cannot be reached. With a wait limit of 2,
 * submitPendingSharingTasks leaves a task with a missing file PENDING on the first pass and FAILED
 * on the second.
 */
package com.ge.med.xds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ge.med.connection.ConnectionPool;
import com.ge.med.xds.dao.SharingTaskDAO;
import com.ge.med.xds.loader.ISharingTaskLoader;
import com.ge.med.xds.loader.ISharingTaskLoaderFactory;
import com.ge.med.xds.model.DocumentInfo;
import com.ge.med.xds.model.SharingTask;
import com.ge.med.xds.model.SharingTaskStatus;
import com.ge.med.xds.model.SharingTaskType;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.openehealth.ipf.commons.ihe.xds.core.metadata.Association;
import org.openehealth.ipf.commons.ihe.xds.core.metadata.AssociationLabel;
import org.openehealth.ipf.commons.ihe.xds.core.metadata.AssociationType;
import org.openehealth.ipf.commons.ihe.xds.core.metadata.DocumentEntry;
import org.openehealth.ipf.commons.ihe.xds.core.metadata.SubmissionSet;

/**
 * The sharing task job: a task is loaded, stored as PENDING with its metadata (which later tasks
 * read back), and submitted to the repository; an unreachable repository or a document file
 * that never appears make it FAILED. Runs against the CI database.
 */
public class SharingTaskMgrTest {

    /**
     * Set by setUp before each test to a port that was free a moment earlier.
     */
    private String unreachableUrl;
    private final SharingTaskDAO dao = new SharingTaskDAO();

    @Before
    public void setUp() throws Exception {
        // Binding port 0 makes the operating system pick a free port. Closing the socket right
        // away leaves that port with no listener, so connections to it are refused.
        ServerSocket socket = new ServerSocket(0);
        unreachableUrl = "http://127.0.0.1:" + socket.getLocalPort() + "/xds/repository";
        socket.close();
    }

    /**
     * The factory ignores the DocumentInfo list. Each loaded task gets new random entry UUIDs and
     * unique ids, so repeated loads never share ids.
     */
    private static ISharingTaskLoaderFactory loaderOf(final String documentPath) {
        return new ISharingTaskLoaderFactory() {
            public ISharingTaskLoader createSharingTaskLoader(List<DocumentInfo> documentInfos) {
                return new ISharingTaskLoader() {
                    public SharingTask loadSharingTask() {
                        SharingTask task = new SharingTask();
                        task.setType(SharingTaskType.REPORT);
                        SubmissionSet set = new SubmissionSet();
                        set.setEntryUuid("urn:uuid:" + UUID.randomUUID());
                        // The 2.25. OID root takes an id derived from a UUID, here the decimal
                        // form of its high 64 bits.
                        set.setUniqueId("2.25." + Math.abs(UUID.randomUUID().getMostSignificantBits()));
                        DocumentEntry entry = new DocumentEntry();
                        entry.setEntryUuid("urn:uuid:" + UUID.randomUUID());
                        entry.setUniqueId("2.25." + Math.abs(UUID.randomUUID().getMostSignificantBits()));
                        entry.setMimeType("application/pdf");
                        task.setSubmissionSet(set);
                        task.getDocumentEntries().add(entry);
                        // Document paths are keyed by the document entry's unique id.
                        task.getDocumentPaths().put(entry.getUniqueId(), documentPath);
                        // A HAS_MEMBER association labelled ORIGINAL, with the submission set as
                        // source and the document entry as target.
                        Association association = new Association(AssociationType.HAS_MEMBER,
                                "urn:uuid:" + UUID.randomUUID(), set.getEntryUuid(), entry.getEntryUuid());
                        association.setLabel(AssociationLabel.ORIGINAL);
                        task.getAssociations().add(association);
                        return task;
                    }
                };
            }
        };
    }

    /**
     * Both repository URLs point at the unreachable address; the connection pool is the XDS one
     * from ConnectionPool.
     */
    private SharingTaskMgr manager(String documentPath) {
        return new SharingTaskMgr(unreachableUrl, unreachableUrl, ConnectionPool.initXDSConnectionPool(),
                loaderOf(documentPath), dao);
    }

    private static List<DocumentInfo> report(int reportId) {
        List<DocumentInfo> infos = new ArrayList<DocumentInfo>();
        infos.add(new DocumentInfo(String.valueOf(reportId), null));
        return infos;
    }

    @Test
    public void addedTaskIsPendingAndReadBackWithItsMetadata() throws Exception {
        SharingTask task = manager("/nonexistent/report.pdf").addSharingTask(report(1));
        assertTrue(task.getId() > 0);
        SharingTask stored = dao.getSharingTaskByTaskID(task.getId());
        assertEquals(SharingTaskStatus.PENDING, stored.getStatus());
        assertEquals(SharingTaskType.REPORT, stored.getType());
        assertEquals(task.getSubmissionSet().getUniqueId(), stored.getSubmissionSet().getUniqueId());
        assertEquals(task.getDocumentEntries().get(0).getEntryUuid(), stored.getDocumentEntries().get(0).getEntryUuid());
        assertEquals(1, stored.getAssociations().size());
        // Setting the task FAILED keeps it out of the PENDING tasks that submitPendingSharingTasks
        // goes through in another test.
        dao.updateSharingTaskStatus(task.getId(), SharingTaskStatus.FAILED, "test done");
    }

    @Test
    public void unreachableRepositoryFailsTheTask() throws Exception {
        // A real, empty temporary file exists, so the failure can only come from the repository,
        // not from a missing document.
        File document = File.createTempFile("xdsreport", ".pdf");
        try {
            SharingTaskMgr mgr = manager(document.getAbsolutePath());
            SharingTask task = mgr.addSharingTask(report(2));
            assertFalse(mgr.submitSharingTask(task));
            SharingTask stored = dao.getSharingTaskByTaskID(task.getId());
            assertEquals(SharingTaskStatus.FAILED, stored.getStatus());
            assertNotNull(stored.getErrorMessage());
        } finally {
            document.delete();
        }
    }

    @Test
    public void taskWaitsForItsDocumentFileThenFails() throws Exception {
        // A random file name ensures that no such file exists.
        SharingTaskMgr mgr = manager("/nonexistent/" + UUID.randomUUID() + ".pdf");
        SharingTask task = mgr.addSharingTask(report(3));
        // The same map is passed to both passes, so the wait counts kept in it carry over from the
        // first pass to the second.
        Map<Integer, Integer> waits = new HashMap<Integer, Integer>();
        mgr.submitPendingSharingTasks(waits, 2);
        assertEquals(SharingTaskStatus.PENDING, dao.getSharingTaskByTaskID(task.getId()).getStatus());
        mgr.submitPendingSharingTasks(waits, 2);
        SharingTask stored = dao.getSharingTaskByTaskID(task.getId());
        assertEquals(SharingTaskStatus.FAILED, stored.getStatus());
        assertTrue(stored.getErrorMessage().startsWith("Document file not found"));
    }
}
