/*
 * Loads job match rules from the database into an eagerly built singleton, grouped by rank in a
 * TreeMap so iteration runs from the lowest rank upward. The constructor and reloadMatchRules both
 * call initCache, which clears the map and refills it over one pooled connection. Callers read the
 * live map through getpJobMatchRuleMap, so a reload changes what earlier holders of the map see.
 */
package com.ge.med.dragon.rispacs.pcws.cache;

import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.db.tableviewman.PJobMatchRuleTM;
import com.ge.med.dragon.rispacs.pc.PJobMatchRule;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * MatchRuleCache class contains most match rule reload cache logic.
 * 
 */
@SuppressWarnings("PMD.CommentSize")
public final class MatchRuleCache {  
    // must be initialized before the singleton, whose constructor may log
    private static final Logger LOGGER = Logger.getLogger(MatchRuleCache.class);
    private static final MatchRuleCache MATCH_RULE_CACHE = new MatchRuleCache(); 
     
    /**
     * Keys are rule ranks; each list keeps the rules of one rank in the order the table manager
     * returned them.
     */
    private Map<Integer, List<PJobMatchRule>> pJobMatchRuleMap; 
    
    private MatchRuleCache() {   
    	pJobMatchRuleMap = new TreeMap<Integer, List<PJobMatchRule>>();    	
    	initCache();
    }
    
    public static synchronized MatchRuleCache getInstance() {
        return MATCH_RULE_CACHE;
    }
    
	@SuppressWarnings("PMD.EmptyCatchBlock")
	private void initCache() {  	
    	Connection conn = ConnectionPool.getConnection();
    	try {
    		// Clearing first means a failed query leaves the map empty rather than holding the
    		// previous rules.
    		getpJobMatchRuleMap().clear();
    		PJobMatchRule[] rules = PJobMatchRuleTM.getInstance().getPJobMatchRules(conn);   		    
		    List<PJobMatchRule> ruleArr = null;
	        for (PJobMatchRule rule : rules) {		            
	            if (!getpJobMatchRuleMap().containsKey(rule.rank)) {
	                ruleArr = new ArrayList<PJobMatchRule>();
	                getpJobMatchRuleMap().put(rule.rank, ruleArr);
	            }
	            getpJobMatchRuleMap().get(rule.rank).add(rule);
	        }
	        
    	} catch (SQLException e) {	        
            LOGGER.error(e.getMessage(), e);
        }finally{
        	DatabaseUtil.safeCloseConnection(conn);
        }
    }

	public synchronized Map<Integer, List<PJobMatchRule>> getpJobMatchRuleMap() {
		return pJobMatchRuleMap;
	}
	
	public synchronized void reloadMatchRules(){
		
		initCache();
		
	}

}
