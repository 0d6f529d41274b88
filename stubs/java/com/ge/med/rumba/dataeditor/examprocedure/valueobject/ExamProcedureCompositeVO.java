/*
 * Stand-in for the PACS (Centricity PACS "rumba") EJB client library, which no public registry
 * serves. Only the members that com.ge.med.rispacs.pacsadapter.cat calls; the services are looked
 * up through JNDI at run time, so here they are plain interfaces and value-object beans.
 */

package com.ge.med.rumba.dataeditor.examprocedure.valueobject;

import com.ge.med.rumba.valueobject.procedures.ProcedureVO;
import java.io.Serializable;
import java.util.Collection;

/**
 * A PACS exam procedure: the procedure with its modality, body parts and PACS settings.
 */
public class ExamProcedureCompositeVO implements Serializable {

	private static final long serialVersionUID = 1L;

	private ProcedureVO procedure = new ProcedureVO();
	private String ckey;
	private String examProcedure;
	private String description;
	private boolean active = true;
	private String mppsCount;
	private String autoExamVerify;
	private String modality;
	private String CRParam;
	private String prefetchStatus;
	private Collection<String> bodyParts;

	public ProcedureVO getProcedure() {
		return procedure;
	}

	public void setProcedure(ProcedureVO procedure) {
		this.procedure = procedure;
	}

	public String getCkey() {
		return ckey;
	}

	public void setCkey(String ckey) {
		this.ckey = ckey;
	}

	public String getExamProcedure() {
		return examProcedure;
	}

	public void setExamProcedure(String examProcedure) {
		this.examProcedure = examProcedure;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean getActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public String getMppsCount() {
		return mppsCount;
	}

	public void setMppsCount(String mppsCount) {
		this.mppsCount = mppsCount;
	}

	public String getAutoExamVerify() {
		return autoExamVerify;
	}

	public void setAutoExamVerify(String autoExamVerify) {
		this.autoExamVerify = autoExamVerify;
	}

	public String getModality() {
		return modality;
	}

	public void setModality(String modality) {
		this.modality = modality;
	}

	public String getCRParam() {
		return CRParam;
	}

	public void setCRParam(String CRParam) {
		this.CRParam = CRParam;
	}

	public String getPrefetchStatus() {
		return prefetchStatus;
	}

	public void setPrefetchStatus(String prefetchStatus) {
		this.prefetchStatus = prefetchStatus;
	}

	public Collection<String> getBodyParts() {
		return bodyParts;
	}

	public void setBodyParts(Collection<String> bodyParts) {
		this.bodyParts = bodyParts;
	}


}
