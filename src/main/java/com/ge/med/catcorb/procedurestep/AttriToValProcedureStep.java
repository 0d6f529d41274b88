/*
 * Translates a value-object field name into the result-set column name that holds that field's
 * value, and returns null for any name it has no entry for. ProcedureStepAgent passes an instance,
 * together with a result set and a template ProcedureStepInfoOB, to TypeConvert.resultToOBArr
 * whenever it turns procedure-step rows into objects. The class keeps no state, so each call
 * depends only on its argument.
 */
package com.ge.med.catcorb.procedurestep;

import com.ge.med.catcorb.AttributesToValuesInterface;

/**
 * Has no fields, so callers can create a fresh instance per query, as ProcedureStepAgent does,
 * without sharing anything between queries.
 */
public class AttriToValProcedureStep implements AttributesToValuesInterface
{
    /**
     * Walks a fixed chain of exact, case-sensitive comparisons and returns the first column name
     * that matches. A null or unknown field name matches no branch and yields null. The mapping is
     * not one-to-one: both w_31tmodalityTypeId and w_83modalityTypeId give ModalityTypeID. The
     * returned names mix styles, such as ProcedureStepID next to procedure_code, so a new entry
     * must use the exact column name the query returns.
     */
    public String getFieldInfo(String fieldName)
    {

        // The literal goes on the left of equals so that a null fieldName gives false instead of
        // throwing NullPointerException. A new mapping can go anywhere in the chain because no two
        // branches test the same name.
        if ("procedureStepId".equals(fieldName))
            return("ProcedureStepID");
        else if("w_21procedureId".equals(fieldName))
            return("ProcedureID");
        else if("w_22procedureName".equals(fieldName))
            return("ProcedureName");
        else if("w_23procedureCode".equals(fieldName))
            return("procedure_code");
        else if ("procedureStepDescription".equals(fieldName))
            return("ProcedureStepDescriptions");
        else if("procedureStepPreMedication".equals(fieldName))
            return("ProcedureStepPreMedication");
        else if("procedureStepContrastAgent".equals(fieldName))
            return("ProcedureStepContrastAgent");
        else if("procedureStepLocation".equals(fieldName))
            return("ProcedureStepLocation");
        else if("procedureStepComment".equals(fieldName))
            return("ProcedureStepComment");
        else if("procedureStepName".equals(fieldName))
            return("ProcedureStepName");
        else if("w_31tmodalityTypeId".equals(fieldName))
            return("ModalityTypeID");
        else if("w_32modalityType".equals(fieldName))
            return("ModalityTypeName");
        else if("hisPriceId".equals(fieldName))
            return("HISPriceID");
        else if ("allowDirectArrived".equals(fieldName))
            return("allow_direct_arrived");
        else if ("hisPriceAmount".equals(fieldName))
            return("HISPriceAmount");
        else if("status".equals(fieldName))
            return("Status");
        else if("w_31diagGroupId".equals(fieldName))
            return("DiagGroupID");
        else if("w_32diagGroupName".equals(fieldName))
            return("DiagGroupName");
        else if("bodyPart".equals(fieldName))
            return("BodyPart");
        else if("isEnhanced".equals(fieldName))
            return("IsEnhanced");
        else if("workload".equals(fieldName))
            return("Workload");
        else if("injectCount".equals(fieldName))
            return("InjectCount");
        else if("exposeCount".equals(fieldName))
            return("ExposeCount");
        else if("filmCount".equals(fieldName))
            return("FilmCount");
        else if("spareCount1".equals(fieldName))
            return("SpareCount1");
        else if("spareCount2".equals(fieldName))
            return("SpareCount2");
        else if("w_41subBodyPartID".equals(fieldName))
            return("SubBodyPartID");
        else if("w_42subBodyPartName".equals(fieldName))
            return("SubBodyPartName");
       else if("w_51subProcStepID".equals(fieldName))
            return("SubProcStepID");
        else if("w_52subProcStepName".equals(fieldName))
            return("SubProcStepName");
        else if("procedureStepShortCutKey".equals(fieldName))
            return("shortcutkey");
        else if("w_71reportTemplateId".equals(fieldName))
            return("reporttemplate_id");
        else if("w_72reportTemplateName".equals(fieldName))
            return("reporttemplate_name");
        else if("w_81modalityName".equals(fieldName))
           return("ModalityName");
        else if("w_82modalityId".equals(fieldName))
           return("ModalityID");
        else if("w_83modalityTypeId".equals(fieldName))
           return("ModalityTypeID");
        else if("procedureStepCode".equals(fieldName))
           return("procedurestep_code");
        else if("index".equals(fieldName))
           return("TreeIndex");
        else if("isNeedPostprocess".equals(fieldName))
           return("is_need_postproces");
        else
            return(null);
    }
}
