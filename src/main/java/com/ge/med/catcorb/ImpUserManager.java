/*
 * Declares an empty public class with no fields or methods.
 */
package com.ge.med.catcorb;

public class ImpUserManager {	
}
