package com.ge.med.rispacs.pacsadapter.exception;

/**
* Thrown when verified images already exist.
*/

public class VerifiedImagesExistException extends PacsException{

	/**
	 * Leaves the error code at zero.
	 */
	public VerifiedImagesExistException(String in_msg){
		super(in_msg);
	}
}
