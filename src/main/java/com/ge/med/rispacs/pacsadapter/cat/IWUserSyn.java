/*
 * Synchronizes one user account into a web admin application by posting form parameter maps
 * through the IWHttpClient and checking each returned page. synUser resolves the account id
 * through IWCatDAO, then either inserts the user with addUser and reads the new id back, or
 * updates it with updateUser, and after either branch assigns the ADM group and the institution
 * using that id. The three update-style posts share the base form from createUpdateParameter, and
 * every post treats a page containing reload("null" as a failure and throws a RuntimeException,
 * which stops the remaining steps. queryForUserID finds an id by parsing the user list page
 * instead.
 */
package com.ge.med.rispacs.pacsadapter.cat;

import com.ge.med.util.ConfigUtil;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class IWUserSyn
{
    /**
     * Sent as both LicenseClass and Listvalue in setInstitution, paired with INSTITUTIONID.
     */
    private static final String LICENSE_CLASS_REGULAR = "R";
    private static final String INSTITUTIONID = "1";
    private static final Logger logger = Logger.getLogger(IWUserSyn.class);
    /**
     * Fallback group id used by getAdmGroupID when the iw.groupid property is blank.
     */
    private static final String DEFAUT_ADM_GROUP_ID = "8";
    /**
     * Every post goes through getClient(), so a client replaced with setClient applies to all
     * later calls.
     */
    IWHttpClient client;

    public IWUserSyn(IWHttpClient client)
    {
        this.client = client;
    }

    /**
     * Reads the global property on each call, so a changed setting takes effect on the next sync;
     * null, empty or whitespace-only values give "8", and " 5" is returned unchanged.
     */
    private String getAdmGroupID()
    {
        String admGroupID = ConfigUtil.getGlobalPropertyValue("iw.groupid");
        admGroupID = StringUtils.isNotBlank(admGroupID) ? admGroupID : DEFAUT_ADM_GROUP_ID;
        return admGroupID;
    }

    /**
     * When oldUserLogName is given, the account is found by that old name so a renamed user is
     * updated rather than duplicated: for old "jdoe" and new "jsmith", the id of jdoe is looked up
     * and updateUser posts User_Name=jsmith.
     */
    public void synUser(String oldUserLogName, String userLogName, String fullName, String password) throws Exception
    {
        IWCatDAO iwCatDAO = new IWCatDAO();
        String id = null;
        if (oldUserLogName != null)
        {
            id = iwCatDAO.getUserID(oldUserLogName);
        }
        else
        {
            id = iwCatDAO.getUserID(userLogName);
        }
        // No existing account means insert first, then read the id back by the new name, because
        // the insert post does not return it; the group and institution steps use whatever id this
        // second lookup gives.
        if (id == null)
        {
            addUser(userLogName, fullName, password);
            id = iwCatDAO.getUserID(userLogName);
        }
        else
        {
            updateUser(id, userLogName, fullName, password);
        }
        // Group and institution need the account id, so they run only after the insert or update
        // has finished.
        setADMGroup(id, userLogName, fullName, password);
        setInstitution(id, userLogName, fullName, password);
    }

    /**
     * Posts an insert form with ICdUsr "0" because the account has no id yet; requesttype "insert"
     * separates it from updates sent to the same page.
     */
    protected void addUser(String userName, String fullName, String passWord) throws Exception
    {
       
        Map<String, String> param = new HashMap<String, String>();
        param.put("User_Name", userName);
        param.put("DB_User_Name", userName);
        param.put("FullName", fullName);
        param.put("PSW", passWord);
        param.put("requesttype", "insert");
        param.put("PSW", passWord);
        param.put("forwardpage",
                "list.jsp?SearchUserFullName=&user_status=user_status_all&user_account=user_account_all&user_password=user_password_all");
       
        param.put("ICdUsr", "0");
        param.put("PGroup_ID", "1");
        param.put("user_can_change_password", "0");
        param.put("user_must_change_password", "0");
        param.put("PSWExpirationDate", "");
        param.put("Description", "");
        param.put("account_exp_date", "");
        String jsp = getClient().doAction("/admin/pages/users/check_deleted_users.jsp", param);
        
        // The page is lowercased before the search, so the marker is found whatever its case, and
        // the exception stops synUser before group and institution are set.
        if (jsp.toLowerCase().indexOf("reload(\"null\"") > 0)
        {
            throw new RuntimeException("error in add user");
        }
        logger.info("add user finished");
    }

    /**
     * Uses the shared update form, with requesttype "update" and ICdUsr set to the existing id,
     * posted to the same page as inserts.
     */
    protected void updateUser(String userID, String userName, String fullName, String passWord) throws Exception
    {
       
        Map<String, String> param = createUpdateParameter(userID, userName, fullName, passWord);
        param.put("forwardpage",
                "list.jsp?SearchUserFullName=&user_status=user_status_all&user_account=user_account_all&user_password=user_password_all");
        String jsp = getClient().doAction("/admin/pages/users/check_deleted_users.jsp", param);
        
        if (jsp.toLowerCase().indexOf("reload(\"null\"") > 0)
        {
            throw new RuntimeException("error in add user");
        }
        logger.info("updateUser finished");
    }

    /**
     * Sends the configured group id as both userADMGroup_ID and Listkey, with "#" as Spliter, to
     * requestadm.jsp.
     */
    protected void setADMGroup(String userID, String userName, String fullName, String passWord) throws Exception
    {
       
        Map<String, String> param = createUpdateParameter(userID, userName, fullName, passWord);
        String admGroupID = getAdmGroupID();
        param.put("userADMGroup_ID", admGroupID);
        param.put("Listkey", admGroupID);
        param.put("Spliter", "#");
        param.put("forwardpage",
                "info.jsp?SearchUserFullName=&user_status=user_status_all&user_account=user_account_all&user_password=user_password_all");
        String jsp = getClient().doAction("/admin/pages/users/requestadm.jsp", param);
        
        if (jsp.toLowerCase().indexOf("reload(\"null\"") > 0)
        {
            throw new RuntimeException("error in setADMGroup");
        }
        logger.info("setADMGroup finished");
    }

    /**
     * Assigns institution "1" with license class "R", sent as the Listkey/Listvalue pair and as
     * the named fields, to requestins.jsp.
     */
    protected void setInstitution(String userID, String userName, String fullName, String passWord) throws Exception
    {
       
        Map<String, String> param = createUpdateParameter(userID, userName, fullName, passWord);
        param.put("LicenseClass", LICENSE_CLASS_REGULAR);
        param.put("Institution_ID", INSTITUTIONID);
        param.put("Listkey", INSTITUTIONID);
        param.put("Listvalue", LICENSE_CLASS_REGULAR);
        param.put("userInstitution_ID", INSTITUTIONID);
        param.put("Spliter", "#");
        param.put("forwardpage",
                "info.jsp?SearchUserFullName=&user_status=user_status_all&user_account=user_account_all&user_password=user_password_all");
        String jsp = getClient().doAction("/admin/pages/users/requestins.jsp", param);
        
        if (jsp.toLowerCase().indexOf("reload(\"null\"") > 0)
        {
            throw new RuntimeException("error in setInstitution");
        }
        logger.info("setInstitution finished");
    }

    /**
     * Builds a new map on each call, so extra keys that one caller adds never reach another
     * request; the password-change flags are fixed at "0" and the expiry, description and disable
     * fields are sent empty.
     */
    protected Map<String, String> createUpdateParameter(String userID, String userName, String fullName, String passWord)
    {
        Map<String, String> param = new HashMap<String, String>();
        param.put("ICdUsr", userID);
        param.put("User_Name", userName);
        param.put("DB_User_Name", userName);
        param.put("FullName", fullName);
        param.put("PSW", passWord);
        param.put("requesttype", "update");
        param.put("PSW", passWord);
        param.put("PGroup_ID", "1");
        param.put("user_can_change_password", "0");
        param.put("user_must_change_password", "0");
        param.put("PSWExpirationDate", "");
        param.put("Description", "");
        param.put("account_exp_date", "");
        param.put("user_disable", "");
        return param;
    }

    /**
     * Searches list.jsp by name across all status filters, then scans the page for a line
     * containing showInfo('digits' and captures the digits; the next non-blank line, trimmed, must
     * equal userName. For example, a link with showInfo('42'), then a blank line, then " jdoe "
     * returns "42" for jdoe; null is returned when no link matches.
     */
    protected String queryForUserID(String userName) throws Exception
    {
        Map<String, String> requestParameter = new HashMap<String, String>();
        requestParameter.put("user_status", "user_status_all");
        requestParameter.put("user_account", "user_account_all");
        requestParameter.put("user_password", "user_password_all");
        requestParameter.put("SearchUserFullName", userName);
        String jspContent = getClient().doAction("/admin/pages/users/list.jsp", requestParameter);
        
        BufferedReader reader = new BufferedReader(new StringReader(jspContent));
        String s = null;
        Pattern pattern = Pattern.compile(".*javascript:showInfo\\('(\\d+).*");
        while ((s = reader.readLine()) != null)
        {
            Matcher matcher = pattern.matcher(s);
            if (matcher.matches())
            {
                // the first non-blank line after the link holds the user name
                while ((s = reader.readLine()) != null)
                {
                    if (s.trim().length() > 0)
                    {
                        if (s.trim().equals(userName))
                        {
                            return matcher.group(1);
                        }
                        else
                        {
                            // A different name means this link belongs to another user, so
                            // scanning resumes with the outer loop for the next link.
                            break;
                        }
                    }
                }
            }
        }
        return null;
    }

    public IWHttpClient getClient()
    {
        return client;
    }

    public void setClient(IWHttpClient client)
    {
        this.client = client;
    }

}
