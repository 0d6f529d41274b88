/*
 * Turns a semicolon-separated list of user group names into the IDs of users who belong to those
 * groups and whose status is active or online. It builds one SQL query over the user, membership
 * and group tables and runs it through the report-process service's GetData call. Candidate
 * listing is not supported and yields null.
 */
package com.ge.med.dragon.rispacs.exam.reminder.consumer;

import com.ge.med.Pair;
import com.ge.med.dragon.rispacs.service.ServiceFactory;
import com.ge.med.report.reportprocessOperations;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * the implemenation class for getting the all users of the group
 *
 */
public class ImpUserGroupConsumerParser implements IReminderConsumerParser{
    private static final Logger LOGGER = Logger.getLogger(ImpUserGroupConsumerParser.class);
    @Override
    public List<Integer> getReminderConsumer(int examid,String parameter,boolean isPersonId) throws Exception {
        List<Integer> owners = new ArrayList<Integer>();
        LOGGER.debug("examId = " + examid + "; parameter = " + parameter + "; isPersonId = " + isPersonId);
        
        // A null or blank parameter skips the query entirely, so the result is an empty list, not
        // null.
        if(StringUtils.isNotBlank(parameter)){
        	reportprocessOperations service = (reportprocessOperations)ServiceFactory.getService("reportprocess");
        	// group names are separated by ';'
        	String[] userGroupNames = parameter.split(";");
        	// split drops trailing empty strings, so a parameter such as ";;" gives a zero-length
        	// array and no query is run.
        	if(userGroupNames.length!=0){
        		String fields = " DISTINCT UserManagement.UserID ";
        		String table = "UserManagement INNER JOIN pusergroup ON UserManagement.UserID = pusergroup.userid"
        				+"\t\t\t\t INNER JOIN pgroup ON pusergroup.groupid = pgroup.groupid";
        		StringBuilder userGroupName = new StringBuilder("");
        		String rowStart = "";
        		String name;
        		// Builds a comma-separated IN list, so "a;b" becomes 'a','b'; names are not
        		// trimmed, so "a; b" looks for the group " b".
        		for(int i=0;i<userGroupNames.length;i++) {
        			name = userGroupNames[i];
	            	if(i>0){
	            		rowStart = ",";
	            	}
	            	userGroupName.append(rowStart);
	            	// Each single quote inside a name is doubled so the name stays one SQL string
	            	// literal, e.g. O'Neil becomes 'O''Neil'.
	            	userGroupName.append("'").append(name.replace("'", "''")).append("'");
	                
	            }
	            
	            String orderby = "";
        		String where = " UserManagement.Status IN ('active', 'online') AND groupname in("+userGroupName.toString()+")";
        		String[][] data = service.GetData(fields, table, where, orderby);
        		for(String[] row:data){
        			// DISTINCT means a user in several listed groups appears once; a non-numeric
        			// first column throws NumberFormatException out of this method.
        			owners.add(Integer.parseInt(row[0]));
        		}
        		
        	}
        }
        return owners;
    }

    @Override
    public List<Pair> getConsumerCandidators() throws Exception {
        return null;
    }
}
