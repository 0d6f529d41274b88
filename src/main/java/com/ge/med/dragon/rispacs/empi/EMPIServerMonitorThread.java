/*
 * Runs a background polling loop that pushes locally created temporary patients to the EMPI
 * server. A single monitored thread instance is registered with ThreadMonitor and serves as its
 * own runnable factory. Each runnable connects, fetches the temp patients, sends each one as an
 * ADT^A05 and clears the status of those the server accepts, then sleeps for the configured
 * interval. It reports that it is alive on every cycle so the monitor can tell whether it has
 * stalled.
 */
package com.ge.med.dragon.rispacs.empi;

import ca.uhn.hl7v2.model.v25.message.ACK;
import ca.uhn.hl7v2.model.v25.segment.MSA;

import com.ge.med.dragon.rispacs.management.AbstractAliveNotifyRunnable;
import com.ge.med.dragon.rispacs.management.AliveNofityMonitoredThread;
import com.ge.med.dragon.rispacs.management.IAliveNotifyRunnable;
import com.ge.med.dragon.rispacs.management.IMonitoredThread;
import com.ge.med.dragon.rispacs.management.IRunnableFactory;
import com.ge.med.dragon.rispacs.management.ThreadMonitor;
import com.ge.med.dragon.rispacs.service.ServiceFactory;
import com.ge.med.rispacs.registerserver.ClientInitiateInfoOperations;

import java.io.IOException;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Class <code>EMPIServerMonitorThread</code> is purposed to monitor the EIMServer Message process
 * module.<br>
 * It query all temporany patients, send the patient to EMPIServer with ADT-A05 type message and
 * wait for the response message from EIMPServer. Then the thread will check the response message,
 * update the temporary patients' status in database.
 */
public final class EMPIServerMonitorThread extends
        AliveNofityMonitoredThread<IAliveNotifyRunnable>
        implements IRunnableFactory<IAliveNotifyRunnable> {

    private static final Logger LOGGER = Logger.getLogger(EMPIServerMonitorThread.class);
    /**
     * Patient-table tag whose value is cleared once the EMPI accepts the patient.
     */
    private static final String PATIENT_STATUS_TAG = "WAIT,0251";
    private static final String CA_VALUE = "CA";
    private static final String ERROR_205 = "205";
    private static final String MSA_HEADER = "MSA";
    /**
     * Multiplier for getMaxPeriod: the monitor allows a silence of ten sleep intervals.
     */
    private static final int TIMES = 10;

    private static final String EMPI_SERVER_MONITOR_ID = "EMPI Server Monitor";
    private static EMPIServerMonitorThread instance;

    EMPIServerMonitorThread() {
        // Java does not allow this to be passed to the super constructor, so the factory starts as
        // null and is set right afterwards.
        super(EMPI_SERVER_MONITOR_ID, (IRunnableFactory<IAliveNotifyRunnable>) null);
        setRunnableFactory(this);
    }

    /**
     * the method to create the EMPI server monitor thread
     * @return EMPIServerMonitorThread
     */
    public static synchronized EMPIServerMonitorThread getInstance() {
        // Creates the thread and registers it with ThreadMonitor only on the first call; the
        // method is synchronized so two callers cannot register two instances.
        if (null == instance) {
            instance = new EMPIServerMonitorThread();
            ThreadMonitor.getInstance().addThread(instance);
        }
        return instance;
    }

    @Override
    public IAliveNotifyRunnable create(final IMonitoredThread monThread) {
        return new EMPIServerMonitorRunnable();
    }

    static class EMPIServerMonitorRunnable extends AbstractAliveNotifyRunnable {
        private String serverIP;
        private int serverPort;
        private long sleeptime;
        private HL7Client client;

        /**
         * Reads EMPIServer.ip and EMPIServer.port through the ClientInitiateInfo service; a
         * non-numeric port makes Integer.parseInt throw here. The sleep time is converted from
         * seconds to milliseconds.
         */
        public EMPIServerMonitorRunnable() {
            LOGGER.info("EMPI server monitor thread is starting...");
            ClientInitiateInfoOperations clientInitiateInfoOperations = (ClientInitiateInfoOperations)ServiceFactory
                    .getService("ClientInitiateInfo");
            serverIP = clientInitiateInfoOperations
                    .getHL7Property("EMPIServer.ip");
            serverPort = Integer
                    .parseInt(clientInitiateInfoOperations
                            .getHL7Property("EMPIServer.port"));
            client = new HL7Client(serverIP, serverPort);
            sleeptime = EMPIServerMonitorHelper.getSleepTime() * 1000;
        }

        @Override
        public void run() {
            while (true) {
                // Liveness is reported at the top of every cycle, even when the server cannot be
                // reached, so only a hang inside a cycle can exceed getMaxPeriod.
                this.notifyThreadIsAlive();
                // A failed connect skips this cycle's work, but the loop still sleeps and tries
                // again.
                if (initEMPIServerAliveStatus()) {
                    try {
                        List<Map<String, String>> tmpPatients = EMPIServerMonitorHelper.getTempPatients();
                        if (!tmpPatients.isEmpty()) {
                            LOGGER.debug("start to handle " + tmpPatients.size()
                                    + " tmp patients");
                        }
                        // An exception from any patient aborts the rest of this cycle's list;
                        // those patients are picked up again next cycle because their status is
                        // unchanged.
                        for (Map<String, String> map : tmpPatients) {
                            sendPatientMessage(map);
                        }
                    } catch (Exception e) {
                        LOGGER.error(e.getMessage(), e);
                    }
                }
                try {
                    Thread.sleep(sleeptime);
                } catch (InterruptedException e) {
                    // An interrupt during sleep ends the loop and the runnable.
                    LOGGER.debug("Sleep Time", e);
                    return;
                }
            }
        }


        @Override
        public long getMaxPeriod() {
            // With the default 3-second interval this gives 10 × 3000 = 30000 ms.
            return TIMES * sleeptime;
        }

        protected void sendPatientMessage(Map<String, String> map) throws IOException {
            try {
                ACK response = (ACK) client.sendMessage(EMPIServerMonitorHelper.createADTA05Message(map));

                MSA msa = (MSA) response.get(MSA_HEADER);

                String ackCode = msa.getAcknowledgmentCode().getValue();
                String errorCode = response.getERR().getApplicationErrorCode().getIdentifier().getValue();

                // The patient counts as accepted when MSA-1 is CA or the ERR application error
                // code is 205. In either case its status tag is emptied, keyed by the row's
                // internal patient ID, so it is no longer fetched as temp.
                if (CA_VALUE.equals(ackCode) || ERROR_205.equals(errorCode)) {
                    Hashtable<String, String> params = new Hashtable<String, String>();
                    params.put(PATIENT_STATUS_TAG, "");

                    EMPIServerMonitorHelper.updateTempPatient(params, map.get("p:WAIT,0128"));
                } else {
                    LOGGER.error("Fail to create new patient " + map.get("p:0010,0010")
                            + " in EMPI.");
                }
            } catch (Exception e) {
                // Every failure, including a reply that is not an ACK, is rethrown as IOException
                // for run to log.
                throw new IOException(e.getMessage(), e);
            }
        }

        /**
         * Returns false instead of throwing so that run can skip the cycle; a connect is attempted
         * on every cycle.
         */
        private boolean initEMPIServerAliveStatus() {
            try {
                client.connect();
            } catch (Exception e1) {
                LOGGER.error("Fail to connect to host: " + serverIP + " port: " + serverPort);
                return false;
            }
            return true;
        }
    }

}
