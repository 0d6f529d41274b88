/*
 * Synchronizes user accounts to IW over HTTP. Update builds an IWHttpClient for the configured
 * host and admin credentials, resolves the user's stored log name by user ID through ImpUserMgmt,
 * and gives old and new log names, display name and password to IWUserSyn. Create delegates to
 * update. A password change fetches the user by log name, swaps in the new password and runs
 * update; delete does nothing.
 */
package com.ge.med.rispacs.pacsadapter.cat;

import com.ge.med.ServException;
import com.ge.med.catcorb.privilege.UserInfoOB;
import com.ge.med.catcorb.privilege.user.ImpUserMgmt;
import com.ge.med.rispacs.pacsadapter.exception.PacsException;
import com.ge.med.util.ConfigUtil;

import java.sql.Connection;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.omg.CORBA.portable.IDLEntity;

/**
 * 这个类主要是向cat依赖的数据库更新新建人员的数据，以及其他功能.
 * 
 * 更新IUserInfo,添加IUserInfo,删除IUserInfo接口
 * 更改口令的接口
 * 
 */
public class IWConfigUser implements IConfigUser {
	
	private static final Logger logger = Logger.getLogger(IWConfigUser.class);

	/**
	 * These constants are evaluated once at class initialization, so later changes to the global
	 * configuration are not seen; the host, by contrast, is read on every update.
	 */
	private static final String IW_DEFAULT_INSTITUTION = getIWDefautInstitution();
	
	private static final String IW_ADMIN_PASS = getIWAdminPassword();
	
	private static final String IW_ADMIN_USER = getIWAdminName();
	
	@Override
	public void toChangePassword(String userName, String oldPwd, String newPwd)throws PacsException {
		// Fetches the full record by log name so the update sends the user's current log name and
		// display name along with the new password.
		UserInfoOB userInfo = getUserInfoOB( userName );
		userInfo.userPasswd = newPwd;
		//更新口令，需要修改UserInfoOB对象中的口令信息；
		toUpdateUser(userInfo, null);
	}

	@Override
	public void toCreateUser(IDLEntity userInfo, Connection conn)throws PacsException {
		// Create uses the same sync as update; when the user ID has no stored record, the old log
		// name handed on is null.
		toUpdateUser(userInfo, conn);
	}

	@Override
	public void toDeleteUser(IDLEntity userInfo, Connection conn)throws PacsException {
	}

	@Override
	public void toUpdateUser(IDLEntity userObj, Connection conn)throws PacsException {
		// A new client is made per call, so each update logs on to IW afresh on its first request.
		IWHttpClient client = new IWHttpClient(getIWIP(), IW_ADMIN_USER, IW_ADMIN_PASS, IW_DEFAULT_INSTITUTION );
		IWUserSyn syn = new IWUserSyn( client );
		UserInfoOB userInfo = (UserInfoOB)userObj;
		// Resolved by userID before syncing, so synUser receives both the stored and the incoming
		// log name.
		String oldUserLogName = getOldUserLogName(userInfo.userID);
		
		try {
			syn.synUser(oldUserLogName, userInfo.userLogName, userInfo.userName, userInfo.userPasswd);
		} catch (Exception e) {
			// Any failure is wrapped with only its toString text; the cause is not chained.
			throw new PacsException( e.toString() );
		}
	}
	
	/**
	 * Returns the log name of the first record matching the ID, or null when none matches;
	 * ServException becomes PacsException.
	 */
	private String getOldUserLogName(String userID) throws PacsException {
		UserInfoOB userInfo = new UserInfoOB();
		userInfo.userID = userID;
		ImpUserMgmt userMgmt = new ImpUserMgmt();
		try {
			UserInfoOB[] userInfoOBs =userMgmt.disUserInfo(userInfo);
			if( userInfoOBs == null || userInfoOBs.length <=0 ) {
				return null;
			}
			return userInfoOBs[0].userLogName;
		} catch (ServException e) {
			throw new PacsException(e.toString());
		}
	}
	
	/**
	 * Works like getOldUserLogName but matches on log name and returns the whole first record.
	 */
	private UserInfoOB getUserInfoOB(String userLogName) throws PacsException {
		UserInfoOB userInfo = new UserInfoOB();
		userInfo.userLogName = userLogName;
		ImpUserMgmt userMgmt = new ImpUserMgmt();
		try {
			UserInfoOB[] userInfoOBs =userMgmt.disUserInfo(userInfo);
			if( userInfoOBs == null || userInfoOBs.length <=0 ) {
				return null;
			}
			return userInfoOBs[0];
		} catch (ServException e) {
			throw new PacsException(e.toString());
		}
	}
	private static String getIWIP(){
		String iwIP = ConfigUtil.getGlobalPropertyValue("pacs.ip");
		if( StringUtils.isBlank(iwIP)) {
			logger.debug("IW ip is empty. Please check pacs.ip item in global configuration.");
			return "";
		} else {
			return iwIP;
		}
	}
	
	/**
	 * Falls back to a built-in name when iw.username is blank.
	 */
	private static String getIWAdminName(){
		String iwAdminName = ConfigUtil.getGlobalPropertyValue("iw.username");
		if( StringUtils.isBlank(iwAdminName)) {
			return "image";
		} else {
			return iwAdminName;
		}
	}
	
	/**
	 * Falls back to a built-in value when iw.password is blank.
	 */
	private static String getIWAdminPassword(){
		String iwPassword = ConfigUtil.getGlobalPropertyValue("iw.password");
		if( StringUtils.isBlank(iwPassword)) {
			return "<IW_ADMIN_PASSWORD>";
		} else {
			return iwPassword;
		}
	}
	
	/**
	 * Falls back to a built-in institution name when iw.institution is blank.
	 */
	private static String getIWDefautInstitution(){
		String iwInstitution = ConfigUtil.getGlobalPropertyValue("iw.institution");
		if( StringUtils.isBlank(iwInstitution)) {
			return "Institution 1";
		} else {
			return iwInstitution;
		}
	}
	
}
