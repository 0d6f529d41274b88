/*
 * Publishes print-rule operations as a JAX-WS web service, with PrintServiceOperations as the
 * endpoint interface, and hands each call to the PrintRuleData singleton. Writes catch
 * SQLException, log it with its stack trace, and rethrow it as a ServException that holds only the
 * message. Reads return the data layer's result directly.
 */
package com.ge.med.dragon.rispacs.print;

import com.ge.med.ServException;
import com.ge.med.dragon.rispacs.print.data.PrintRuleData;

import java.sql.SQLException;

import javax.jws.WebService;

import org.apache.log4j.Logger;

@WebService(name = "PrintService", endpointInterface = "com.ge.med.dragon.rispacs.print.PrintServiceOperations", targetNamespace = "http://service.example/rispacs/")
public class ImpPrintService implements PrintServiceOperations {

    private static final Logger LOGGER = Logger.getLogger(ImpPrintService.class);

	/**
	 * A SQLException is logged and rethrown as ServException, so the caller sees a fault when the
	 * insert failed.
	 */
	@Override
	public void createPrintRule(PrintRule rule) throws ServException {
		try {
			PrintRuleData.getInstance().insertPrintRule(rule);
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(e.getMessage());
		}
	}

	/**
	 * Same as create: an update failure is rethrown.
	 */
	@Override
	public void updatePrintRule(PrintRule rule) throws ServException {
		try {
			PrintRuleData.getInstance().updatePrintRule(rule);
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(e.getMessage());
		}
	}

	/**
	 * Same as create: a delete failure is rethrown.
	 */
	@Override
	public void deletePrintRule(int ruleID) throws ServException {
		try {
			PrintRuleData.getInstance().deletePrintRule(ruleID);
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			throw new ServException(e.getMessage());
		}
	}

	/**
	 * The reads have no try block, so the arrays or the rule come back as the data layer builds
	 * them, and any ServException it throws reaches the caller unchanged.
	 */
	@Override
	public PrintRule[] getPrintRuleList() throws ServException {
		return PrintRuleData.getInstance().getPrintRuleList();
	}
	
	@Override
	public PrintRule[] getActivePrintRuleList() throws ServException {
		return PrintRuleData.getInstance().getActivePrintRuleList();
	}

	@Override
	public PrintRule getPrintRule(int ruleID) throws ServException {
		return PrintRuleData.getInstance().getPrintRule(ruleID);
	}
	
}
