/*
 * Declares one operation that replaces an old body part description with a new one.
 */
package com.ge.med.rispacs.pacsadapter.cat;

import com.ge.med.rispacs.pacsadapter.exception.PacsException;

public interface IModifyBodyPart {
	
	void toUpdateBodyPart(String oldBodyPartDescription, String newBodyPartDescription) throws PacsException;
	
}
