/*
 * Handles order-side patient events for IW, and only a patient merge does any work. moveAllOrders
 * checks that both intra IDs are present and different. It then looks up the patient ID for each
 * through OrderFacade and sends both, keyed by RIS tag in a TreeMap, to the Camel endpoint
 * "direct:adta40out". createPatient always answers false and patientExist always answers true,
 * with no lookup.
 */
package com.ge.med.rispacs.pacsadapter.qa;

import com.ge.med.dragon.rispacs.db.facade.OrderFacade;
import com.ge.med.ipf.hl7.CamelServer;
import com.ge.med.rispacs.pacsadapter.exception.PacsException;
import com.ge.med.rispacs.pacsadapter.exception.PatientMergeException;

import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class OrderIWIntegration implements IOrderManIntegration {

    private static final Logger LOGGER = Logger.getLogger(OrderIWIntegration.class);
    
    @Override
    public boolean createPatient(String patientID, String patientName) throws PacsException {        
    	return false;
    }

    @Override
    public boolean moveAllOrders(String patientDestID, String patientSourceID) throws PacsException {
        LOGGER.debug("IW Interface \"moveAllOrders\" is invoked!");
        // The destination is checked first, so if both IDs are empty the error is "NO SUCH MDP".
        if (StringUtils.isEmpty(patientDestID))
        {
            throw new PatientMergeException("NO SUCH MDP");
        }
        if (StringUtils.isEmpty(patientSourceID))
        {
            throw new PatientMergeException("NO SUCH MSP");
        }        
        // The comparison is exact and case-sensitive, so equal IDs stop the merge before any
        // lookup or send.
        if (!patientDestID.equals(patientSourceID))
        {
            try {
                Map<String, String> body = new TreeMap<String, String>();
                // the patient IDs, as the orders carried them, of the patients' intra IDs given
                body.put("mh:WAIT,0584", OrderFacade.getPatientIdbyIntraId(patientSourceID));
                body.put("mh:WAIT,0586", OrderFacade.getPatientIdbyIntraId(patientDestID));
                // Any exception from either lookup or from the send is rethrown as a PacsException
                // with a fixed message.
                CamelServer.getInstance().getProducerTemplate().sendBody("direct:adta40out", body);
                return true;
            } catch (Exception e) {
                throw new PacsException("Failed to connect to IW.");
            }
        }
        else
        {
            throw new PatientMergeException("SAME MSP and MDP");
        }
    }

    @Override
    public boolean patientExist(String patientID) throws PacsException {
        return true;
    }
}
