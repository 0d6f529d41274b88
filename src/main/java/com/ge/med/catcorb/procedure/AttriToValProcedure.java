/*
 * Maps the attribute names of a procedure value object to the database column names they are read
 * from, and returns null for any name it does not know.
 */
package com.ge.med.catcorb.procedure;

import com.ge.med.catcorb.AttributesToValuesInterface;

public class AttriToValProcedure implements AttributesToValuesInterface{
	
	@Override
	public String getFieldInfo(String attribute)
	{
		// Comparing from the literal lets a null attribute fall through every branch to null
		// without throwing. Matching is case-sensitive, so "ProcedureId" also returns null.
		if ("procedureId".equals(attribute))
		{
			return "ProcedureID";
		}
		else if ("procedureCode".equals(attribute))
		{
			return "procedure_code";
		}
		else if ("procedureName".equals(attribute))
		{
			return "ProcedureName";
		}
		else if ("description".equals(attribute))
		{
			return "ProcedureDescription";
		}
		else if ("priorityId".equals(attribute))
		{
			return "DefaultPriorityID";
		}
		else if ("priority".equals(attribute))
		{
			return "DefaultPriorityName";
		}
		else if ("pinyin".equals(attribute))
		{
			return "PinYin";
		}
		else if ("w_modality".equals(attribute))
		{
			return "ModalityName";
		}
		else if ("w_modalityTypeId".equals(attribute))
		{
			return "ModalityTypeId";
		}
		else if ("w_modalityId".equals(attribute))
		{
			return "ModalityID";
		}
		else if ("index".equals(attribute))
		{
			return "TreeIndex";
		}
		else if ("status".equals(attribute))
		{
			return "Status";
		}
		else 
			return null;
	}
}
