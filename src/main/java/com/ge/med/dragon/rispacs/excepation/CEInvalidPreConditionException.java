/*
 * Checked exception that carries only a caller-supplied message and no cause.
 */
package com.ge.med.dragon.rispacs.excepation;

public class CEInvalidPreConditionException extends Exception{
	
	public CEInvalidPreConditionException(String errorMessage){
		super(errorMessage);
	}
	
}
