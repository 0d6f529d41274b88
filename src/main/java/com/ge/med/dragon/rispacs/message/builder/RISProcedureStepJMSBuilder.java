/*
 * Serializes procedure-step changes into XML strings, one per context, and stores each string on
 * that context. buildMessage passes each context's action type and ProcedureStepInfoOB to
 * buildProcedureStepChangeMessageXML. That method writes the action type and a ProcedureStepMess
 * filled through setNewValue according to the action. The list is mutated in place and returned.
 */
package com.ge.med.dragon.rispacs.message.builder;

import com.ge.med.catcorb.ProcedureStepInfoOB;
import com.ge.med.dragon.rispacs.jms.ProcedureStepMessDocument;
import com.ge.med.dragon.rispacs.jms.RISProcedureStepJMSMessageDocument;
import com.ge.med.dragon.rispacs.jms.ValueDocument;
import com.ge.med.dragon.rispacs.jms.XMLOptionsHelper;
import com.ge.med.dragon.rispacs.message.context.RISProcedureStepJMSContext;

import java.util.List;

public class RISProcedureStepJMSBuilder implements IMessageBuilder<RISProcedureStepJMSContext> {
	@Override
	public List<RISProcedureStepJMSContext> buildMessage(List<RISProcedureStepJMSContext> messageEntityList) {
		for (RISProcedureStepJMSContext risProcedureMessageEntity : messageEntityList) {
			String buildProcedureChangeMessageXML = buildProcedureStepChangeMessageXML(
					risProcedureMessageEntity.getActType(), risProcedureMessageEntity.getProcedureStepInfoOB());
			risProcedureMessageEntity.setMessage(buildProcedureChangeMessageXML);
		}
		return messageEntityList;
	}

	/**
	 * actionType must be non-null, since equals is called on it. Any action other than the three
	 * handled here produces a message with the action type and an empty ProcedureStepMess.
	 */
	private String buildProcedureStepChangeMessageXML(String actionType, ProcedureStepInfoOB proStepObj) {
		RISProcedureStepJMSMessageDocument messageDoc = RISProcedureStepJMSMessageDocument.Factory.newInstance();
		RISProcedureStepJMSMessageDocument.RISProcedureStepJMSMessage message = messageDoc.addNewRISProcedureStepJMSMessage();
		ProcedureStepMessDocument.ProcedureStepMess procedureStepMess = message.addNewProcedureStepMess();
		message.setActionType(actionType);
		// The modify and add branches write the same seven values in the same order, including
		// procedureStepId. Editing one branch without the other makes the two messages diverge.
		if (actionType.equals("modifyProcedureStep")) {
			setNewValue(procedureStepMess.addNewValue(), "psi:0040,0009", proStepObj.procedureStepId);
			setNewValue(procedureStepMess.addNewValue(), "psi:WAIT,0181", proStepObj.procedureStepName);
			setNewValue(procedureStepMess.addNewValue(), "psi:WAIT,0336", proStepObj.index);
			setNewValue(procedureStepMess.addNewValue(), "psi:WAIT,0550", proStepObj.procedureStepCode);
			setNewValue(procedureStepMess.addNewValue(), "psi:WAIT,0256", proStepObj.isEnhanced);
			setNewValue(procedureStepMess.addNewValue(), "psi:WAIT,0658", proStepObj.allowDirectArrived);
			setNewValue(procedureStepMess.addNewValue(), "psi:WAIT,0175", proStepObj.w_21procedureId);

		} else if (actionType.equals("addProcedureStep")) {
			setNewValue(procedureStepMess.addNewValue(), "psi:0040,0009", proStepObj.procedureStepId);
			setNewValue(procedureStepMess.addNewValue(), "psi:WAIT,0181", proStepObj.procedureStepName);
			setNewValue(procedureStepMess.addNewValue(), "psi:WAIT,0336", proStepObj.index);
			setNewValue(procedureStepMess.addNewValue(), "psi:WAIT,0550", proStepObj.procedureStepCode);
			setNewValue(procedureStepMess.addNewValue(), "psi:WAIT,0256", proStepObj.isEnhanced);
			setNewValue(procedureStepMess.addNewValue(), "psi:WAIT,0658", proStepObj.allowDirectArrived);
			setNewValue(procedureStepMess.addNewValue(), "psi:WAIT,0175", proStepObj.w_21procedureId);

		} else if (actionType.equals("removeProcedureStep")) {
			setNewValue(procedureStepMess.addNewValue(), "psi:0040,0009", proStepObj.procedureStepId);
			setNewValue(procedureStepMess.addNewValue(), "psi:WAIT,0175", proStepObj.w_21procedureId);
		}
		return XMLOptionsHelper.getNoPrefixXMLText(messageDoc);
	}

	/**
	 * The value is written as given, so a null field on proStepObj reaches setValue unchanged.
	 */
	private void setNewValue(ValueDocument.Value xmlValue, String name, String value) {
		xmlValue.setName(name);
		xmlValue.setValue(value);
	}
}
