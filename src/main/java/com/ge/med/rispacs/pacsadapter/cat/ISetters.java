/*
 * Declares a single setItem method taking a value, parameter values and types, and a name.
 */
package com.ge.med.rispacs.pacsadapter.cat;

public interface ISetters {

	void setItem( Object value, Object[] valueParams, String objName, Class[] paramTypes );
	
}
