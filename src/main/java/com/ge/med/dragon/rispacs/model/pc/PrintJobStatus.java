package com.ge.med.dragon.rispacs.model.pc;

/**
 * Codes of the print (PC) integration: the error codes of PCException and the printer statuses the
 * print server reports.
 */
public final class PrintJobStatus {

	/**
	 * Why a call of the print integration failed.
	 */
	public static final class ErrorCode {
		/** The RIS database could not be read or written. */
		public static final int SQL_EXCEPTION = 1;

		/** The print server could not be reached or refused the call. */
		public static final int SOAP_EXCEPTION = 2;

		private ErrorCode() {
		}
	}

	/**
	 * The position decides the stored code: index 0 is code 1, and so on. Reordering or inserting
	 * an entry changes what Printer.Status means.
	 */
	private static final String[] PRINTER_STATUSES = { "Normal", "Failure", "Warning", "Pause" };

	private PrintJobStatus() {
	}

	/**
	 * The printer status as stored in Printer.Status: 1 Normal, 2 Failure, 3 Warning, 4 Pause (the
	 * name matched without regard to case); -1 for any other text. 0 is no status: the printer
	 * queries (PrinterTM, AutoPrintRuleTM) take a printer whose Status is 0 as not valid.
	 */
	public static int convertPrinterStatus(String printerStatus) {
		if (printerStatus != null) {
			for (int i = 0; i < PRINTER_STATUSES.length; i++) {
				// Blanks around the name are ignored, so " warning " gives 3.
				if (PRINTER_STATUSES[i].equalsIgnoreCase(printerStatus.trim())) {
					return i + 1;
				}
			}
		}
		// Null also gives -1, and 0 is never returned.
		return -1;
	}
}
