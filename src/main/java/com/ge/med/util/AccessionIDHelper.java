/*
 * Provides one shared entry point for generating accession IDs and chooses the generator
 * implementation on first use. getGenerator creates it lazily through newAccessionNumberGenerator,
 * which reads the extension XML for a class configured against the AccessionNumberGenerator
 * interface and otherwise uses AccessionNumberGeneratorImpl. The chosen generator is cached in the
 * singleton for later calls.
 */
package com.ge.med.util;

import com.ge.med.extend.util.ImplementationExtendXMLReader;

import java.sql.Connection;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public final class AccessionIDHelper{
	
    private static final Logger LOGGER = Logger.getLogger(AccessionIDHelper.class);
    
    private static final AccessionIDHelper INSTANCE = new AccessionIDHelper();
    
    private AccessionNumberGenerator generator;
    
    private AccessionIDHelper(){
    }
    
    public static AccessionIDHelper getInstance(){
        return INSTANCE;
    }
    
    public String generateAccessionID(String examid, Connection con){
        return this.getGenerator().generate(examid, con);
    }
    
    private AccessionNumberGenerator getGenerator(){
        if(null == this.generator){
            this.generator = newAccessionNumberGenerator();
        }
        return this.generator;
    }
    
    private AccessionNumberGenerator newAccessionNumberGenerator(){
        ImplementationExtendXMLReader reader = 
            ImplementationExtendXMLReader.newInstanceFromFile("./config/extends/ImplementationExtend.xml");
        String extendClass = 
            reader.getImplementationClassOf(AccessionNumberGenerator.class.getName());
        // A blank entry or any of the three reflection failures leads to the default
        // implementation. A configured class needs a public no-argument constructor for
        // newInstance to succeed.
        if(StringUtils.isNotBlank(extendClass)){
            try {
                return (AccessionNumberGenerator)Class.forName(extendClass).newInstance();
            } catch (InstantiationException e) {
                LOGGER.error(e.getMessage(), e);
            } catch (IllegalAccessException e) {
                LOGGER.error(e.getMessage(), e);
            } catch (ClassNotFoundException e) {
                LOGGER.error(e.getMessage(), e);
            }
        }
        return new AccessionNumberGeneratorImpl();
    }
    

}
