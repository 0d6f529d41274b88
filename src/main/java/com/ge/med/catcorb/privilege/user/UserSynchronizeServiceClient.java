/*
 * Sends a batch of users to a remote SOAP user-synchronization service. Each call looks up host
 * and port as global properties through the ClientInitiateInfo service and builds the WSDL URL
 * from them. It then creates the JAX-WS service proxy and copies login name, password, ID and name
 * from each UserInfoOB into the request. The service's string reply is returned. A bad URL is
 * rethrown as is, and a service fault is rethrown as a plain Exception carrying only its message.
 */
package com.ge.med.catcorb.privilege.user;

import com.ge.med.catcorb.privilege.UserInfoOB;
import com.ge.med.dragon.rispacs.service.ServiceFactory;
import com.ge.med.dragon.rispacs.tf.usersynchronizeservice.SynchronizeUsersFault;
import com.ge.med.dragon.rispacs.tf.usersynchronizeservice.SynchronizeUsersRequest;
import com.ge.med.dragon.rispacs.tf.usersynchronizeservice.UserInfo;
import com.ge.med.dragon.rispacs.tf.usersynchronizeservice.UserSynchronize;
import com.ge.med.dragon.rispacs.tf.usersynchronizeservice.UserSynchronizeService;
import com.ge.med.rispacs.registerserver.ClientInitiateInfoOperations;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.log4j.Logger;

public final class UserSynchronizeServiceClient {

	private static final Logger logger = Logger.getLogger(UserSynchronizeServiceClient.class);
	/**
	 * The namespace and local name must match the service element in the WSDL, or proxy creation
	 * fails.
	 */
	private static final QName SERVICE_NAME = new QName("http://med.ge.com/dragon/rispacs/tf/UserSynchronizeService/", "UserSynchronizeService");
	/**
	 * Replaced on every call to SynchronizeUsers, so it only holds the URL of the latest call.
	 */
	private URL wsdlURL;

	public String SynchronizeUsers(UserInfoOB[] users) throws Exception {
		try {
			// Each property is fetched twice per call, once for the log line and once for the URL.
			// A null property appears as "null" in the URL.
			logger.debug("TF WebService URL: http://" + getTeachingFileIP() + ":" + getTeachingFilePort() + "/dragon/rispacs/tf/UserSynchronizeService?wsdl");
			wsdlURL = new URL("http://" + getTeachingFileIP() + ":" + getTeachingFilePort() + "/dragon/rispacs/tf/UserSynchronizeService?wsdl");
		} catch (MalformedURLException e) {
			logger.error(e.getMessage(), e);
			throw e;
		}
		UserSynchronizeService ss = new UserSynchronizeService(wsdlURL, SERVICE_NAME);
		UserSynchronize port = ss.getUserSynchronizeServiceSOAP();
		SynchronizeUsersRequest request = new SynchronizeUsersRequest();
		// getIn() returns the request's live list, so addAll fills the request directly.
		request.getIn().addAll(translateToWebServiceDTO(users));
		try {
			return port.synchronizeUsers(request);
		} catch (SynchronizeUsersFault e) {
			logger.error(e.getMessage(), e);
			throw new Exception(e.getMessage());
		}
	}

	/**
	 * Keeps array order. A null array throws NullPointerException. Passwords are sent exactly as
	 * held in each object, without any change here.
	 */
	private List<UserInfo> translateToWebServiceDTO(UserInfoOB[] users) {
		List<UserInfo> list = new ArrayList<UserInfo>();
		for (UserInfoOB userInfoOB : users) {
			UserInfo user = new UserInfo();
			user.setLoginName(userInfoOB.userLogName);
			user.setPassWord(userInfoOB.userPasswd);
			user.setUserID(userInfoOB.userID);
			user.setUserName(userInfoOB.userName);
			list.add(user);
		}
		return list;
	}

	private String getTeachingFileIP() {
		// The service lookup is repeated on every call; nothing is cached.
		ClientInitiateInfoOperations clientInitiateInfo = (ClientInitiateInfoOperations) ServiceFactory.getService("ClientInitiateInfo");
		String teachingFileIP = clientInitiateInfo.getGlobalProperty("TeachingFileIP");
		logger.debug("Get Teaching File IP:" + teachingFileIP);
		return teachingFileIP;
	}

	private String getTeachingFilePort() {
		ClientInitiateInfoOperations clientInitiateInfo = (ClientInitiateInfoOperations) ServiceFactory.getService("ClientInitiateInfo");
		String teachingFileIP = clientInitiateInfo.getGlobalProperty("TeachingFilePort");
		logger.debug("Get Teaching File IP:" + teachingFileIP);
		return teachingFileIP;
	}
}
