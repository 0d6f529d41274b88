/*
 * Keeps an in-memory index of print jobs keyed by job UID, each entry holding its printer, a print
 * status and the set of record IDs added for it. The map is static and is seeded from the database
 * the first time getInstance runs. Later changes come only through the add, update and remove
 * methods; the relate processes use removePJob to drop UIDs when a relate fails. Status 5 is what
 * isPJobPrinting reports, and status 4 or 5 is what getPrintingPJobsByPrinterID selects.
 */
package com.ge.med.dragon.rispacs.pcws.cache;

import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.db.tableviewman.PrintJobCacheTM;
import com.ge.med.util.DatabaseUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.log4j.Logger;

/**
 * PrintJobCache class for reload printing print job cache logic.
 * 
 */
public final class PrintJobCache {  
	// PMD.LoggerIsNotStaticFinal false positive
	@SuppressWarnings("PMD.LoggerIsNotStaticFinal") 
	private static final Logger LOGGER = Logger.getLogger(PrintJobCache.class);
	private static PrintJobCache instance;
    private static ConcurrentMap<String, PrintJobCachePO> pjobCacheMap = new ConcurrentHashMap<String, PrintJobCachePO>();
    
	private PrintJobCache() {
	}

	public static synchronized PrintJobCache getInstance() {
		if (instance == null) {
			instance = new PrintJobCache();
			// Only the first call loads from the database. The load merges into the map by UID and
			// does not clear it, and a SQLException is logged and leaves whatever entries were
			// already put.
			reloadCacheFromDB();
		}
		return instance;
	}
	
	private static void reloadCacheFromDB() {
		Connection conn = ConnectionPool.getConnection();
		try {
			
			PrintJobCachePO[] pJobPOs = PrintJobCacheTM.getInstance().getPrintJobCaches(conn);
			
			for(PrintJobCachePO po: pJobPOs){
				pjobCacheMap.put(po.getPJobUID(), po);
			}
                        
		}catch (SQLException e) {
			LOGGER.error("Reload Cache From DB Error:+\r\n" + e.getMessage(), e);
		}finally{
		    DatabaseUtil.safeCloseConnection(conn);
		}
	}
	
	public void addPjobAndRecord(String pJobUID, int printerID, int pJobPRecordID){
		
		// For a known UID only the record ID is added and the printerID argument is ignored. A new
		// entry starts with the PO's default status 4, so getPrintingPJobsByPrinterID already
		// counts it.
		if(pjobCacheMap.containsKey(pJobUID)){
			pjobCacheMap.get(pJobUID).getPJobPRecordIDSet().add(pJobPRecordID);
		} else {
			PrintJobCachePO po = new PrintJobCachePO();
			
			Set<Integer> pJobPRecordIDSet = new HashSet<Integer>();
			pJobPRecordIDSet.add(pJobPRecordID);
			
			po.setPJobUID(pJobUID);
			po.setPrinterID(printerID);
			po.setPJobPRecordIDSet(pJobPRecordIDSet);
			
			pjobCacheMap.put(pJobUID, po);
		}
		
	}
	
	public Set<Integer> getPJobPRecordIDs(String pJobUID){
		if(pjobCacheMap.containsKey(pJobUID)){
			// Returns the cached set itself, so changes a caller makes reach the cache; an unknown
			// UID gets a fresh empty set that is not stored.
			return pjobCacheMap.get(pJobUID).getPJobPRecordIDSet();
		}
		
		return new HashSet<Integer>();
	}
	
	public void removePJob(String[] pJobUIDs){
		
		for(String pJobUID:pJobUIDs){
			pjobCacheMap.remove(pJobUID);
		}
	}
	
	public void updatePrintStatus(String pJobUID, int printStatus){
		if(pjobCacheMap.containsKey(pJobUID)){			
				pjobCacheMap.get(pJobUID).setPrintStatus(printStatus);
		}
	}
	
	public boolean isPJobPrinting(String pJobUID){
		if(pjobCacheMap.containsKey(pJobUID)){
			int printStatus = pjobCacheMap.get(pJobUID).getPrintStatus();
			if(5 == printStatus){
				return true;
			}
		}
		
		return false;
	}
	
	public boolean isPJobPrinting(String[] pJobUIDs){				
		for(String pJobUID:pJobUIDs){
			if(isPJobPrinting(pJobUID)){
				return true;
			}
		}
		
		return false;
	}	

	public boolean isPJobExistInPrintQ(String pJobUID){					
			if(pjobCacheMap.containsKey(pJobUID)){
				return true;
			} 	
		
		return false;
	}
	
	public boolean isPJobExistInPrintQ(String[] pJobUIDs){
		for(String pJobUID:pJobUIDs){
			if(isPJobExistInPrintQ(pJobUID)){
				return true;
			}
		}
		
		return false;
	}
	
	public PrintJobCachePO[] getAllPrintedPJobs(){
		Collection<PrintJobCachePO> values = pjobCacheMap.values();
		return values.toArray(new PrintJobCachePO[values.size()]);
	}
	
	/**
	 * A UID is added once per matching entry in printStatuses, so listing a status twice, e.g. {5,
	 * 5}, returns each status-5 UID twice.
	 */
	public String[] getPrintedPJobUIDsByStatus(int[] printStatuses){
		List<String> pJobCacheLs = new ArrayList<String>();
		for(PrintJobCachePO po:pjobCacheMap.values()){
			int printStatus = pjobCacheMap.get(po.getPJobUID()).getPrintStatus();
			for(int status:printStatuses){
				if(status == printStatus){
					pJobCacheLs.add(po.getPJobUID());
				}
			}
		}
		
		return pJobCacheLs.toArray(new String[pJobCacheLs.size()]);
	}
	
	public List<PrintJobCachePO> getPrintingPJobsByPrinterID(int printerID){
		List<PrintJobCachePO> pJobCacheLs = new ArrayList<PrintJobCachePO>();
		
		for(PrintJobCachePO po:pjobCacheMap.values()){
			int printStatus = pjobCacheMap.get(po.getPJobUID()).getPrintStatus();
			if(4 == printStatus || 5 == printStatus){
				if(printerID == po.getPrinterID()){
					pJobCacheLs.add(po);
				}
			}
		}
		
		return pJobCacheLs;
	}
}
