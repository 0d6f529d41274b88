package com.ge.med.dragon.rispacs.audittrail;

/**
 * 
 * IService represents service interface.
 * 
 */
public interface IService {

}
