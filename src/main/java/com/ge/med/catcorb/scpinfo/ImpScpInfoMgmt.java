/*
 * Web-service implementation of SCP info create, read, update and delete. Each operation builds
 * SQL with ValueObjParser, runs it on a pooled connection, and then keeps the worklist directories
 * and the runwlmscpfs.sh auto-run script in step with the row. Add checks the AE title and port
 * through ScpInfoProcess before inserting. It also creates the AE directory with a lockfile and
 * launches a worklist process. Update reads the old row first so it can rename the directory and
 * move script lines. Delete moves the directory's files into a shared "removed" folder. The write
 * methods turn one affected row into 0 and record the outcome in the audit trail.
 */
package com.ge.med.catcorb.scpinfo;

import com.ge.med.AuditCommon;
import com.ge.med.ServException;
import com.ge.med.catcorb.ScpInfoOB;
import com.ge.med.catcorb.ValueObjParser;
import com.ge.med.connection.ConnectionPool;
import com.ge.med.dragon.rispacs.audittrail.AuditUtil;
import com.ge.med.dragon.rispacs.utils.FileUtil;
import com.ge.med.message.Messages;
import com.ge.med.rispacs.worklist.ImpWorklist;
import com.ge.med.rispacs.worklist.WorklistContentManager;
import com.ge.med.util.DatabaseUtil;
import com.ge.med.util.TypeConvert;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Set;

import javax.jws.WebService;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

@WebService(
        name = "ScpInfoMgmtService", 
        endpointInterface = "com.ge.med.catcorb.scpinfo.SCPInfoMgmtOperations", 
        targetNamespace = "http://med.ge.com/rispacs/")
public class ImpScpInfoMgmt implements SCPInfoMgmtOperations {
    /**
     * Generic text thrown by disSCPInfo in place of the underlying exception, which is only
     * logged.
     */
    private static final String SERVER_ERROR = Messages.getString("ServerError");

	private static final Logger logger = Logger.getLogger(ImpScpInfoMgmt.class);
	
	/**
	 * Filters with the select built from scpOb and maps columns back to fields through
	 * AttriToValScp. Any failure is logged and rethrown as ServException. The connection,
	 * statement and result set are closed in every case.
	 */
	@Override
	public ScpInfoOB[] disSCPInfo(ScpInfoOB scpOb) throws ServException {

		ValueObjParser vop = new ValueObjParser("sel");
		String disSql = vop.parse(scpOb);
		Connection con = ConnectionPool.getConnection();
		Statement stmt = null;
		ResultSet rs = null;
		ScpInfoOB[] scpInfoOb = null;
		try {
			stmt = con.createStatement();
			rs = stmt.executeQuery(disSql);
			AttriToValScp atv = new AttriToValScp();
			// resultToOBArr returns Object[], so the elements are copied one by one into a typed
			// array.
			Object[] scpObjTem = TypeConvert.resultToOBArr(rs, scpOb, atv);
			int len = scpObjTem.length;
			
			scpInfoOb = new ScpInfoOB[len];
			for(int i=0; i<len; i++) {								
				scpInfoOb[i] = (ScpInfoOB) scpObjTem[i];
			}
			
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
            throw new ServException(SERVER_ERROR);
		} finally {
			DatabaseUtil.safeCloseAll(con, stmt, rs);
		}
		return scpInfoOb;
	}

	/**
	 * Returns 1 when another row has the AE title, 0 when the row was inserted, and -1 otherwise.
	 * The early returns skip the audit event, though finally still closes the connection.
	 */
	@Override
	public int addSCPInfo(ScpInfoOB scpOb, AuditCommon auditCom) {

	    Connection con = ConnectionPool.getConnection();
	    Statement stmt = null;
	    int num = -1;
	    try {
	        ScpInfoProcess pro = new ScpInfoProcess();
	        
	        // check aetitle and port not redundant
	        int numb = pro.checkRedundant(con, scpOb);
	        if (numb > 0) {
	        	return numb;
	        }

	        // check the aetitle is not already stored
	        int verb = checkVerbrosity(scpOb.aetitle, "", con);
	        if (verb == 1) {
	        	return verb;
	        } 
	        
	        // add the auto-run script only if the port is not used by another scp
	        if (numb != -2) {
	        	addScript(scpOb);
	        }

	        // The directory and process are set up before the insert; if that fails, -1 is
	        // returned and no row is written.
	        if (!addSCPprocess(scpOb)) {
	          return -1;
	        }

	        ValueObjParser vop = new ValueObjParser("add");
	        String disSql = vop.parse(scpOb);
	        stmt = con.createStatement();
	        num = stmt.executeUpdate(disSql);
	        logger.info("user " + auditCom.username + " add a piece of scp info");
	    } catch (Exception e) {
	        logger.error(e.getMessage(), e);
	    } finally {
	        DatabaseUtil.safeCloseStatement(stmt);
	        DatabaseUtil.safeCloseConnection(con);
	    }

	    // Turns a JDBC count of 1 into the 0 success code; -1 after an exception passes through
	    // unchanged.
	    if (num == 1) {
	    	num = 0;
	    }
	    
	    AuditUtil.auditSecurityEvent(42, auditCom, 0, null, 
	            AuditUtil.OBtoPropArray(scpOb), num == 0, null);
	    
	    return num;
	}

	/**
	 * Returns false only for an unparsable port or a failed directory setup. A failed launch is
	 * just logged, so the row is still inserted.
	 */
	private boolean addSCPprocess(ScpInfoOB scpOb) {
		//run the scp instance
	    int port = getPort(scpOb.port);
        if(port == -1) {
            return false;
        }
		
		if (!createSCPdir(scpOb)) {
			return false;
		}
		
		String[] args = ImpWorklist.getCmdArgs(port);
		
		try {
			if (args != null) {
				Runtime.getRuntime().exec(args);
			}
		} catch (IOException e) {
			logger.error("failed to start worklist server", e);
		}
		return true;
	}
	
	/**
	 * The directory is the worklist root plus the AE title. For root "/wl/" and title "A" it is
	 * "/wl/A". A title such as "../x" resolves outside the root, and scpDir rejects it before
	 * anything is created.
	 */
	private boolean createSCPdir(ScpInfoOB scpOb) {
		String path = WorklistContentManager.getWorklistDBRoot() + scpOb.aetitle;
		if (scpDir(scpOb.aetitle) == null) {
			logger.error("SCP directory is not inside the worklist root: " + path);
			return false;
		}
		if (!FileUtil.createNonexistentDir(path)) {
			logger.error("Fail To Create SCP Directory: " + path);
			return false;
		}

		// create an empty lockfile inside the SCP directory
		String lockFilePath = path+"/lockfile";
		try {
            // createNewFile returns false when the lockfile already exists; that result is
            // ignored, so a reused directory still passes.
            new File(lockFilePath).createNewFile();
        } catch (IOException e1) {
            logger.error("Create 'lockfile' under '" +path +"' failed. Please create this file manually.", e1);
            return false;
        }

		logger.debug("Create SCP Directory: " + path);
		
		return true;
	}
	
	/**
	 * Add one piece of auto-run script for worklist SCP.
	 * Note: Synchronized() may be needed
	 * 
	 * @param scpOb
	 * @return false if the script could not be written, otherwise true
	 */
	private boolean addScript(ScpInfoOB scpOb) {
	    /*
	     * port 0: no auto-run script line is added.
	     */
	    if (scpOb.port.equals("0")) {
	        logger.debug("Already listening on the port.");
	        return true;
	    }

		// Reads the whole script, adds this port's command line and writes the file back. Errors
		// return false.
		logger.info("Add one piece of worklist SCP auto-run script");
		try {
			String script = WorklistContentManager.getWorklistBinRoot()+"runwlmscpfs.sh";
			if(!FileUtil.createNonexistentFile(script)) {
				return false;
			}
			// Using a set means adding the same port twice leaves one line, but HashSet order
			// means the line order in the file is not kept.
			Set<String> set = new HashSet<String>();
			BufferedReader reader = new BufferedReader(new FileReader(script));
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				if(StringUtils.isNotEmpty(line)) {
					set.add(line);
				}
			}
			reader.close();
			set.add(ImpWorklist.getCmdLine(Integer.parseInt(scpOb.port)));
			
			// FileWriter truncates the script, so every kept line is written again.
			BufferedWriter writer = new BufferedWriter(new FileWriter(script));
			for(String key : set) {
				writer.write(key);
				writer.newLine();
			}
			
			writer.flush();
			writer.close();
		} catch (FileNotFoundException e) {
			logger.error(e.getMessage(), e);
			return false;
		} catch (IOException e) {
			logger.error(e.getMessage(), e);
			return false;
		}
		return true;
	}

	/**
	 * Returns -1 if the old row can't be read, 1 if another row has the new AE title, and 0 on
	 * success. A port shared with another row does not block the update.
	 */
	@Override
	public int upSCPInfo(ScpInfoOB scpOb, AuditCommon auditCom) {
	    ScpInfoProcess pro = new ScpInfoProcess();
	    ScpInfoOB queryOb = new ScpInfoOB();
	    // Only scpId is set, so the old row is looked up by id, and element 0 is taken as that
	    // row.
	    queryOb.scpId = scpOb.scpId;
	    ScpInfoOB oldOB = null;
	    try {
			oldOB = disSCPInfo(queryOb)[0];
		} catch (ServException e1) {
			logger.error(e1.getMessage(), e1);
			return -1;
		}
	    
	    Connection con = ConnectionPool.getConnection();
	    Statement stmt = null;
        int num = -1;
	    try {
	        // aeTitleOccupied excludes this scpId, so keeping the row's own title is allowed.
	        int numb = pro.checkRedundant(con, scpOb);
	        if (numb > 0) {
	        	return numb;
	        }
	        
            ValueObjParser vop = new ValueObjParser("up");
            String disSql = vop.parse(scpOb);
            stmt = con.createStatement();
	        num = stmt.executeUpdate(disSql);
	        logger.info("user " + auditCom.username + " modify a piece of scp info");
	    } catch (Exception e) {
	        logger.error(e.getMessage(), e);
	    } finally {
           DatabaseUtil.safeCloseStatement(stmt);
           DatabaseUtil.safeCloseConnection(con);
	    }
	    
        if (num == 1) {
        	num = 0;
        }
        
	    // Runs only when the database update succeeded, so the file system follows the row.
	    if (num == 0) {
	    	updateWLServer(scpOb, oldOB);
	    }

	    AuditUtil.auditSecurityEvent(43, auditCom, 0, null, 
	            AuditUtil.OBtoPropArray(scpOb), num == 0, null);
	    
		return num;
	}

	/**
	 * Renames the old AE directory to the new title, or creates the new one when the old directory
	 * is missing. An out-of-root new title is only logged. Example with no other rows: port 104
	 * becomes 105, the 104 script line is dropped, and a 105 process is started and its line
	 * added.
	 */
	private void updateWLServer(ScpInfoOB scpOb, ScpInfoOB oldOb) {
		//rename directory;
		File dir = scpDir(oldOb.aetitle);
		File newDir = scpDir(scpOb.aetitle);
		if (newDir == null) {
			logger.error("SCP directory is not inside the worklist root: " + scpOb.aetitle);
		} else if (dir != null && dir.isDirectory()) {
			// The target is the same root-plus-title path that scpDir accepted as newDir.
			dir.renameTo(new File(WorklistContentManager.getWorklistDBRoot()+scpOb.aetitle));
		} else {
			FileUtil.createNonexistentDir(WorklistContentManager.getWorklistDBRoot()+scpOb.aetitle);
		}
		
		// An unparsable old port ends here, after the directory step has already run.
		int oldport = getPort(oldOb.port);
		if(oldport == -1) {
		    return;
		}
		
        ScpInfoProcess pro = new ScpInfoProcess();
        Connection con = ConnectionPool.getConnection();
        try {
    		//check whether the old port is occupied
            if (!pro.portOccupied(con, oldOb.scpId, oldOb.port)) {
                removeScript(oldport);
            }
    		
    		//check whether the new port is occupied, if no, start the new worklsit
    		int port = getPort(scpOb.port);
    	    if(port == -1) {
    	        return;
    	    }
    		
            if (!pro.portOccupied(con, scpOb.scpId, scpOb.port)) {
        		String[] args = ImpWorklist.getCmdArgs(port);
        		try {
        			Runtime.getRuntime().exec(args);
        		} catch (IOException e) {
        			logger.error(e.getMessage(), e);
        		}
        		
        		addScript(scpOb);
            }
        } finally {
            DatabaseUtil.safeCloseConnection(con);
        }
	}

	/**
	 * Returns 0 when a row was deleted and -1 when none matched or on error. It returns -2 when
	 * the database reports vendor code 1217 or 1451.
	 */
	@Override
	public int delSCPInfo(ScpInfoOB scpOb, AuditCommon auditCom) {
	    ValueObjParser vop = new ValueObjParser("del");
	    String disSql = vop.parse(scpOb);
	    Connection con = ConnectionPool.getConnection();
	    Statement stmt = null;
        int num = -1;
	    try {
	        stmt = con.createStatement();
	        num = stmt.executeUpdate(disSql);
	        // Zero rows becomes -1, so the file cleanup is skipped and the audit records a
	        // failure.
	        if (num == 0) {
	        	num = -1;
	        }
	        logger.info("user " + auditCom.username + " delete a piece of scp info");
	    } catch (SQLException e) {
	        logger.error(e.getMessage(), e);
	        if (e.getErrorCode() == 1217 || e.getErrorCode() == 1451) {
	            num = -2;
	        }
	    } finally {
	        DatabaseUtil.safeCloseStatement(stmt);
	        DatabaseUtil.safeCloseConnection(con);
	    }

	    if (num == 1) {
	    	num = 0;
	    }
	    
	    // Files are removed only when a row was deleted; a count of 0 is turned into -1 above.
	    if (num >= 0) {
	    	deleteWLServer(scpOb);
	    }

	    AuditUtil.auditSecurityEvent(44, auditCom, 0, null, 
	            AuditUtil.OBtoPropArray(scpOb), num == 0, null);
	    
		return num;
	}

	/**
	 * Moves each entry of the AE directory into the "removed" folder under the root, then deletes
	 * the directory. Last, it drops the port's script line if no remaining row uses that port.
	 */
	private void deleteWLServer(ScpInfoOB scpOb) {
		//delete directory;
		File dir = scpDir(scpOb.aetitle);
		if (dir != null) {
			// mkdirs creates the "removed" folder only when it is absent.
			new File(WorklistContentManager.getWorklistDBRoot()+"removed").mkdirs();
			File[] files = dir.listFiles();
			if (files != null) {
				for(int i=0; i<files.length; i++) {
					files[i].renameTo(new File(WorklistContentManager.getWorklistDBRoot()+"removed/"+files[i].getName()));
				}
			}
			
			// File.delete removes only an empty directory, so the directory stays if any entry was
			// not moved.
			dir.delete();
		} else {
			logger.error("SCP directory is not inside the worklist root: " + scpOb.aetitle);
		}
		
		int port = getPort(scpOb.port);
        if(port == -1) {
            return;
        }

        ScpInfoProcess pro = new ScpInfoProcess();
        Connection con = ConnectionPool.getConnection();
        try {
		    //check whether the port still occupied, if no, remove the worklist server from script.
            if (!pro.portOccupied(con, scpOb.scpId, scpOb.port)) {
                removeScript(port);
            }
        } finally {
            DatabaseUtil.safeCloseConnection(con);
        }
	}

	/**
	 * Mirror of addScript. The line must match getCmdLine(port) exactly, and errors are only
	 * logged.
	 */
	private void removeScript(int port) {
		try {
			String script = WorklistContentManager.getWorklistBinRoot()+"runwlmscpfs.sh";
			if(!FileUtil.createNonexistentFile(script)) {
				return;
			}
			Set<String> set = new HashSet<String>();
			BufferedReader reader = new BufferedReader(new FileReader(script));
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				if(StringUtils.isNotEmpty(line)) {
					set.add(line);
				}
			}
			reader.close();
			// Removing a line that isn't present leaves the set unchanged.
			set.remove(ImpWorklist.getCmdLine(port));
			
			BufferedWriter writer = new BufferedWriter(new FileWriter(WorklistContentManager.getWorklistBinRoot()+"runwlmscpfs.sh"));
			for(String key : set) {
				writer.write(key);
				writer.newLine();
			}
			
			writer.flush();
			writer.close();
		} catch (FileNotFoundException e) {
			logger.error(e.getMessage(), e);
		} catch (IOException e) {
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * Check whether aetitle is redandency . if so return 1.
	 * 
	 * @param aetitle
	 * @param id
	 * @param con
	 * @return If aetitle is existed return 1.
	 */
	private int checkVerbrosity(String aetitle, String id, Connection con) {
		String sql = "";
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// A null id is handled like an empty one, so the query filters on the AE title alone.
		if (id == null) {
			id = "";
		}

		if (StringUtils.isEmpty(id)) {
			sql = "select aetitle from " + "scpinfo where "
					+ "aetitle=?";
		} else {
			sql = "select aetitle from " + "scpinfo where "
					+ "aetitle=? and " + "scpid!=?";
		}
		int num = 0;
		try {
			stmt = con.prepareStatement(sql);
			// String.valueOf turns a null title into the text "null".
			stmt.setString(1, String.valueOf(aetitle));
			if (StringUtils.isNotEmpty(id)) {
				stmt.setString(2, id);
			}
			rs = stmt.executeQuery();
			if (rs.next()) {
				num = 1;
			}
		} catch (Exception e) {
			// On error this returns 0, so a failed lookup counts as "not found".
			logger.error(e.getMessage(), e);
			return num;
		} finally {
			DatabaseUtil.safeCloseResultSet(rs);
			DatabaseUtil.safeCloseStatement(stmt);
		}

		return num;
	}
	
	/**
	 * Returns root plus title only when its canonical path lies strictly below the canonical root;
	 * otherwise it returns null. An empty root resolves to the current directory. Canonical paths
	 * resolve ".." and symbolic links, so "../x" under "/wl/" gives "/x", which is rejected.
	 */
	private static File scpDir(String aetitle) {
		String root = WorklistContentManager.getWorklistDBRoot();
		File dir = new File(root + aetitle);
		try {
			String base = new File(StringUtils.isEmpty(root) ? "." : root).getCanonicalPath();
			// The trailing separator stops "/wlx" from matching the root "/wl".
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			String target = dir.getCanonicalPath();
			// The length check rejects the root itself, such as an empty title giving "/wl".
			return target.startsWith(prefix) && target.length() > prefix.length() ? dir : null;
		} catch (IOException e) {
			logger.error(e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Returns -1 for null, non-numeric or out-of-range text. Callers treat -1 as "skip the port
	 * work".
	 */
	private int getPort(String portStr) {
        try {
            return Integer.parseInt(portStr);
        } catch (NumberFormatException e) {
            logger.error("Worklist port too huge: " + portStr, e);
            return -1;
        }
	}
	
	/**
	 * Manual check that writes a port 5901 line into the real script.
	 */
	private static void testAddScript() {
		ScpInfoOB scp = new ScpInfoOB("123456", "InternalFuncTest", "10.0.0.1", "5901", "c:\\temp\\test.bat");
		ImpScpInfoMgmt man = new ImpScpInfoMgmt();
		man.addScript(scp);
	}
	
	/**
	 * Launches processes for ports 5901 and 6903 under the same AE title, so the second call
	 * reuses the existing directory.
	 */
	private static void testAddSCPprocess() {
		ScpInfoOB scp = new ScpInfoOB("123456", "InternalFuncTest", "10.0.0.1", "5901", "c:\\temp\\test.bat");
		ImpScpInfoMgmt man = new ImpScpInfoMgmt();
		man.addSCPprocess(scp);

		ScpInfoOB scp1 = new ScpInfoOB("123456", "InternalFuncTest", "10.0.0.1", "6903", "c:\\temp\\test.bat");
		man.addSCPprocess(scp1);
	}
	
	/**
	 * Initializes the connection pool before the manual checks run.
	 */
	private static void setUp() {
		ConnectionPool.initConnectionPool();
	}
	
	/**
	 * Runs the manual checks against the configured worklist roots.
	 */
	public static void main(String[] args) {
		setUp();
		testAddScript();
		testAddSCPprocess();
	}

}
