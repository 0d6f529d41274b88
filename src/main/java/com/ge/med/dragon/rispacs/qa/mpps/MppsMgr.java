/*
 * Converts message key/value pairs into an MPPSState and decides whether a modality supports MPPS.
 * assembleMppsInfo maps ten fixed eight-digit keys to fields. The overloads that take a station
 * name or a numeric ID build a ModalityInfoOB and delegate to the ModalityInfoOB version, which
 * asks ImpModalityMgmt for matching modalities.
 */
package com.ge.med.dragon.rispacs.qa.mpps;

import com.ge.med.Pair;
import com.ge.med.ServException;
import com.ge.med.catcorb.ModalityInfoOB;
import com.ge.med.catcorb.modality.ImpModalityMgmt;

public class MppsMgr {
	/**
	 * Unknown keys are ignored, absent keys leave their field unset, and a repeated key keeps its
	 * last value; for example, status pairs IN PROGRESS then COMPLETED give COMPLETED.
	 */
	public static MPPSState assembleMppsInfo(Pair[] values) {
		MPPSState mppsInfo = new MPPSState();
		for(int i=0; i < values.length; i++){
			if("00080050".equals(values[i].getKey())) {
				mppsInfo.setAccessionNUM(values[i].getValue());
			} else if("00400253".equals(values[i].getKey())) {
				mppsInfo.setPpsID(values[i].getValue());
			} else if("00400252".equals(values[i].getKey())) {
				mppsInfo.setPpsStatus(values[i].getValue());
			} else if("00080018".equals(values[i].getKey())) {
				mppsInfo.setSopInstanceUID(values[i].getValue());
			} else if("00400242".equals(values[i].getKey())) {
				mppsInfo.setStationName(values[i].getValue());
			} else if("00400244".equals(values[i].getKey())) {
				mppsInfo.setStartDate(values[i].getValue());
			} else if("00400245".equals(values[i].getKey())) {
				mppsInfo.setStartTime(values[i].getValue());
			} else if("00400250".equals(values[i].getKey())) {
				mppsInfo.setEndDate(values[i].getValue());
			} else if("00400251".equals(values[i].getKey())) {
				mppsInfo.setEndTime(values[i].getValue());
			} else if("00400241".equals(values[i].getKey())) {
				mppsInfo.setAetitle(values[i].getValue());
			}
		}
		
		return mppsInfo;
	}

	/**
	 * Check whether the modality is supported for MPPS.
	 *
	 * @param stationName the station name of a modality.
	 * @return boolean.
	 */
	public static boolean isSupportedMPPS(String stationName) {
		ModalityInfoOB modalityInfo = new ModalityInfoOB();
		modalityInfo.setStationName(stationName);
		return isSupportedMPPS(modalityInfo);
	}

	/**
	 * Check whether the modality is supported for MPPS.
	 *
	 * @param modalityInfo the modality information.
	 * @return boolean.
	 */
	public static boolean isSupportedMPPS(ModalityInfoOB modalityInfo) {
        // A ServException from the lookup counts as unsupported, as does a null or empty result.
        ModalityInfoOB[] disModalityInfo = null;
        try {
            disModalityInfo = new ImpModalityMgmt().disModalityInfo(modalityInfo);
        } catch (ServException e) {
            return false;
        }
        if (null != disModalityInfo && disModalityInfo.length > 0) {
            // Only the first returned modality is consulted, and only the flag value "1" means
            // supported.
            String isSupportedMPPS = disModalityInfo[0].getIsMPPSSupported();
            return (isSupportedMPPS.equals("1") ? true : false);
        }
        return false;
    }

	/**
	 * Check whether the modality is supported for MPPS.
	 *
	 * @param modalityId the ID of a modality.
	 * @return boolean.
	 */
	public static boolean isSupportedMPPS(int modalityId) {
		ModalityInfoOB modalityInfo = new ModalityInfoOB();
		// The numeric ID is converted to its decimal string, so 12 becomes "12" on the query
		// object.
		modalityInfo.setModalityId(String.valueOf(modalityId));
		return isSupportedMPPS(modalityInfo);
	}
}
