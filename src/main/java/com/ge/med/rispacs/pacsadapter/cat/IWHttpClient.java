/*
 * Posts form-encoded requests to the IW host over plain HTTP through one lazily created
 * HttpClient, which logs on before its first use. doAction builds the URL from host and path;
 * request serializes the parameters, obtains the logged-on client, executes, and returns the body
 * on 200 or null otherwise. The logon itself goes through request. This works without looping
 * because the context field is assigned before the logon form is posted.
 */
package com.ge.med.rispacs.pacsadapter.cat;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.PostMethod;

/**
 * 
 * IW HTTP Client.
 * 
 *
 */
public class IWHttpClient {
	
	private static final String LOGON_INSTITUTION_PARAM = "institution";

	private static final String LOGON_PASSWORD_PARAM = "password";

	private static final String LOGON_USER_NAME_PARAM = "userName";

	private String userName;
	
	private String password;
	
	private String institution;
	
	private String host;
	
	/**
	 * Reused across requests so state gained at logon carries over; it stays set even after a
	 * failed logon, so later calls do not try logging on again.
	 */
	private HttpClient context;
	
	public IWHttpClient(String host, String username, String password, String institution ) {
		this.host = host;
		this.userName = username;
		this.password = password;
		this.institution = institution;
	}
	
	public String doAction( String actionPath, Map<String, String> params ) throws Exception {
		String uri = "http://" + host + actionPath;
		return request( uri, params );
	}
	
	public HttpClient getHttpClientWihtContext() throws Exception {
		// The field is set before posting the logon form, so the nested request call sees a
		// non-null context and returns it.
		if( this.context == null ) {
			this.context = new HttpClient();
			
			Map<String, String> logonParams = new HashMap<String, String>();
			logonParams.put(LOGON_USER_NAME_PARAM, userName);
			logonParams.put(LOGON_PASSWORD_PARAM, password);
			logonParams.put(LOGON_INSTITUTION_PARAM, institution);
			
			String content = request("http://" + host + "/admin/pages/login_check.jsp", logonParams);
			// Logon counts as successful only when the response contains "frameset", compared
			// case-insensitively.
			if (content.toLowerCase().indexOf("frameset") < 0)
				throw new RuntimeException("error to logon.\r\n" + content);
		}
		return this.context;
	}
	
	public String request( String url, Map<String, String> params ) throws Exception {
		PostMethod httpPost = new PostMethod( url );
		httpPost.setRequestHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
		
		serializeParameters(params, httpPost);
		HttpClient httpClient = getHttpClientWihtContext();
		int statusCode = httpClient.executeMethod(httpPost);
		
		// Any other status, including redirects, yields null rather than an exception.
		if( statusCode == HttpStatus.SC_OK ) {
			byte[] responseBody = httpPost.getResponseBody();
			// Decodes the body with the platform default charset.
			return new String( responseBody );
		} else {
			return null;
		}
	}
	
	/**
	 * Adds nothing for null params; entries go in the map's iteration order.
	 */
	protected void serializeParameters(Map<String, String> params, PostMethod httpPost ) throws UnsupportedEncodingException {
		if( params != null ) {
			for (Map.Entry<String, String> kv : params.entrySet()) {
				httpPost.addParameter( kv.getKey(), kv.getValue() );
	        }
		}
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getInstitution() {
		return institution;
	}

	public void setInstitution(String institution) {
		this.institution = institution;
	}

	public String getHost() {
		return host;
	}

	/**
	 * Changing the host or credentials after logon does not log on again; it only affects URLs
	 * built later.
	 */
	public void setHost(String host) {
		this.host = host;
	}
	
}
