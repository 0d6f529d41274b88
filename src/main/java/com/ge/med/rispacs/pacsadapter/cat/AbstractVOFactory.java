/*
 * Turns CORBA catalogue objects for users, departments, procedure steps and people into the value
 * objects the dataeditor services expect. Subclasses implement OBtoVO and can hand the shared
 * cases to BasicOBtoVO, which picks a private converter by the object's runtime type. Each
 * converter copies fields from the incoming object and takes defaults from ServerSettings. Names
 * pass through a DefaultConverter built from the backendPACS global property and then through
 * StringTools.convertUnicode8859. Only the procedure-step converter uses the Connection, to look
 * up the modality type.
 */
package com.ge.med.rispacs.pacsadapter.cat;

import com.ge.med.catcorb.DeptInfoOB;
import com.ge.med.catcorb.ProcedureStepInfoOB;
import com.ge.med.catcorb.privilege.UserInfoOB;
import com.ge.med.dragon.ris.utils.StringTools;
import com.ge.med.dragon.rispacs.db.tableviewman.BodyPartTM;
import com.ge.med.dragon.rispacs.search.DBQueryer;
import com.ge.med.rispacs.pacsadapter.cpacs.AbstractCPXRIFCallable;
import com.ge.med.rispacs.pacsadapter.utils.ServerSettings;
import com.ge.med.rumba.dataeditor.examprocedure.valueobject.ExamProcedureCompositeVO;
import com.ge.med.rumba.dataeditor.physmaint.valueobject.CompositePhysicianVO;
import com.ge.med.rumba.dataeditor.usermaint.valueobject.CompositeUserVO;
import com.ge.med.rumba.valueobject.enterprise.DepartmentVO;
import com.ge.med.rumba.valueobject.procedures.ProcedureVO;
import com.ge.med.rumba.valueobject.security.UserVO;
import com.ge.med.util.ConfigUtil;
import com.ge.med.util.converter.DefaultConverter;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.omg.CORBA.portable.IDLEntity;

public abstract class AbstractVOFactory implements IVOFactory {
	private static final Logger logger =
	        Logger.getLogger(AbstractVOFactory.class);

	@Override
	public abstract Object OBtoVO(IDLEntity ob, Connection conn) throws SQLException;

	/**
	 * Checks the types in this order and returns the value object for the first match. Any other
	 * object, including null, yields a new bare Object rather than an exception, so callers must
	 * check the type of what comes back.
	 */
	protected Object BasicOBtoVO(IDLEntity ob, Connection conn) throws SQLException {
		if (ob instanceof com.ge.med.catcorb.privilege.UserInfoOB) {
			return UserInfoOB2VO((com.ge.med.catcorb.privilege.UserInfoOB) ob,conn);
		}
		else if (ob instanceof com.ge.med.catcorb.DeptInfoOB ) {
			return DeptInfoOB2VO((com.ge.med.catcorb.DeptInfoOB) ob,conn);
		}
		else if (ob instanceof com.ge.med.catcorb.ProcedureStepInfoOB ) {
			return ProcStepInfoOB2VO((com.ge.med.catcorb.ProcedureStepInfoOB) ob,conn);
		}
		else if (ob instanceof com.ge.med.dragon.rispacs.staff.PersonInfo ) {
			return PersonInfoOB2VO((com.ge.med.dragon.rispacs.staff.PersonInfo) ob,conn);
		}	
		return new Object();
	}

	/**
	 * The login name fills username, interface code, identifier and staff id. The display name is
	 * kept raw as IName and is converted with the converter's default format for both last name
	 * and PName. Expiration dates, priorities and user group come from ServerSettings defaults.
	 */
	private CompositeUserVO UserInfoOB2VO(UserInfoOB userInfoOB, Connection conn) {
		
		final CompositeUserVO compositeUserVo = new CompositeUserVO();
		final UserVO userVO = new UserVO();
		userVO.setUsername(userInfoOB.userLogName);
		userVO.setPassword(userInfoOB.userPasswd);
		userVO.setInterfaceCode(userInfoOB.userLogName);
		userVO.setIdentifier(userInfoOB.userLogName);
		DefaultConverter converter = new DefaultConverter(
				ConfigUtil.getGlobalPropertyValue("backendPACS"));
		userVO.setLastName(StringTools.convertUnicode8859(converter.risToPacs(userInfoOB.userName)));
		userVO.setActive(OBStat2VOStat(userInfoOB.status));	
		userVO.setAccountExpirationDt(ServerSettings.CAT_USER_EXPIRATION_DFTS);
		userVO.setExpirationDt(ServerSettings.CAT_USER_EXPIRATION_DFTS);
		
		compositeUserVo.setPhynFieldsDisabled(false);
		compositeUserVo.setUser(userVO);
		compositeUserVo.setStaffId(userInfoOB.userLogName);
		compositeUserVo.setIName(userInfoOB.userName);
		compositeUserVo.setPName(StringTools.convertUnicode8859(converter.risToPacs(userInfoOB.userName)));
		compositeUserVo.setFetchPriority(ServerSettings.CAT_USER_FETCH_PRIORITY_DFTS);
		compositeUserVo.setPrintPriority(ServerSettings.CAT_USER_PRINT_PRIORITY_DFTS);
		compositeUserVo.setUserGroup(ServerSettings.CAT_USER_USERGROUP);
		return compositeUserVo;

	}

	/**
	 * When deptId is present it must be a decimal number, since Long.valueOf throws
	 * NumberFormatException otherwise. An empty or null id is only logged, which leaves id and
	 * interface code unset. The description is converted after format "1" is set on the converter.
	 */
	private DepartmentVO DeptInfoOB2VO(DeptInfoOB deptOB, Connection conn) {
		DepartmentVO deptVO = new DepartmentVO();
		
		if (StringUtils.isNotEmpty(deptOB.deptId)){
			deptVO.setInterfaceCode(deptOB.deptId);
			deptVO.setId(Long.valueOf(deptOB.deptId));
		}else{
			logger.error("modalityDeptId is null");
		}
		DefaultConverter converter = new DefaultConverter(
				ConfigUtil.getGlobalPropertyValue("backendPACS"));
		converter.setFormat("1");
		deptVO.setDescription(StringTools.convertUnicode8859(converter.risToPacs(deptOB.deptName)));

		logger.debug("Department: " +
				deptVO.getId() + " interface code: " + deptVO.getInterfaceCode() + "desc: " + deptVO.getDescription());
		return deptVO;

	}

	/**
	 * Both the procedure code and its interface code come from procedureStepContrastAgent. The
	 * procedure description is XML-escaped, while the composite keeps the raw description text.
	 */
	private ExamProcedureCompositeVO ProcStepInfoOB2VO(ProcedureStepInfoOB procstepOB, Connection conn) throws SQLException {
		logger.info("Converting proc stet ob to vo...");
		final ExamProcedureCompositeVO compositeVo = new ExamProcedureCompositeVO();
		final ProcedureVO procedure = new ProcedureVO();
		procedure.setCode(procstepOB.procedureStepContrastAgent);
		procedure.setInterfaceCode(procstepOB.procedureStepContrastAgent);
		logger.debug("Procedure step interface code is " + procstepOB.procedureStepContrastAgent);
		procedure.setDescription(StringEscapeUtils.escapeXml(procstepOB.procedureStepDescription));
		logger.debug("Procedure step description is " + procedure.getDescription());
		procedure.setActive(this.OBStat2VOStat(procstepOB.status));
		logger.debug("Procedure step status is " + procedure.getActive());
		compositeVo.setProcedure(procedure);
		// Modality is read from the database by step id; a null or empty result falls back to the
		// default modality type in ServerSettings.
		String modtype = DBQueryer.getModTypeByProStepID(procstepOB.procedureStepId, conn);
		if (StringUtils.isNotEmpty(modtype)) {
		    compositeVo.setModality(modtype);
		} else {
		    compositeVo.setModality(ServerSettings.CAT_PS_MODALITY_TYPE_DFTS);
		}
		logger.debug("Procedure step modality is " + compositeVo.getModality());
		compositeVo.setPrefetchStatus(ServerSettings.CAT_PS_PREFETCH_STATUS);
		compositeVo.setAutoExamVerify(ServerSettings.CAT_PS_AUTOEXAMVERIFY);
		compositeVo.setActive(this.OBStat2VOStat(procstepOB.status));
		
		//store description to scheduled procedure step, instead of procedure
		compositeVo.setDescription(procstepOB.procedureStepDescription);	
	
		// Each body part id is mapped to its description through BodyPartTM. With a null or empty
		// id array the list stays empty, and body parts are then left unset on the composite.
		Collection<String> bodyList = new ArrayList<String>(); 
		if (procstepOB.bodyPartIDArray != null) {		
			for (int i=0; i<procstepOB.bodyPartIDArray.length; i++){				
				String bodyPartDesc = BodyPartTM.instance().getDescById(procstepOB.bodyPartIDArray[i]); 
				bodyList.add(bodyPartDesc);
				logger.debug("Procedure step bodypart is " + bodyPartDesc);
			}
		}
		
		if ( !bodyList.isEmpty() ){
			compositeVo.setBodyParts(bodyList);
		}		
		return compositeVo;
	}
	
	private CompositePhysicianVO PersonInfoOB2VO(com.ge.med.dragon.rispacs.staff.PersonInfo personInfo, Connection conn) {
		CompositePhysicianVO compositePhysicianVO = new CompositePhysicianVO();
		logger.debug("personInfo.personID" + personInfo.personID);
		// The id is the text "1000" followed by personID, parsed as a long: personID 42 gives
		// 100042, while the interface code is just "42".
		compositePhysicianVO.setId(Long.valueOf("1000" + personInfo.personID));
		compositePhysicianVO.setInterfaceCode(""+personInfo.personID);
		try
		{
			// A birth date that fails to parse is logged and left unset, and the remaining fields
			// are still converted.
			compositePhysicianVO.setDateOfBirth(com.ge.med.dragon.rispacs.utils.DateUtil.convert(personInfo.birthDay));
		}	
	    catch (ParseException e)
	    {
	    	logger.error(e.getMessage(), e);
	    }
		DefaultConverter converter = new DefaultConverter(
				ConfigUtil.getGlobalPropertyValue("backendPACS"));
		// The same Chinese name is converted twice: with the default format for the last name,
		// then with format "1" for PName. IName keeps the raw value.
		compositePhysicianVO.setLastName(StringTools.convertUnicode8859(converter.risToPacs(personInfo.chineseName)));
		converter.setFormat("1");
		compositePhysicianVO.setPName(StringTools.convertUnicode8859(converter.risToPacs(personInfo.chineseName)));
		compositePhysicianVO.setIName(personInfo.chineseName);
		compositePhysicianVO.setActive(this.OBStat2VOStat(personInfo.status));
		compositePhysicianVO.setHomePhone(personInfo.homePhone);
		compositePhysicianVO.setDefFolder(ServerSettings.CAT_PHYSICIAN_FOLDER_DFTS);
		compositePhysicianVO.setReferringSvc(ServerSettings.REFR_SRVC_ID);
		compositePhysicianVO.setPrintPriority(ServerSettings.CAT_USER_PRINT_PRIORITY_DFTS);
		compositePhysicianVO.setFetchPriority(ServerSettings.CAT_USER_FETCH_PRIORITY_DFTS);
		compositePhysicianVO.setAssigningAuthority(Long.valueOf("" + AbstractCPXRIFCallable.getDefaultWorkstationAuthority()));
		
		return compositePhysicianVO;
	}

	/**
	 * The match is case-sensitive, so only "active" or "online" give true and "Active" gives
	 * false; obstatus must not be null because equals is called on it.
	 */
	protected static boolean OBStat2VOStat(String obstatus) {
		if (obstatus.equals("active")
				|| obstatus.equals("online") ) {
			return true;
		} else 
			return false;
	}

	
}
