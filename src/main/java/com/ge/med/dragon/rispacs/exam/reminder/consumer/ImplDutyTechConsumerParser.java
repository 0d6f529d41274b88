/*
 * Finds the users on duty for an exam: it searches the exam by its id for a single value, then
 * asks ImpTechInfo for the users holding the duty type given as the parameter against that value,
 * and returns their IDs as integers.
 */
package com.ge.med.dragon.rispacs.exam.reminder.consumer;

import com.ge.med.Pair;
import com.ge.med.dragon.rispacs.search.SearchEngineerOperations;
import com.ge.med.dragon.rispacs.service.ServiceFactory;
import com.ge.med.rispacs.tech.ImpTechInfo;

import java.util.ArrayList;
import java.util.List;

public class ImplDutyTechConsumerParser implements IReminderConsumerParser{

    @Override
    public List<Integer> getReminderConsumer(int examid,String parameter,boolean isPersonId) throws Exception {
        SearchEngineerOperations service = (SearchEngineerOperations)ServiceFactory.getService("SearchEngineer");
        String[] paramCondition =  {"m:WAIT,0189"};
        // The search XML filters on the exam id, and paramCondition names the one column read back
        // as data[0][0].
        String[][] data = service.search(getSearchXml(examid), paramCondition);
        List<Integer> userIds = new ArrayList<Integer>();
        // Only exactly one matching row is used; zero or several rows leave the list empty.
        if(data.length==1){
            // the parameter is the duty type passed to the duty user lookup
            String[] DutyTypes = new String[1];
            DutyTypes[0] = parameter;
            String[] tempUserIds =  new ImpTechInfo().getDutyUsers(data[0][0],DutyTypes);
            // A null answer from getDutyUsers yields an empty list; each returned ID must parse as
            // an integer or valueOf throws.
            if(tempUserIds != null){
                for(int i =  0; i < tempUserIds.length; i++){
                    userIds.add(Integer.valueOf(tempUserIds[i]));                   
                }
            }
        }  
        return userIds;
    }

    @Override
    public List<Pair> getConsumerCandidators() throws Exception {
        return null;
    }

    private String getSearchXml(int examId){
        String xmlStr = "<?xml version='1.0' encoding='UTF-8' ?>" +"<fields>"+
                "<column name=\"e:WAIT,0004\" value=\""+examId+"\"/>" +
                "</fields>";
        return xmlStr;
    }

}
