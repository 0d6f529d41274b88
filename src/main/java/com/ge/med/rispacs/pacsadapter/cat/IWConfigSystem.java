/*
 * Both account-policy setters are empty, so the given days and times values are ignored.
 */
package com.ge.med.rispacs.pacsadapter.cat;

import com.ge.med.rispacs.pacsadapter.exception.PacsException;

public class IWConfigSystem implements IConfigSystem {

	@Override
	public void toSetAccountExpirationDays(String days) throws PacsException {
	
	}

	@Override
	public void toSetAccountLockdown(String times) throws PacsException {
		
	}
	
}
