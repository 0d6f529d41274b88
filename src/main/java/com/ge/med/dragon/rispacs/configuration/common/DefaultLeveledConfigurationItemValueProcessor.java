/*
 * Prepares the level values of leveled items around get and set. On get, it walks the item's
 * levels from its default level onward and takes the value of the first level that has a stored
 * value. On set, it clears the stored values and records the item's value under one level: the
 * first that needs no owner, or that has an owner in the context. Level order and owner lookup
 * come from the injected level logic, which defaults to DefaultRISConfigurationLevelLogic.
 */
package com.ge.med.dragon.rispacs.configuration.common;

import com.ge.med.common.configuration.impl.IConfigurationValueProcessor;
import com.ge.med.dragon.rispacs.configuration.IConfigurationlevelLogic;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class DefaultLeveledConfigurationItemValueProcessor implements
        IConfigurationValueProcessor<LeveledConfigurationItem> {

    private IConfigurationlevelLogic<LeveledConfigurationItem>configurationlevelLogic;
    
    
    public DefaultLeveledConfigurationItemValueProcessor(IConfigurationlevelLogic<LeveledConfigurationItem>configurationlevelLogic) {
        this.configurationlevelLogic=configurationlevelLogic;
    }


    public DefaultLeveledConfigurationItemValueProcessor() {
        this(new DefaultRISConfigurationLevelLogic());
    }


    @Override
    public void processValueForGet(
            LeveledConfigurationItem configurationItem,
            Map<String, Object> context) {
        if(configurationItem!=null) {
            List<ConfigurationLevelValue>persistValues=configurationItem.getPersistValues();
            List<String>levels=getConfigurationlevelLogic().getAllLevels(configurationItem);
            // Levels before the default are never consulted. Example: levels [A,B,C], default B,
            // stored values for A and C: the value of C is used. If the default level is not in
            // the list, the item's value is left unchanged.
            int index=levels.indexOf(configurationItem.getDefaultLevel());
            if(index>=0) {
                for(;index<levels.size();index ++) {
                    ConfigurationLevelValue levelValue=findbyLevelValue(persistValues, levels.get(index));
                    if(levelValue!=null) {
                        configurationItem.setValue(levelValue.getValue());
                        return;
                    }
                }
            }
        }
    }

    @Override
    public void processValueForSet(
            LeveledConfigurationItem configurationItem,
            Map<String, Object> context) {
        if(configurationItem==null) 
            return;
        // Runs before the STATIC_LEVEL check, so keys with the prefix are always given a
        // user-level value.
        resetTheDefaultLevelForApprovedReporterCase(configurationItem);
        configurationItem.getPersistValues().clear();
        // A static item keeps an empty list of persisted values, so no level rows are written for
        // it.
        if("STATIC_LEVEL".equals(configurationItem.getDefaultLevel()))
            return;
        for(String level:getConfigurationlevelLogic().getAllLevels(configurationItem)) {
            if(getConfigurationlevelLogic().isLevelNeedOwner(level)==false) {
                configurationItem.addLevelValue(new ConfigurationLevelValue(level, null, configurationItem.getValue()));
                break;
            }
            // Fetched again for each level. A level needing an owner with none in the context is
            // skipped; if no level qualifies, nothing is persisted.
            Map<String, String>levelOwnerMap=getConfigurationlevelLogic().getLevelOwnerFromContext(configurationItem, context);
            String owner=levelOwnerMap.get(level);
            if(!StringUtils.isEmpty(owner)) {
                configurationItem.addLevelValue(new ConfigurationLevelValue(level, owner, configurationItem.getValue()));
                break;
            }            
        }
    }
    private void resetTheDefaultLevelForApprovedReporterCase(LeveledConfigurationItem configurationItem){
        String prefix = "RUNTIME_KEY";
        if(configurationItem.getKey().indexOf(prefix)==0){
            configurationItem.setCategory("RISCLIENT_CATEGORY");
            configurationItem.setDefaultLevel("USER_LEVEL");
        }
    }
    protected IConfigurationlevelLogic<LeveledConfigurationItem>getConfigurationlevelLogic() {
        return configurationlevelLogic;
    }
    
    
    /**
     * Returns the first value whose level matches, or null.
     */
    protected ConfigurationLevelValue findbyLevelValue(List<ConfigurationLevelValue>values,String level) {
        for(ConfigurationLevelValue value:values) {
            if(value.getLevel().equals(level)) {
                return value;
            }
        }
        return null;
    }

}
