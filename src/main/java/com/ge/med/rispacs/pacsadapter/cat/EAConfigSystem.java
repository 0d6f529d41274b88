package com.ge.med.rispacs.pacsadapter.cat;

import com.ge.med.rispacs.pacsadapter.exception.PacsException;

/* Class implementing IConfigSystem for EA systems. */
public class EAConfigSystem implements IConfigSystem {
	
	/* This method sets the number of days before an account expires. */
	@Override
	public void toSetAccountExpirationDays(String days) throws PacsException {
	}
	
        /* This method sets the maximum number of failed login before an account is locked down. */
	@Override
	public void toSetAccountLockdown(String times) throws PacsException {
        }	
}
