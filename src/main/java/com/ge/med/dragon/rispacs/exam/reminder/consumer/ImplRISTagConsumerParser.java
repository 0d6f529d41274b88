/*
 * Reads one value from the exam identified by examid, using the parameter as the search column,
 * and turns it into user IDs. When isPersonId is false the value itself is the user ID; when true
 * it is a staff person ID, and each user linked to that person whose status is active or online is
 * returned. Parse and service failures are rethrown as plain Exceptions whose message carries the
 * offending value.
 */
package com.ge.med.dragon.rispacs.exam.reminder.consumer;

import com.ge.med.Pair;
import com.ge.med.ServException;
import com.ge.med.catcorb.privilege.UserInfoOB;
import com.ge.med.catcorb.privilege.user.UserMgmtOperations;
import com.ge.med.dragon.rispacs.search.SearchEngineerOperations;
import com.ge.med.dragon.rispacs.service.ServiceFactory;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 *
 * RIS tag consumer parser: the consumer is read from the exam's RIS tag
 *
 */
public class ImplRISTagConsumerParser implements IReminderConsumerParser{
    private static final Logger LOGGER = Logger.getLogger(ImplRISTagConsumerParser.class);

    @Override
    public List<Integer> getReminderConsumer(int examid,String parameter,boolean isPersonId) throws Exception {
        List<Integer> owners = new ArrayList<Integer>();
        LOGGER.debug("examId = " + examid + "; parameter = " + parameter + "; isPersonId = " + isPersonId);
        
        SearchEngineerOperations service = (SearchEngineerOperations)ServiceFactory.getService("SearchEngineer");
        // The parameter is passed straight through as the single result column to read, so it
        // decides which exam field names the consumer.
        String[] paramCondition = {parameter};
        String[][] data = service.search(getSearchXml(examid), paramCondition);
        // Anything other than exactly one row returns an empty list without error.
        if(data.length==1){
            LOGGER.debug("result = " + data[0][0]);
            if(isPersonId){
                try{
                    int personid=Integer.parseInt(data[0][0]);
                    UserMgmtOperations userservice = (UserMgmtOperations)ServiceFactory.getService("UserMgmt");
                    UserInfoOB[] users= userservice.getStaffLinkedUsers(personid);
                    for(UserInfoOB user:users){
                        // Status is compared without regard to case, so "Active" or "ONLINE" also
                        // count; users in other states are skipped.
                        if("active".equalsIgnoreCase(user.getStatus()) || "online".equalsIgnoreCase(user.getStatus())){
                            owners.add(new Integer(user.getUserID()));
                        }
                    }
                }catch(NumberFormatException ex){
                    // Reached when the searched value is not an integer, e.g. "12a" gives "Invalid
                    // Person ID : 12a".
                    throw new Exception("Invalid Person ID : " + data[0][0]);
                }catch(ServException ex){
                    // ServException carries its text in the message field, and it is caught ahead
                    // of the general Exception handler so that text is used.
                    throw new Exception("Could not get the user by person id : " + data[0][0] + ", exception is : " + ex.message);
                }catch(Exception ex){
                    // Any other failure while looking up linked users is rewrapped with the same
                    // person-id message.
                    throw new Exception("Could not get the user by person id : " + data[0][0] + ", exception is : " + ex.getMessage());
                }
            }else{
                try{
                    // In user-ID mode the searched value is added directly, so a result of "42"
                    // gives [42].
                    owners.add(Integer.parseInt(data[0][0]));
                }catch(NumberFormatException ex){
                    throw new Exception("Invalid User ID : " + data[0][0]);
                }
            }
        }
        return owners;
    }
    private String getSearchXml(int examId){
        String xmlStr = "<?xml version='1.0' encoding='UTF-8' ?>" +"<fields>"+
                "<column name=\"e:WAIT,0004\" value=\""+examId+"\"/>" +
                "</fields>";
        LOGGER.debug(xmlStr);
        return xmlStr;
    }

    @Override
    public List<Pair> getConsumerCandidators() throws Exception {
        return null;
    }
}
