/*
 * Probes every configured backup server in parallel and caches two results: an array pairing each
 * server IP with the server type it reports, and the hospital IDs of servers that report "MAIN".
 * The public refresh fetches the server list from ImpBackupServerMgmt and hands it to the
 * synchronized private refresh, which recomputes both caches together. If the list is null or
 * empty, or probing fails, an empty array is returned and the previous caches stay as they were.
 * The getters only read the caches, so they reflect the last successful refresh.
 */
package com.ge.med.dragon.rispacs.grouphospital.backup;

import com.ge.med.Pair;
import com.ge.med.ServException;
import com.ge.med.dragon.rispacs.grouphospital.BackupServer.ServerInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public final class HospitalConnectionStatusCalculator {
    private static final Logger LOGGER = Logger.getLogger(HospitalConnectionStatusCalculator.class);
    /**
     * Replaced as a whole on each refresh and never modified in place.
     */
    private static List<Integer> hospitalConnectedToMainServer = new ArrayList<Integer>();
    private static Pair[] hospitalsConnStatus = new Pair[0];

    private HospitalConnectionStatusCalculator() {
    }

    /**
     * Synchronized on the class, so concurrent refreshes run one at a time and both caches are set
     * from the same probe.
     */
    private static synchronized Pair[] refreshHospitalsConnectionStatus(ServerInfo[] backupServers)
            throws ServException {
        if (backupServers == null || backupServers.length == 0) {
            return new Pair[0];
        }
        Map<ServerInfo, String> connectionInfos = getConnectionStatus(backupServers);
        hospitalsConnStatus = convertToPair(connectionInfos);
        updateHospitalConnectedToMainServer(connectionInfos);
        return hospitalsConnStatus;
    }

    private static Pair[] convertToPair(Map<ServerInfo, String> connectionInfos) {
        int i = 0;
        Pair[] connectionStatusList = new Pair[connectionInfos.size()];
        // Order follows HashMap iteration, not the order of the configured servers.
        for (Entry<ServerInfo, String> connectionInfo : connectionInfos.entrySet()) {
            Pair connectionStatus = new Pair(connectionInfo.getKey().serverIP, connectionInfo.getValue());
            connectionStatusList[i] = connectionStatus;
            i++;
        }
        return connectionStatusList;
    }

    private static void updateHospitalConnectedToMainServer(Map<ServerInfo, String> connectionInfos) {
        List<Integer> hospitalIds = new ArrayList<Integer>();
        for (Entry<ServerInfo, String> connectionInfo : connectionInfos.entrySet()) {
            if (connectionInfo.getValue().equals("MAIN")) {
                // For results {A: MAIN, B: "", C: MAIN}, the list holds the hospital IDs of A and
                // C.
                hospitalIds.add(Integer.valueOf(connectionInfo.getKey().hospitalId));
            }
        }
        hospitalConnectedToMainServer = hospitalIds;
    }

    private static Map<ServerInfo, String> getConnectionStatus(ServerInfo[] backupServers) throws ServException {
        int size = backupServers.length;
        // One thread per server, so all probes run at once; the pool is shut down in finally so
        // its threads do not outlive this call.
        ExecutorService pool = Executors.newFixedThreadPool(size);
        List<Future<ServerInfo>> tasklist = new ArrayList<Future<ServerInfo>>();
        for (ServerInfo backupServer : backupServers) {
            Callable<ServerInfo> callable = new BackupServersMonitor(backupServer.serverIP);
            Future<ServerInfo> future = pool.submit(callable);
            tasklist.add(future);
        }
        Map<ServerInfo, String> connectionStatus = new HashMap<ServerInfo, String>(size);
        try {
            // Futures are read in submit order, so index i pairs each result with
            // backupServers[i]; get() blocks until that probe finishes, and the first failed probe
            // aborts the whole refresh.
            for (int i = 0; i < tasklist.size(); i++) {
                ServerInfo connectedServer = tasklist.get(i).get();
                String serverType;
                if (connectedServer == null) {
                    // A null result from the monitor is stored as an empty string rather than
                    // null, which keeps the "MAIN" check in updateHospitalConnectedToMainServer
                    // free of null values.
                    serverType = StringUtils.EMPTY;
                } else {
                    serverType = connectedServer.serverType;
                }
                connectionStatus.put(backupServers[i], serverType);
            }
        } catch (InterruptedException e) {
            throw new ServException(e.getMessage());
        } catch (ExecutionException e) {
            throw new ServException(e.getMessage());
        } finally {
            pool.shutdown();
        }
        return connectionStatus;
    }

    private static ServerInfo[] getBackupServers() {
        // Stays null when the lookup fails, which the private refresh treats like an empty server
        // list.
        ServerInfo[] backupServers = null;
        try {
            backupServers = new ImpBackupServerMgmt().getAllBackupServers();
        } catch (ServException e) {
            LOGGER.error(e.getMessage(), e);
        }
        return backupServers;
    }

    public static Pair[] refreshHospitalsConnectionStatus() {
        try {
            return refreshHospitalsConnectionStatus(getBackupServers());
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            return new Pair[0];
        }
    }

    public static List<Integer> getSubHospitalsConnectedToMainServer() {
        // Returns the cached list itself, not a copy.
        return hospitalConnectedToMainServer;
    }

    public static Pair[] getHospitalConnectionStatus() {
        // A shallow copy of the cached array; the Pair objects inside are shared.
        return hospitalsConnStatus.clone();
    }
}
