/*
 * Builds tree node IDs by joining names with no separator; for example, modality type "CT" and
 * procedure "Head" give "CTHead". The private constructor prevents instances.
 */
package com.ge.med.dragon.rispacs.knowbase;

public abstract class NodeIDFactory {
	
	private NodeIDFactory(){
		
	}

	public static String getProcedureNodeID(String modalityTypeNodeName,
			String procedureNodeName) {
		return modalityTypeNodeName + procedureNodeName;
	}

	public static String getProcedureStepNodeID(String modalityTypeNodeName,
			String procedureNodeName, String procedureStepNodeName) {
		return modalityTypeNodeName + procedureNodeName + procedureStepNodeName;
	}

}
