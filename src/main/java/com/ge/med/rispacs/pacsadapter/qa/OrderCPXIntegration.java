package com.ge.med.rispacs.pacsadapter.qa;

import com.ge.med.dragon.rispacs.common.util.XmlParaBuilder;
import com.ge.med.dragon.rispacs.db.facade.OrderFacade;
import com.ge.med.dragon.rispacs.model.CPX21Params;
import com.ge.med.dragon.rispacs.search.ImpSearchEngineer;
import com.ge.med.message.Messages;
import com.ge.med.rispacs.pacsadapter.cpacs.AbstractCPXRIFCallable;
import com.ge.med.rispacs.pacsadapter.exception.PacsException;
import com.ge.med.rispacs.pacsadapter.exception.PatientAdmitException;
import com.ge.med.rispacs.pacsadapter.exception.PatientMergeException;
import com.ge.med.rispacs.pacsadapter.register.RISTranslator;
import com.ge.med.rispacs.pacsadapter.register.converter.ConverterManager;
import com.ge.med.rispacs.pacsadapter.register.converter.IConverter;
import com.ge.med.util.TagHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.xml.transform.TransformerException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

/**
 * OrderCPXIntegration is Singleton Design Pattern.<br>
 * It is used for integrate PACS manager.
 * 
 */
public final class OrderCPXIntegration implements IOrderManIntegration {
    private static final Logger LOGGER = Logger.getLogger(OrderCPXIntegration.class);

    private static final String SAME_MSP_MDP = Messages.getString("OrderCPXIntegration.SAME_MSP_MDP");

    private static final String NO_SUCH_MSP = Messages.getString("OrderCPXIntegration.NO_SUCH_MSP");

    private static final String NO_SUCH_MDP = Messages.getString("OrderCPXIntegration.NO_SUCH_MDP");

    /** OrderCPXIntegration single instance */
    private static OrderCPXIntegration orderCPXIntegration;

    private AbstractCPXRIFCallable abstractCPXRIFCallable;

    /**
     * The constructor for the order pacs integration.
     * 
     * @param abstractCPXRIFCallable
     *            the pacs implementation object.
     */
    private OrderCPXIntegration(AbstractCPXRIFCallable abstractCPXRIFCallable) {
        this.abstractCPXRIFCallable = abstractCPXRIFCallable;
    }

    /**
     * get Single Instance
     * 
     * @param abstractCPXRIFCallable
     *            the pacs implementation object
     * @return the single OrderCPXIntegration instance
     */
    public static synchronized OrderCPXIntegration getInstance(AbstractCPXRIFCallable abstractCPXRIFCallable) {
        // The argument is used only on the first call. Later calls return the first instance and
        // ignore the argument they pass.
        if (orderCPXIntegration == null) {
            orderCPXIntegration = new OrderCPXIntegration(abstractCPXRIFCallable);
        }
        return orderCPXIntegration;
    }

    /**
     * The method used to move all orders from source patient to dest patient.
     * 
     * @param mdpId
     *            The destination patient intraID
     * @param mspId
     *            The source patient intraID
     * 
     * @return result The result of executing the interface method
     * @exception PatientMergeException
     *                Throw this exception, when merge interface runs failed.
     */
    @Override
    public boolean moveAllOrders(String mdpId, String mspId) throws PatientMergeException {
        String destPatientUID = null;
        String sourcePatientUID = null;

        String realDestPatientID = OrderFacade.getPatientIdbyIntraId(mdpId);
        String realSourcePatientID = OrderFacade.getPatientIdbyIntraId(mspId);

        // If the destination and source RIS patient IDs are equal, there is no need to merge in cpacs.
        if (realDestPatientID.equals(realSourcePatientID)) {
            LOGGER.warn("PatientDestID equals to patientSourceID, and needn't merge in cpacs");
            return true;
        }

        // A lookup failure is only logged. Both UIDs then stay null and are reported below as a
        // missing destination patient.
        try {
            destPatientUID = abstractCPXRIFCallable.getPatientUIDByPatientID(realDestPatientID);
            sourcePatientUID = abstractCPXRIFCallable.getPatientUIDByPatientID(realSourcePatientID);
        } catch (PacsException e) {
            LOGGER.error(e.getMessage(), e);
        }

        if (StringUtils.isEmpty(destPatientUID)) {
            throw new PatientMergeException(NO_SUCH_MDP);
        }

        if (StringUtils.isEmpty(sourcePatientUID)) {
            throw new PatientMergeException(NO_SUCH_MSP);
        }

        boolean isMoveAllOrders;
        // Different RIS patient IDs can map to the same PACS patient UID. In that case nothing is
        // merged and the move counts as a success.
        if (!destPatientUID.equals(sourcePatientUID)) {
            isMoveAllOrders = abstractCPXRIFCallable.mergePatients(sourcePatientUID, destPatientUID);
        } else {
            isMoveAllOrders = true;
        }
        return isMoveAllOrders;
    }

    /**
     * Creates the patient in PACS with the patient info from RIS DB.
     * 
     * @param patientIntraID
     * @param patientName
     * 
     * @return the result of the PACS call
     * @exception PatientAdmitException
     */
    @Override
    public boolean createPatient(String patientIntraID, String patientName) throws PatientAdmitException {
        Hashtable<String, String> hashParams;
        try {
            hashParams = prepareXPatientPara(patientIntraID, patientName);
        } catch (SAXException e) {
            LOGGER.error(e.getMessage(), e);
            throw new PatientAdmitException(e.getMessage());
        } catch (TransformerException e) {
            LOGGER.error(e.getMessage(), e);
            throw new PatientAdmitException(e.getMessage());
        }
        return abstractCPXRIFCallable.createPatient(hashParams);
    }

    /**
     * prepare xPatientPara from risDB <br>
     * 
     * @param patientIntraID
     * @param patientName
     * @return
     * @throws SAXException
     * @throws TransformerException
     */
    private Hashtable<String, String> prepareXPatientPara(String patientIntraID, String patientName) throws SAXException,
            TransformerException {
        // Each PACS patient parameter becomes one entry in the resulting table, converted from its
        // mapped RIS value.
        List<String> patientXPara = CPX21Params.getPatientPara();

        // handle request parameters get info from RISDB
        List<String> risTags = getRISTags(patientXPara);
        Map<String, String> patientInfo = searchPatientInfo(patientIntraID, patientName, risTags);

        // use Request para if the patientID is not get from RISDB
        if (StringUtils.isBlank(patientInfo.get("p:0010,0020"))) {
            patientInfo.put("p:0010,0020", patientIntraID);
        }

        return translateRISDataToPACS(patientInfo, patientXPara);
    }

    /**
     * translate data from RIS DB to PACS system.
     * 
     * @param patientInfo
     * @param patientXPara
     * @return
     */
    private Hashtable<String, String> translateRISDataToPACS(Map<String, String> patientInfo, List<String> patientXPara) {
        Hashtable<String, String> paramHT = new Hashtable<String, String>();

        for (String pacsParam : patientXPara) {
            String risTag;
            String risValue;

            IConverter converter = ConverterManager.getInstance().getConverter(pacsParam);
            risTag = RISTranslator.getRISTag(pacsParam);
            risValue = "";
            // Parameters with no RIS mapping, or with no value found, are converted from an empty
            // string, so every parameter still gets a value.
            if ((risTag == null) || risTag.equals("")) {
                // no RIS tag is mapped for this parameter
                risValue = "";
            } else {
                // take the value of the mapped RIS tag, if any
                if (patientInfo.get(risTag) != null) {
                    risValue = patientInfo.get(risTag);
                }
            }
            String value = converter.convert(risValue);

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("risTag:" + risTag + "; risValue:" + risValue);
                LOGGER.debug("pacsParam:" + pacsParam + ";pacsValue:" + value);
            }

            paramHT.put(pacsParam, value);
        }
        return paramHT;
    }

    /**
     * get data from RISDB according to condition patientInfo and so on.
     * 
     * @param patientIntraID
     * @param patientName
     * @param risTags
     * 
     * @return
     * @throws SAXException
     * @throws TransformerException
     */
    private Map<String, String> searchPatientInfo(String patientIntraID, String patientName, List<String> risTags)
            throws SAXException, TransformerException {
        XmlParaBuilder xmlBuilder = new XmlParaBuilder();
        xmlBuilder.addNode("p:WAIT,0128", patientIntraID);
        xmlBuilder.addNode("p:0010,0010", patientName);
        String searchXML = xmlBuilder.getXMLString();
        String[] tags = risTags.toArray(new String[risTags.size()]);
        ImpSearchEngineer searcher = new ImpSearchEngineer();
        String[][] searchRet = searcher.search(searchXML, tags);
        Map<String, String> searchHT = new HashMap<String, String>();
        // Only the first row is read, and it is assumed to exist. Columns follow the order of
        // tags, so searchRet[0][i] belongs to tags[i].
        for (int i = 0; i < searchRet[0].length; i++) {
            searchHT.put(tags[i], searchRet[0][i]);
        }
        return searchHT;
    }

    /**
     * get the valid RIS tags mapped from the PACS patient parameters
     * 
     * @param patientXParams
     * @return
     */
    private List<String> getRISTags(List<String> patientXParams) {
        List<String> risSearchTags = new ArrayList<String>();

        for (String patientXParam : patientXParams) {
            String risTag = RISTranslator.getRISTag(patientXParam);
            // Only non-blank tags that TagHelper accepts are searched. Other parameters still get
            // values, converted from an empty string in translateRISDataToPACS.
            if (StringUtils.isNotBlank(risTag)) {
                if (TagHelper.isValidRISTag(risTag)) {
                    risSearchTags.add(risTag);
                }
            }
        }

        return risSearchTags;
    }

    /**
     * Checks whether the patient exists in PACS.
     * 
     * @param patientID
     * @return
     * @throws PacsException
     */
    @Override
    public boolean patientExist(String patientID) throws PacsException {
        boolean isExistPatient = false;
        try {
            // A PACS error is logged and thrown, not reported as a patient that does not exist.
            isExistPatient = abstractCPXRIFCallable.patientExist(patientID);
        } catch (PacsException e) {
            LOGGER.error(e.getMessage(), e);
            throw e;
        }
        return isExistPatient;
    }
}
