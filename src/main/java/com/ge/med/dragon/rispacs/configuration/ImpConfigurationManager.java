/*
 * Exposes configuration reads and writes as a web service, one ConfigurationManager built per call
 * from the requested type. Each call turns the caller's ContextParameter into a map holding only
 * userID and terminalID, and converts between Pair arrays and maps at the boundary. Validation and
 * SQL failures, and any exception in the copy operations, are logged and rethrown as ServException
 * carrying only the message. The copy operations read stored level values through the shared DAO,
 * write them to other owners or to the default, then copy express-search entries and files in that
 * order. A failure stops the later steps without undoing the earlier ones.
 */
package com.ge.med.dragon.rispacs.configuration;

import com.ge.med.Pair;
import com.ge.med.ServException;
import com.ge.med.common.configuration.ConfigurationManager;
import com.ge.med.common.configuration.impl.validator.exception.IllegalConfigurationItemValueException;
import com.ge.med.login.ApplicationInformationHandler;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jws.WebService;

import org.apache.log4j.Logger;

@WebService(
        name = "ConfigurationManagerService", 
        endpointInterface = "com.ge.med.dragon.rispacs.configuration.ConfigurationManagerOperations", 
        targetNamespace = "http://vendor.example/rispacs/")
public class ImpConfigurationManager implements ConfigurationManagerOperations {
    
    /**
     * Owner ID under which express-search entries are written when a user's settings are copied to
     * the default.
     */
    private final static String DEFAULT_EXPRESSSEARCH_ID="0";

       
    private final static Logger logger=Logger.getLogger(ImpConfigurationManager.class);
    
    /**
     * Created once per instance and shared by every call on it.
     */
    private ConfigurationManagerDAO dao = new ConfigurationManagerDAO();
    
    private ConfigurationFileProcessor fileProcessor=new ConfigurationFileProcessor();
    
  

    /**
     * A null context parameter fails when its fields are read. A missing value comes back as an
     * empty string, so callers never receive null.
     */
    public String getValue(String key, ContextParameter contextParameter, String type) throws ServException {
        ConfigurationManager cm=ConfigurationBuilder.buildConfigurationManagerByType(type);
        
        String value=cm.getValue(key, converterParameterToMap(contextParameter));
        
        if(value==null)
            value="";
        
        return value;
    }

    /**
     * Only IllegalConfigurationItemValueException is converted to ServException; other runtime
     * exceptions from the manager pass through unchanged.
     */
    public void setValue(String key, String value, ContextParameter contextParameter, String type) throws ServException {
        ConfigurationManager cm=ConfigurationBuilder.buildConfigurationManagerByType(type);
        try {
            cm.setValue(key, value, converterParameterToMap(contextParameter));
        } catch (IllegalConfigurationItemValueException e) {
            logger.error(e.getMessage(),e);
            throw new ServException(e.getMessage());
        }
    }

    public Pair[] getValues(String category, ContextParameter contextParameter, String type) throws ServException {
        
        ConfigurationManager cm=ConfigurationBuilder.buildConfigurationManagerByType(type);
               
        // Null values in the category map become empty strings in the returned pairs.
        return converterMapToPairArray(cm.getValuesByCategory(category, converterParameterToMap(contextParameter)));
    }

    public void setValues(String category, Pair[] values, ContextParameter contextParameter, String type) throws ServException {
        ConfigurationManager cm=ConfigurationBuilder.buildConfigurationManagerByType(type);
        try {
            cm.setValuesByCategory(category, converterPairArrayToMap(values), converterParameterToMap(contextParameter));
        } catch (IllegalConfigurationItemValueException e) {
            logger.error(e.getMessage(),e);
            throw new ServException(e.getMessage());
        }
    }
    
    /**
     * Only these two fields reach the manager. Either may be null, which HashMap accepts, but a
     * null contextParameter throws NullPointerException.
     */
    private  Map<String,Object> converterParameterToMap(ContextParameter contextParameter) {
        Map<String,Object>ret=new HashMap<String,Object>();
        
        ret.put("userID", contextParameter.userID);
        ret.put("terminalID", contextParameter.terminalID);

        return ret;
    }  
    
    /**
     * Pair order follows the map's iteration order, which for a HashMap is unspecified.
     */
    private Pair[] converterMapToPairArray(Map<String,String> valuesByCategory) {
        List<Pair>list=new ArrayList<Pair>();
        
        for(Map.Entry<String, String> entry:valuesByCategory.entrySet()) {
            list.add(new Pair(entry.getKey(), entry.getValue()==null?"":entry.getValue()));
        }
        
        return list.toArray(new Pair[]{});
    }
    
    /**
     * When two pairs share a key, the later one wins: [("a","1"),("a","2")] gives {a=2}. A null
     * array throws NullPointerException in the loop.
     */
    private Map<String,String> converterPairArrayToMap(Pair[] values) {
        Map<String,String>map=new HashMap<String,String>();
        for(Pair pair:values) {
            map.put(pair.key, pair.value);
        }
        
        return map;
    }
    
    public ConfigurationItemValueOB[] disConfigurationItemValueByLevelAndOwnerID(String level, String ownerID)throws ServException{
        try {
            List<ConfigurationItemValueOB> result=dao.disConfigurationItemValueByLevelAndOwnerID(level, ownerID);
            return result.toArray(new ConfigurationItemValueOB[result.size()]);
        } catch (SQLException e) {
            logger.error(e.getMessage(),e);
            throw new ServException(e.getMessage());
        }
    }

    
    /**
     * Catches Exception, so runtime failures in the DAO, the express-search copy or the file copy
     * all surface as ServException. Earlier steps are not undone.
     */
    public void copySettingToOthers(String sourceOwnerID,String level, String[] destOwnerIDs)throws ServException{
        try {
            List<ConfigurationItemValueOB> items=dao.disConfigurationItemValueByLevelAndOwnerID(level, sourceOwnerID);
            dao.copySettingItemToOthers(items, destOwnerIDs);
            copyExpresssearchToOthers(sourceOwnerID, level, destOwnerIDs);
            fileProcessor.copyFilesToOthers(sourceOwnerID, level, destOwnerIDs);
        }catch(Exception e) {
            logger.error(e.getMessage(),e);
            throw new ServException(e.getMessage());
        }
    }
    
    private void copyExpresssearchToOthers(String sourceOwnerID,String level,String[] destOwnerIDs) throws SQLException{
        // Express-search entries are kept per user, so they are copied only for the user level,
        // compared case-insensitively.
        if(!"USER_LEVEL".equalsIgnoreCase(level))
            return;
        Map<String,String>map=dao.disExpresssearchByUserID(sourceOwnerID);
        for(Map.Entry<String, String> entry:map.entrySet()) {
            // Every entry goes to every destination user: 3 entries and 2 users give 6
            // setExpressSearch calls.
            for(String otherUserID:destOwnerIDs) {
                ApplicationInformationHandler.setExpressSearch(otherUserID, entry.getKey(), entry.getValue());
            }
        }        
    }
      
    private void copyExpresssearchToDefault(String userID)throws SQLException{
        Map<String,String>map=dao.disExpresssearchByUserID(userID);
        for(Map.Entry<String, String> entry:map.entrySet()) {
                ApplicationInformationHandler.setExpressSearch(DEFAULT_EXPRESSSEARCH_ID, entry.getKey(), entry.getValue());
        }
    }
    
    
    /**
     * Merges the caller's user-level and terminal-level values, user values first, into one list
     * before copying it to the default. Express-search entries and files follow in that order.
     */
    public void copySettingToDefault(ContextParameter contextParameter)throws ServException {
        try {
            List<ConfigurationItemValueOB> userSettings=dao.disConfigurationItemValueByLevelAndOwnerID("USER_LEVEL", contextParameter.userID);
            List<ConfigurationItemValueOB> terminalSettings=dao.disConfigurationItemValueByLevelAndOwnerID("TERMINAL_LEVEL", contextParameter.terminalID);
            List<ConfigurationItemValueOB> items=new ArrayList<ConfigurationItemValueOB>();
            items.addAll(userSettings);
            items.addAll(terminalSettings);
            dao.copySettingItemToDefault(items, contextParameter);
            copyExpresssearchToDefault(contextParameter.userID);
            fileProcessor.copyFilesToDefault(contextParameter);
        }catch(Exception e) {
            logger.error(e.getMessage(),e);
            throw new ServException(e.getMessage());
        }        
    }
    
    
    public RISConfigurationItemOB[] disRISConfigurationItem(RISConfigurationItemOB risConfigurationItem) throws ServException{
        try {
            List<RISConfigurationItemOB> result=dao.disRISConfigurationItem(risConfigurationItem);
            return result.toArray(new RISConfigurationItemOB[result.size()]);
        } catch (SQLException e) {
            logger.error(e.getMessage(),e);
            throw new ServException(e.getMessage());
        }
    }

}
