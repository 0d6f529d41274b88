/*
 * Serves one request action that builds a per-user dictionary tree as XML under the response body.
 * getDictionaryInfos fetches six lists from the shared remote services, each filtered by the login
 * user's application, module and feature. It first writes a flat "Common" block of option lists.
 * It then nests hospitals, departments, modalities, procedures and steps by matching ids. It ends
 * by pruning every branch that has no children, so a hospital survives only if some path under it
 * reaches an active procedure step.
 */
package com.ge.med.dragon.rispacs.mobile.servlet;

import com.ge.med.GuiItemMod;
import com.ge.med.GuiMod;
import com.ge.med.catcorb.DeptInfoOB;
import com.ge.med.catcorb.ModalityInfoOB;
import com.ge.med.catcorb.ProcedureInfoOB;
import com.ge.med.catcorb.ProcedureStepInfoOB;
import com.ge.med.catcorb.deptinfo.DeptInfoMgmtOperations;
import com.ge.med.catcorb.modality.ModalityMgmtOperations;
import com.ge.med.catcorb.modality.ModalityTypeMgmtOperations;
import com.ge.med.catcorb.procedure.ProcedureMgmtOperations;
import com.ge.med.catcorb.procedurestep.ProcedureStepMgmtOperations;
import com.ge.med.dragon.rispacs.grouphospital.GroupHospitalInfo;
import com.ge.med.dragon.rispacs.grouphospital.GroupHospitalMgmtOperations;
import com.ge.med.dragon.rispacs.mobile.response.BaseResponseObject;
import com.ge.med.dragon.rispacs.service.ServiceFactory;
import com.ge.med.dragon.rispacs.staff.OrgInfoMgmtOperations;
import com.ge.med.rispacs.registerserver.ClientInitiateInfoOperations;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.dom4j.Element;

public class DictionaryServlet extends BaseServlet
{
	private static final long					serialVersionUID				= 8005933717058158388L;

	private static final Logger					logger							= Logger.getLogger(DictionaryServlet.class);

	/**
	 * Each service handle is looked up by name through ServiceFactory once, when the class loads,
	 * and is then shared by every instance and request.
	 */
	private static GroupHospitalMgmtOperations	groupHospitalMgmtOperations		= (GroupHospitalMgmtOperations) ServiceFactory.getService("GroupHospitalMgmt");

	private static DeptInfoMgmtOperations		deptInfoMgmtOperations			= (DeptInfoMgmtOperations) ServiceFactory.getService("DeptInfoMgmt");

	private static ModalityMgmtOperations		modalityMgmtOperations			= (ModalityMgmtOperations) ServiceFactory.getService("ModalityMgmt");

	private static ModalityTypeMgmtOperations	modalityTypeMgmtOperations		= (ModalityTypeMgmtOperations) ServiceFactory.getService("ModalityTypeMgmt");

	private static ProcedureMgmtOperations		procedureMgmtOperations			= (ProcedureMgmtOperations) ServiceFactory.getService("ProcedureMgmt");

	private static ProcedureStepMgmtOperations	procedureStepMgmtOperations		= (ProcedureStepMgmtOperations) ServiceFactory.getService("ProcedureStepMgmt");

	private static ClientInitiateInfoOperations	clientInitiateInfoOperations	= (ClientInitiateInfoOperations) ServiceFactory.getService("ClientInitiateInfo");

	private static OrgInfoMgmtOperations		orgInfoMgmt						= (OrgInfoMgmtOperations) ServiceFactory.getService("OrgInfoMgmt");

	/**
	 * Dispatches on the "action" parameter; a missing or unrecognised action returns null rather
	 * than an error response.
	 */
	public BaseResponseObject execute() throws Exception, IOException
	{
		String action = request.getParameter("action");
		if (action != null)
		{
			if (action.equals("getDictionaryInfos"))
			{
				return getDictionaryInfos();
			}
		}

		return null;
	}

	/**
	 * Builds the tree by nested scans over the fetched arrays, so the work grows with the product
	 * of their sizes rather than their sum.
	 */
	private BaseResponseObject getDictionaryInfos() throws Exception
	{
		BaseResponseObject ret = new BaseResponseObject();
		// All six lookups pass the same user, application, module and feature, so each array
		// already holds only entries that user may see.
		GroupHospitalInfo[] allGroupHospitals = groupHospitalMgmtOperations.getGroupHospitalsWithPermission(getLoginUserName(), getDefaultApplcationName(), getDefaultModuleName(), getDefaultFeatureName());
		DeptInfoOB[] disDeptInfo = deptInfoMgmtOperations.getModalityDepartmentsWithPermission(getLoginUserName(), getDefaultApplcationName(), getDefaultModuleName(), getDefaultFeatureName());
		ModalityInfoOB[] allModalityInfos = modalityMgmtOperations.getModalityWithPermission(getLoginUserName(), getDefaultApplcationName(), getDefaultModuleName(), getDefaultFeatureName());
		ProcedureInfoOB[] procedures = procedureMgmtOperations.getProcedureWithPermission(getLoginUserName(), getDefaultApplcationName(), getDefaultModuleName(), getDefaultFeatureName());
		ProcedureStepInfoOB[] procedureSteps = procedureStepMgmtOperations.getProcedureStepWithPermission(getLoginUserName(), getDefaultApplcationName(), getDefaultModuleName(), getDefaultFeatureName());
		GuiMod[] dictionary = clientInitiateInfoOperations.getDictionaryWithPermission(getLoginUserName(), getDefaultApplcationName(), getDefaultModuleName(), getDefaultFeatureName());
		// The Common block is always added, even when the dictionary array is empty; each GuiMod
		// becomes one Item and each of its entries one Option.
		Element common = ret.getBody().addElement("Common");
		for (GuiMod guiMod : dictionary)
		{
			Element item = common.addElement("Item");
			item.addAttribute("tag", guiMod.tagProperty);
			for (GuiItemMod guiItem : guiMod.items)
			{
				Element option = item.addElement("Option");
				option.addAttribute("id", guiItem.id);
				option.addAttribute("name", guiItem.item);
				option.addAttribute("pyAbbr", guiItem.pyAbbr);
			}
		}

		// Inactive hospitals are skipped entirely and never get an element.
		for (GroupHospitalInfo groupHospitalInfo : allGroupHospitals)
		{
			if (groupHospitalInfo.isActive)
			{
				Element hospital = ret.getBody().addElement("Hospital");
				hospital.addAttribute("name", groupHospitalInfo.name);
				// The numeric hospital id is turned into a string so it can be compared with the
				// department's string hospitalId below, ignoring case.
				hospital.addAttribute("id", "" + groupHospitalInfo.id);
				for (DeptInfoOB deptInfoOB : disDeptInfo)
				{
					if (deptInfoOB.hospitalId.equalsIgnoreCase("" + groupHospitalInfo.id))
					{
						Element md = hospital.addElement("ModalityDempartment");
						md.addAttribute("name", deptInfoOB.deptName);
						md.addAttribute("id", deptInfoOB.deptId);
						for (ModalityInfoOB modalityInfoOB : allModalityInfos)
						{
							// A modality is kept only when its isActive flag is exactly "1" (any
							// case) and its department id matches the current department.
							if (modalityInfoOB.isActive.equalsIgnoreCase("1") && modalityInfoOB.w_21depid.equalsIgnoreCase(deptInfoOB.deptId))
							{
								Element modality = md.addElement("Modality");
								modality.addAttribute("name", modalityInfoOB.modalityName);
								modality.addAttribute("id", modalityInfoOB.modalityId);

								for (ProcedureInfoOB procedureInfoOB : procedures)
								{
									// Procedures must have status "active" and belong to the
									// current modality; the status test runs first, so a procedure
									// with the wrong status is skipped without checking its
									// modality id.
									if (procedureInfoOB.status.equalsIgnoreCase("active") && procedureInfoOB.w_modalityId.equalsIgnoreCase(modalityInfoOB.modalityId))
									{
										Element procedure = modality.addElement("Procedure");
										procedure.addAttribute("name", procedureInfoOB.procedureName);
										procedure.addAttribute("id", procedureInfoOB.procedureId);
										for (ProcedureStepInfoOB procedureStepInfoOB : procedureSteps)
										{
											// Steps link to their procedure through
											// w_21procedureId and must also have status "active".
											if (procedureStepInfoOB.status.equalsIgnoreCase("active") && procedureInfoOB.procedureId.equalsIgnoreCase(procedureStepInfoOB.w_21procedureId))
											{
												Element procedureStep = procedure.addElement("ProcedureStep");
												procedureStep.addAttribute("name", procedureStepInfoOB.procedureStepName);
												procedureStep.addAttribute("id", procedureStepInfoOB.procedureStepId);
											}
										}
										// Pruning runs bottom-up as each level closes. For
										// example, a procedure whose steps are all inactive is
										// removed here, its modality is then removed at the next
										// check if that left it empty, and so on up to the
										// hospital.
										if (procedure.elements().size() == 0)
										{
											modality.remove(procedure);
										}
									}
								}

								if (modality.elements().size() == 0)
								{
									md.remove(modality);
								}
							}
						}

						// A department element is kept only if at least one modality under it
						// survived pruning.
						if (md.elements().size() == 0)
						{
							hospital.remove(md);
						}
					}
				}

				// A hospital is removed from the body when none of its departments survived, so
				// the response never lists an empty active hospital.
				if (hospital.elements().size() == 0)
				{
					ret.getBody().remove(hospital);
				}
			}
		}

		return ret;
	}
}
