package com.ge.med.rispacs.pacsadapter.cat;

import com.ge.med.rispacs.pacsadapter.exception.PacsException;

/**
 * Class that implements EA support for implementing body part changes from
 * RIS.
 */

public class EAModifyBodyPart implements IModifyBodyPart {

	/**
	 * Method replacing old body part with new one.
	 * 
	 * @param oldBodyPart  Body part to replace.
	 * @param newBodyPart  New body part.
	 */
	@Override
	public void toUpdateBodyPart(String oldBodyPart, String newBodyPart) throws PacsException {
	}
}
