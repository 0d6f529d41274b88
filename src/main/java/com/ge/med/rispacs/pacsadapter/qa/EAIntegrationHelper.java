/*
 * Empty class with no declared members; only the implicit constructor exists.
 */
package com.ge.med.rispacs.pacsadapter.qa;

public class EAIntegrationHelper {

}
