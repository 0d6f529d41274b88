package com.ge.med.dragon.rispacs.search.converter;

/**
 * This class provides common interface for create a new code converter which will change the user query
 * impl the interface and register it
 */
public interface ICodeConverter {

    /**
     * convert old code tag into new code tag
     * @throws Exception
     */
    String convertTag(String oldTagName) throws Exception;
    /**
     * convert a condition value by oldTag from user request
     * @throws Exception
     */
    String convertValues(String oldTag, String oldValues) throws Exception;


}
