/*
 * Stand-in for the PACS (Centricity PACS "rumba") EJB client library, which no public registry
 * serves. Only the members that com.ge.med.rispacs.pacsadapter.cat calls; the services are looked
 * up through JNDI at run time, so here they are plain interfaces and value-object beans.
 */

package com.ge.med.rumba.dataeditor.examprocedure.valueobject;

import java.io.Serializable;

/**
 * A procedure as the exam procedure service finds it by id.
 */
public class ExamProcedureDetailVO implements Serializable {

	private static final long serialVersionUID = 1L;

	private ExamProcedureCompositeVO compositeProcedureVo;

	public ExamProcedureCompositeVO getCompositeProcedureVo() {
		return compositeProcedureVo;
	}

	public void setCompositeProcedureVo(ExamProcedureCompositeVO compositeProcedureVo) {
		this.compositeProcedureVo = compositeProcedureVo;
	}


}
