/*
 * File DAO for the RICHTABLE_TYPE configuration, rooted at "./config/richtable/" and using the
 * richtable level order.
 */
package com.ge.med.dragon.rispacs.configuration.impl;

public class RichtableConfigurationItemDAO extends XmlConfigurationItemDAO{

    private static final String ROOT_PATH = "./config/richtable/";
    
    public RichtableConfigurationItemDAO(){
        super(ROOT_PATH, "RICHTABLE_TYPE", new RichtableConfigurationLevelLogic());
    }
}
