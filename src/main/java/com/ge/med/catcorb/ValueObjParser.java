/*
 * Picks a processor by the object's runtime class and runs that processor's parse method on it.
 * The method's string result is handed back to the caller. Each processor is built with this
 * parser's type string and then kept in a list. Callers therefore call parse one or more times,
 * then read the processors back through getObject.
 */
package com.ge.med.catcorb;

import com.ge.med.catcorb.deptinfo.DeptInfoProcess;
import com.ge.med.catcorb.diagnosisgroup.DiagnosisGroupProcess;
import com.ge.med.catcorb.druginfo.DrugInfoProcess;
import com.ge.med.catcorb.iteminfo.ItemInfoProcess;
import com.ge.med.catcorb.modality.ModalityProcess;
import com.ge.med.catcorb.privilege.UserGroupInfoOB;
import com.ge.med.catcorb.privilege.UserInfoOB;
import com.ge.med.catcorb.privilege.group.GroupMgmtProcess;
import com.ge.med.catcorb.privilege.user.UserMgmtProcess;
import com.ge.med.catcorb.procedure.ProcedureProcess;
import com.ge.med.catcorb.procedurestep.ProcedureStepProcess;
import com.ge.med.catcorb.scpinfo.ScpInfoProcess;
import com.ge.med.catcorb.scuinfo.ScuProcess;

import java.util.ArrayList;
import java.util.List;

/**
 * note : use the ValueObjParser class : 
 * 		ValueObjParser vop = new ValueObjParser(); 
 * 		DrugInfoOB obj = new DrugInfoOB();
 * 		String ret = vop.parse(obj);
 * 		if(ret!=null) {
 * 			out.print("The Drug Info is invalid:"+ret);
 * 			return ;
 * 		}
 * 
 *
 */

public class ValueObjParser {
	/**
	 * Type string given to every processor when the no-argument constructor is used.
	 */
	private static final String SELECT = "sel";
	private String type;
	/**
	 * Raw list that collects one processor for each parse call whose object matched a branch.
	 * Nothing in this class removes entries, so it keeps growing across calls.
	 */
	private List objVec = new ArrayList();
	public ValueObjParser(){
		type = SELECT ;
	}
	
	public ValueObjParser(String type){
		this.type = type;
	}
	/**
	 * The instanceof tests run in a fixed order, and the first match decides the processor. An
	 * object of no listed class, or null, matches no branch, adds nothing to the list and gets
	 * null back.
	 */
	public String parse(Object obj){
		String retStr=null;
		if(obj instanceof DrugInfoOB){
			// Each branch builds a fresh processor with the current type and parses the cast
			// object. It adds the processor to the list even when the returned string is not null.
			DrugInfoProcess dip = new DrugInfoProcess(type);
			retStr=dip.parseDrugInfo((DrugInfoOB)obj);
			objVec.add(dip);
		}
		else if(obj instanceof ItemInfoOB){
			ItemInfoProcess iip = new ItemInfoProcess(type);
			retStr=iip.parseItemInfo((ItemInfoOB)obj);
			objVec.add(iip);
		}else if(obj instanceof ProcedureInfoOB){
			ProcedureProcess prop = new ProcedureProcess(type);
			retStr=prop.parseProcedureInfo((ProcedureInfoOB)obj);
			objVec.add(prop);
		}else if(obj instanceof ProcedureStepInfoOB){
			ProcedureStepProcess proStep = new ProcedureStepProcess(type);
			retStr=proStep.parseProcedureStepInfo((ProcedureStepInfoOB)obj);
			objVec.add(proStep);
		}else if(obj instanceof ScpInfoOB){
			ScpInfoProcess scp = new ScpInfoProcess(type);
			retStr=scp.parseScpInfo((ScpInfoOB)obj);
			objVec.add(scp);
		}else if(obj instanceof ScuInfoOB){
			ScuProcess scu = new ScuProcess(type);
			retStr=scu.parseScuInfo((ScuInfoOB)obj);
			objVec.add(scu);
		}else if(obj instanceof ModalityInfoOB){
			ModalityProcess modality = new ModalityProcess(type);
			retStr=modality.parseModalityInfo((ModalityInfoOB)obj);
			objVec.add(modality);
		}else if(obj instanceof UserInfoOB){
			UserMgmtProcess userInfo = new UserMgmtProcess(type);
			retStr=userInfo.parseUserInfo((UserInfoOB)obj);
			objVec.add(userInfo);
		}else if(obj instanceof UserGroupInfoOB){
			GroupMgmtProcess groupInfo = new GroupMgmtProcess(type);
			retStr=groupInfo.parseGroupInfo((UserGroupInfoOB)obj);
			objVec.add(groupInfo);
		}else if(obj instanceof DeptInfoOB){
			DeptInfoProcess deptInfo = new DeptInfoProcess(type);
			retStr = deptInfo.parseModalityDeptInfo((DeptInfoOB)obj);
			objVec.add(deptInfo);
		}else if(obj instanceof DiagGroupInfoOB){
            DiagnosisGroupProcess diagPro = new DiagnosisGroupProcess(type);
            retStr = diagPro.parseDiagnosisGroupInfo((DiagGroupInfoOB)obj);
            objVec.add(diagPro);
        }
		// Null here means either that the chosen processor returned null or that no branch
		// matched.
		return retStr;
	}
	/**
	 * Returns the field itself, not a copy, so changes made by the caller show up in later parse
	 * calls.
	 */
	public List getObject(){
		return objVec;
	}
}
