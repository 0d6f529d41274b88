/*
 * The body part update is empty, so both descriptions are ignored and the call always returns
 * normally.
 */
package com.ge.med.rispacs.pacsadapter.cat;

import com.ge.med.rispacs.pacsadapter.exception.PacsException;

public class IWModifyBodyPart implements IModifyBodyPart {

	@Override
	public void toUpdateBodyPart(String oldBodyPartDescription,
			String newBodyPartDescription) throws PacsException {
	}

	
}
