/*
 * Routes configuration reads and writes to the right store. File lookups go straight to
 * PropertyUtil. The global keys HospitalId, ServerType and HAServerType, matched ignoring case, go
 * to GlobeConfigUtil, and every other global key goes to the properties configuration manager.
 */
package com.ge.med.util;

import com.ge.med.common.configuration.impl.validator.exception.IllegalConfigurationItemValueException;
import com.ge.med.dragon.rispacs.configuration.ConfigurationBuilder;

import org.apache.log4j.Logger;

/**
 * 描述: 配置参数工具类
 * 
 */
public class ConfigUtil {
    private static final Logger logger = Logger.getLogger(ConfigUtil.class);
    
    /**
     * 根据key值获取配置文件中对应的value值
     * 
     * @param propFile  : 配置文件名
     * @param propKey   : 配置文件中配置条目名称
     * @return          : 配置文件中配置条目的值
     */
    public static String getPropertyValue(String propFile, String propKey) {
        return PropertyUtil.getPropertyValue(propFile, propKey);
    }
    
    public static Object setPropertyValue(String propFile, String propKey, String propValue) {
        return PropertyUtil.setPropertyValue(propFile, propKey, propValue);
    }
    
    /**
     * 根据key值获取全局配置中对应的value值
     * 
     * @param key  全局配置条目名称
     * @return     全局配置条目的值
     */
    public static String getGlobalPropertyValue(String key){
        // A failure in either store is logged and returned as null, so the result alone cannot
        // tell a failed read from a null value.
        try {
            if("HospitalId".equalsIgnoreCase(key) 
                    || "ServerType".equalsIgnoreCase(key)
                    || "HAServerType".equalsIgnoreCase(key)){
                return GlobeConfigUtil.getGlobalPropertyValue(key);
            }else{
                return ConfigurationBuilder.buildPropertiesConfigurationManager().getValue(key);
            }
        }catch (Exception e) {
            logger.error(e.getMessage(),e);
            return null;
        }
    }

    
    public static Object setGlobalPropertyValue(String key, String value) 
        throws IllegalConfigurationItemValueException {
        // The previous value is read first through the same routing so it can be returned; if that
        // read fails, null is returned while the write still goes ahead.
        String oldValue = getGlobalPropertyValue(key);
        if("HospitalId".equalsIgnoreCase(key) 
                || "ServerType".equalsIgnoreCase(key)
                || "HAServerType".equalsIgnoreCase(key)){
            GlobeConfigUtil.setGlobalPropertyValue(key, value);
        }else{
            // Exceptions from either write are not caught here and reach the caller.
            ConfigurationBuilder.buildPropertiesConfigurationManager().setValue(key, value);
        }
        return oldValue;
    }
}
