/*
 * Holds shared string keys for knowbase info type names and the tree-level key; the private
 * constructor prevents instances.
 */
package com.ge.med.dragon.rispacs.knowbase;

public final class KnowbaseConstant {
	public static final String PROCEDURE_STEP = "ProcedureStepInfo";
	public static final String PROCEDURE = "ProcedureInfo";
	public static final String MODALITY_TYPE = "ModalityTypeInfo";
	public static final String TEMPLATE_NODE = "KnowbaseTemplateInfo";

	public static final String TREE_LEVEL_KEY = "knowbaseTreeLevel";

	private KnowbaseConstant() {

	}
}
