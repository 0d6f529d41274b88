/*
 * Serializes procedure changes into XML strings, one per context, and stores each string on its
 * context. buildMessage passes each context's action type and ProcedureInfoOB to
 * buildProcedureChangeMessageXML. That method writes the action type plus a ProcedureMess whose
 * named values depend on the action, using setNewValue for each name/value pair. The list is
 * mutated in place and returned.
 */
package com.ge.med.dragon.rispacs.message.builder;

import com.ge.med.catcorb.ProcedureInfoOB;
import com.ge.med.dragon.rispacs.jms.ProcedureMessDocument;
import com.ge.med.dragon.rispacs.jms.RISProcedureJMSMessageDocument;
import com.ge.med.dragon.rispacs.jms.ValueDocument;
import com.ge.med.dragon.rispacs.jms.XMLOptionsHelper;
import com.ge.med.dragon.rispacs.message.context.RISProcedureJMSContext;

import java.util.List;

public class RISProcedureJMSBuilder implements IMessageBuilder<RISProcedureJMSContext> {
	@Override
	public List<RISProcedureJMSContext> buildMessage(List<RISProcedureJMSContext> messageEntityList) {
		for (RISProcedureJMSContext risProcedureMessageEntity : messageEntityList) {
			String buildProcedureChangeMessageXML = buildProcedureChangeMessageXML(
					risProcedureMessageEntity.getActType(), risProcedureMessageEntity.getProcedureInfoOB());
			risProcedureMessageEntity.setMessage(buildProcedureChangeMessageXML);
		}
		return messageEntityList;
	}

	/**
	 * actionType must be non-null, since equals is called on it. An action other than the three
	 * handled here still yields a message, carrying the action type and an empty ProcedureMess.
	 */
	private String buildProcedureChangeMessageXML(String actionType, ProcedureInfoOB proObj) {
		RISProcedureJMSMessageDocument messageDoc = RISProcedureJMSMessageDocument.Factory.newInstance();
		RISProcedureJMSMessageDocument.RISProcedureJMSMessage message = messageDoc.addNewRISProcedureJMSMessage();
		message.setActionType(actionType);
		ProcedureMessDocument.ProcedureMess procedureMess = message.addNewProcedureMess();
		if (actionType.equals("modifyProcedure")) {
			setNewValue(procedureMess.addNewValue(), "pi:WAIT,0171", proObj.w_modalityId);
			setNewValue(procedureMess.addNewValue(), "pi:0040,1001", proObj.procedureId);
			setNewValue(procedureMess.addNewValue(), "pi:WAIT,0169", proObj.procedureName);
			setNewValue(procedureMess.addNewValue(), "pi:0032,1060", proObj.description);
			setNewValue(procedureMess.addNewValue(), "pi:WAIT,0549", proObj.procedureCode);
			setNewValue(procedureMess.addNewValue(), "pi:WAIT,0168", proObj.priorityId);
			setNewValue(procedureMess.addNewValue(), "pi:WAIT,0172", proObj.pinyin);
			setNewValue(procedureMess.addNewValue(), "pi:WAIT,0173", proObj.index);
			setNewValue(procedureMess.addNewValue(), "pi:WAIT,0657", proObj.status);

		} else if (actionType.equals("removeProcedure")) {
			setNewValue(procedureMess.addNewValue(), "pi:WAIT,0171", proObj.w_modalityId);
			setNewValue(procedureMess.addNewValue(), "pi:0040,1001", proObj.procedureId);

		} else if (actionType.equals("addProcedure")) {
			setNewValue(procedureMess.addNewValue(), "pi:WAIT,0171", proObj.w_modalityId);
			// Unlike modifyProcedure, the procedure ID value here is written as an empty string
			// rather than proObj.procedureId. The other eight values match the modify branch in
			// names and order.
			setNewValue(procedureMess.addNewValue(), "pi:0040,1001", "");
			setNewValue(procedureMess.addNewValue(), "pi:WAIT,0169", proObj.procedureName);
			setNewValue(procedureMess.addNewValue(), "pi:0032,1060", proObj.description);
			setNewValue(procedureMess.addNewValue(), "pi:WAIT,0549", proObj.procedureCode);
			setNewValue(procedureMess.addNewValue(), "pi:WAIT,0168", proObj.priorityId);
			setNewValue(procedureMess.addNewValue(), "pi:WAIT,0172", proObj.pinyin);
			setNewValue(procedureMess.addNewValue(), "pi:WAIT,0173", proObj.index);
			setNewValue(procedureMess.addNewValue(), "pi:WAIT,0657", proObj.status);
		}
		return XMLOptionsHelper.getNoPrefixXMLText(messageDoc);
	}

	/**
	 * Every branch uses this helper, and it writes the value as given, so a null field from proObj
	 * is passed straight to setValue.
	 */
	private void setNewValue(ValueDocument.Value xmlValue, String name, String value) {
		xmlValue.setName(name);
		xmlValue.setValue(value);
	}
}
