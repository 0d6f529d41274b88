/*
 * Declares two account-policy setters that take their values as strings and fail with
 * PacsException.
 */
package com.ge.med.rispacs.pacsadapter.cat;

import com.ge.med.rispacs.pacsadapter.exception.PacsException;

public interface IConfigSystem {

	void toSetAccountExpirationDays(String days) throws PacsException;
	
	void toSetAccountLockdown(String times) throws PacsException;
	
}
