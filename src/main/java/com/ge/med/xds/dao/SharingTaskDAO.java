/*
 * Keeps sharing tasks in one table through plain JDBC, with a new pooled connection per call that
 * is always closed in finally. Searchable facts go in columns, and the task's metadata travels as
 * one Java-serialized TaskData blob. Insert writes both and stores the generated id back on the
 * task. Reading by id rebuilds the task from the columns and then the blob. The other two methods
 * change only the status columns or list ids by status.
 */
package com.ge.med.xds.dao;

import static com.ge.med.util.DatabaseUtil.safeCloseAll;

import com.ge.med.xds.connection.ConnectionPool;
import com.ge.med.xds.model.SharingTask;
import com.ge.med.xds.model.SharingTaskStatus;
import com.ge.med.xds.model.SharingTaskType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.openehealth.ipf.commons.ihe.xds.core.metadata.Association;
import org.openehealth.ipf.commons.ihe.xds.core.metadata.DocumentEntry;
import org.openehealth.ipf.commons.ihe.xds.core.metadata.Folder;
import org.openehealth.ipf.commons.ihe.xds.core.metadata.SubmissionSet;

/**
 * Stores sharing tasks in xds_sharing_task: type, status and error in columns, the unique ids of
 * the first document and of the submission set for lookups, and the whole metadata (submission
 * set, document entries, folders, associations, document paths) serialized in task_data, so that
 * later tasks (cancel, replace, image relation) can refer to what an earlier task submitted.
 */
public class SharingTaskDAO {

    /**
     * Nine placeholders; create_time and update_time both get the same insert timestamp.
     */
    private static final String INSERT_SHARING_TASK = "insert into xds_sharing_task(sharing_task_type, sharing_task_status, document_unique_id, document_entry_uuid, submission_set_unique_id, error_message, create_time, update_time, task_data) values(?,?,?,?,?,?,?,?,?)";

    /**
     * Touches only status, error and update_time; task_data is never rewritten after insert.
     */
    private static final String UPDATE_SHARING_TASK_STATUS = "update xds_sharing_task set sharing_task_status=?, error_message=?, update_time=? where sharing_task_id=?";

    private static final String SELECT_SHARING_TASK_BY_ID = "select sharing_task_id, sharing_task_type, sharing_task_status, error_message, task_data from xds_sharing_task where sharing_task_id=?";

    /**
     * Sorting by id gives the insertion order, assuming ids grow as rows are added.
     */
    private static final String SELECT_SHARING_TASK_IDS_BY_STATUS = "select sharing_task_id from xds_sharing_task where sharing_task_status=? order by sharing_task_id";

    /**
     * The metadata of a task as it is kept in task_data.
     */
    private static final class TaskData implements Serializable {
        private static final long serialVersionUID = 1L;
        private SubmissionSet submissionSet;
        private List<DocumentEntry> documentEntries;
        private Map<String, String> documentPaths;
        private List<Folder> folders;
        private List<Folder> referencedFolders;
        /**
         * The IPF metadata objects must be serializable, or writeObject fails with an IOException.
         */
        private List<Association> associations;
    }

    /**
     * Inserts the task and returns the id given to it (also set on the task).
     */
    public int insertSharingTask(SharingTask task) throws SQLException, IOException {
        Connection connection = null;
        PreparedStatement preparedStatement = null;
        ResultSet results = null;
        try {
            connection = getConnection();
            // RETURN_GENERATED_KEYS lets the database-assigned id be read back after the insert.
            preparedStatement = connection.prepareStatement(INSERT_SHARING_TASK, Statement.RETURN_GENERATED_KEYS);
            Timestamp now = new Timestamp(System.currentTimeMillis());
            // Only the first document's unique id and entry uuid go into columns; any further
            // entries exist only in task_data.
            DocumentEntry firstEntry = task.getDocumentEntries().isEmpty() ? null : task.getDocumentEntries().get(0);
            preparedStatement.setString(1, task.getType() == null ? null : task.getType().name());
            // The status must be set, since name() is called on it without a null check; the type
            // may be null.
            preparedStatement.setString(2, task.getStatus().name());
            preparedStatement.setString(3, firstEntry == null ? null : firstEntry.getUniqueId());
            preparedStatement.setString(4, firstEntry == null ? null : firstEntry.getEntryUuid());
            preparedStatement.setString(5, task.getSubmissionSet() == null ? null : task.getSubmissionSet().getUniqueId());
            preparedStatement.setString(6, task.getErrorMessage());
            preparedStatement.setTimestamp(7, now);
            preparedStatement.setTimestamp(8, now);
            preparedStatement.setBytes(9, serialize(task));
            preparedStatement.executeUpdate();
            results = preparedStatement.getGeneratedKeys();
            // A driver that returns no key makes the insert fail loudly instead of leaving the
            // task without an id.
            if (!results.next()) {
                throw new SQLException("No id was generated for the sharing task");
            }
            task.setId(results.getInt(1));
            return task.getId();
        } finally {
            safeCloseAll(connection, preparedStatement, results);
        }
    }

    /**
     * Sets the status (and the error message, null on success) of a task.
     */
    public void updateSharingTaskStatus(int taskID, SharingTaskStatus status, String errorMessage) throws SQLException {
        Connection connection = null;
        PreparedStatement preparedStatement = null;
        try {
            connection = getConnection();
            preparedStatement = connection.prepareStatement(UPDATE_SHARING_TASK_STATUS);
            preparedStatement.setString(1, status.name());
            // Messages longer than 2000 characters are cut, e.g. a 2500-character stack trace
            // keeps its first 2000 characters.
            preparedStatement.setString(2, errorMessage == null || errorMessage.length() <= 2000 ? errorMessage
                    : errorMessage.substring(0, 2000));
            preparedStatement.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
            preparedStatement.setInt(4, taskID);
            preparedStatement.executeUpdate();
        } finally {
            safeCloseAll(connection, preparedStatement, null);
        }
    }

    /**
     * The task with the given id, with its metadata; throws when there is no such task.
     */
    public SharingTask getSharingTaskByTaskID(int taskID) throws Exception {
        Connection connection = null;
        PreparedStatement preparedStatement = null;
        ResultSet results = null;
        try {
            connection = getConnection();
            preparedStatement = connection.prepareStatement(SELECT_SHARING_TASK_BY_ID);
            preparedStatement.setInt(1, taskID);
            results = preparedStatement.executeQuery();
            // A missing row is reported as an exception, never as null.
            if (!results.next()) {
                throw new Exception("Sharing task [" + taskID + "] does not exist");
            }
            SharingTask task = new SharingTask();
            task.setId(results.getInt("sharing_task_id"));
            String type = results.getString("sharing_task_type");
            task.setType(type == null ? null : SharingTaskType.valueOf(type));
            // Enum.valueOf throws IllegalArgumentException for a stored status name that matches
            // no constant.
            task.setStatus(SharingTaskStatus.valueOf(results.getString("sharing_task_status")));
            task.setErrorMessage(results.getString("error_message"));
            byte[] data = results.getBytes("task_data");
            // A row without task_data yields a task with columns only and no metadata.
            if (data != null) {
                deserialize(data, task);
            }
            return task;
        } finally {
            safeCloseAll(connection, preparedStatement, results);
        }
    }

    /**
     * The ids of the tasks in the given status, oldest first.
     */
    public List<Integer> getSharingTaskIDsByStatus(SharingTaskStatus status) throws SQLException {
        Connection connection = null;
        PreparedStatement preparedStatement = null;
        ResultSet results = null;
        List<Integer> ids = new ArrayList<Integer>();
        try {
            connection = getConnection();
            preparedStatement = connection.prepareStatement(SELECT_SHARING_TASK_IDS_BY_STATUS);
            // The status is matched by its enum name, as stored by insert and update.
            preparedStatement.setString(1, status.name());
            results = preparedStatement.executeQuery();
            while (results.next()) {
                ids.add(results.getInt(1));
            }
            return ids;
        } finally {
            safeCloseAll(connection, preparedStatement, results);
        }
    }

    /**
     * Turns the pool's null into an SQLException, so each caller's finally block still runs and no
     * null connection is used.
     */
    private static Connection getConnection() throws SQLException {
        Connection connection = ConnectionPool.getConnection();
        if (connection == null) {
            throw new SQLException("No connection from the XDS connection pool");
        }
        return connection;
    }

    private static byte[] serialize(SharingTask task) throws IOException {
        TaskData data = new TaskData();
        data.submissionSet = task.getSubmissionSet();
        // Copying into ArrayList and LinkedHashMap makes the containers serializable whatever list
        // and map types the task returns; LinkedHashMap keeps the path order.
        data.documentEntries = new ArrayList<DocumentEntry>(task.getDocumentEntries());
        data.documentPaths = new LinkedHashMap<String, String>(task.getDocumentPaths());
        data.folders = new ArrayList<Folder>(task.getFolders());
        data.referencedFolders = new ArrayList<Folder>(task.getReferencedFolds());
        data.associations = new ArrayList<Association>(task.getAssociations());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        try {
            out.writeObject(data);
        } finally {
            // Closing flushes the object stream, so toByteArray below sees every written byte.
            out.close();
        }
        return bytes.toByteArray();
    }

    private static void deserialize(byte[] bytes, SharingTask task) throws IOException, ClassNotFoundException {
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes));
        try {
            // The cast fails with ClassCastException if the blob holds anything other than a
            // TaskData.
            TaskData data = (TaskData) in.readObject();
            task.setSubmissionSet(data.submissionSet);
            task.setDocumentEntries(data.documentEntries);
            task.setDocumentPaths(data.documentPaths);
            // Folders, referenced folders and associations are appended to the task's own lists,
            // so this expects a fresh task, as getSharingTaskByTaskID supplies; on a task that
            // already holds items they would be duplicated.
            task.getFolders().addAll(data.folders);
            task.getReferencedFolds().addAll(data.referencedFolders);
            task.getAssociations().addAll(data.associations);
        } finally {
            in.close();
        }
    }
}
