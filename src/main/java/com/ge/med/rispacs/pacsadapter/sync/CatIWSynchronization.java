/*
 * Syncs organizations and users from RIS to a PACS through configuration objects from
 * RXServerFactory; procedure-step and staff sync are left empty. Organization sync reads every
 * OrgInfo row. Any organization with a blank code gets a generated code, saved back to RIS before
 * the organization is sent on. User sync fetches the users and decrypts each password. It
 * validates login name and password, then passes each user that passes to the user configuration.
 */
package com.ge.med.rispacs.pacsadapter.sync;

import com.ge.med.catcorb.CodeGenerator;
import com.ge.med.catcorb.privilege.UserInfoOB;
import com.ge.med.catcorb.privilege.user.UserAgent;
import com.ge.med.dragon.rispacs.staff.OrgInfo;
import com.ge.med.dragon.rispacs.staff.OrgInfoMgmtTM;
import com.ge.med.rispacs.pacsadapter.RXServerFactory;
import com.ge.med.rispacs.pacsadapter.cat.IConfigOrganization;
import com.ge.med.rispacs.pacsadapter.cat.IConfigUser;
import com.ge.med.rispacs.pacsadapter.utils.UserProfileValidator;
import com.ge.med.util.DESEncryptTool;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class CatIWSynchronization implements ICatSynchronization {

	private static final Logger LOGGER = Logger.getLogger(CatIWSynchronization.class);
	
	@Override
	public void onSyncProcedureStep() {
	}

	@Override
	public void onSyncStaff() {
	}

	@Override
    public void onSyncOrganization() {
	    
        try {
            
            // One outer catch covers the query, the factory, code generation and every update, so
            // one failure stops the remaining organizations.
            List<OrgInfo> orgList = OrgInfoMgmtTM.queryOrgInfos("select * from OrgInfo");

            IConfigOrganization configOrganization = RXServerFactory.instance().createConfigOrganization();
            for (OrgInfo orgInfo : orgList) {

                // The generated code is saved to RIS before the update, so later runs find it and
                // reuse it instead of generating a new one.
                if (StringUtils.isBlank(orgInfo.orgCode)) {

                    orgInfo.orgCode = CodeGenerator.generateOrgCode();
                    OrgInfoMgmtTM.updateOrgInfo(orgInfo);

                }

                configOrganization.toUpdateOrganization(orgInfo, null);
                LOGGER.info("Organization " + orgInfo.orgName + "(" + orgInfo.orgCode + ") synchronized successfully.");
                
            }
            
	    } catch (Exception e) {
            
	        LOGGER.error(e.getMessage(), e);
            
        } 
	    
    }

	@Override
    public void onSyncUser() {
	    
        try {
            
            // Builds the same filter as the CPX user sync: name, login name and status as empty
            // strings, and one empty group ID.
            UserInfoOB userOB = new UserInfoOB();
            userOB.userName = "";
            userOB.userLogName = "";
            userOB.status = "";
            userOB.w1_1groupID = new String[] { "" };

            UserAgent userAgent = new UserAgent();
            UserInfoOB[] userOBs = userAgent.getUserArray(userOB);

            DESEncryptTool desEncryptTool = new DESEncryptTool();

            // The config user and the validator are created once and reused for every user.
            IConfigUser configUser = RXServerFactory.instance().createConfigUser();
            UserProfileValidator validator = new UserProfileValidator();
            
            for (UserInfoOB userInfo : userOBs) {

                try {

                    // The decrypted password replaces the field on the object later passed to
                    // toUpdateUser.
                    userInfo.userPasswd = desEncryptTool.decrypt(userInfo.userPasswd);

                    String userName = userInfo.userLogName.trim();
                    String userPass = userInfo.userPasswd.trim();
                    
                    validator.validateUsername(userName);
                    validator.validatePassword(userName, userPass);
                    
                    configUser.toUpdateUser(userInfo, null);

                    LOGGER.info("User[id=" + userInfo.userID + ",name=" + userInfo.userName
                                + "] synchronizeed successfully.");

                } catch (Exception e) {

                    // Every per-user failure is logged as an error with only its message, and the
                    // loop continues. This includes rule violations and decryption errors.
                    LOGGER.error("User [id=" + userInfo.userID + ", name=" + userInfo.userName
                                + "] failed synchronization. \n Error message is : " + e.getMessage());

                }

            }
            
        } catch (Exception e) {
            
            LOGGER.error(e.getMessage(), e);
            
        }
	    
    }

}
