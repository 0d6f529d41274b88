/*
 * Type manager for leveled configuration items that stamps each item it creates from a raw value
 * with one default level fixed at construction. The caller either supplies the item and
 * validation-rule DAOs, or gives a configuration type, from which a leveled item DAO using the
 * default level logic and a validator DAO are built.
 */
package com.ge.med.dragon.rispacs.configuration.common;

import com.ge.med.common.configuration.impl.AbstractConfigurationTypeManager;
import com.ge.med.common.configuration.impl.common.DefaultConfigurationValidatorDAO;
import com.ge.med.common.configuration.impl.dao.IConfigurationItemDAO;
import com.ge.med.common.configuration.impl.dao.IConfigurationValidationRuleDAO;

import java.util.Map;

public class DefaultRISConfigurationTypeManager  extends AbstractConfigurationTypeManager<LeveledConfigurationItem>{

    private String defaultLevel;
    
    public DefaultRISConfigurationTypeManager(IConfigurationItemDAO<LeveledConfigurationItem> itemDAO,
            IConfigurationValidationRuleDAO<LeveledConfigurationItem> validationRuleDAO,String defaultLevel) {
        super(itemDAO, validationRuleDAO);
        this.defaultLevel = defaultLevel;
    }
    
    public DefaultRISConfigurationTypeManager(String configurationType,String defaultLevel) {
        // The validator DAO goes through a raw cast to fit the generic validation-rule parameter.
        super(new DefaultLeveledConfigurationItemDAO(configurationType,new DefaultRISConfigurationLevelLogic()),(IConfigurationValidationRuleDAO) new DefaultConfigurationValidatorDAO(configurationType));
        this.defaultLevel = defaultLevel;
    }

    @Override
    public LeveledConfigurationItem createItemByValue(String category, String key, String value,
            Map<String, Object> context) {
        // The context is ignored, and the level is the constructor value, which may be null.
        return new LeveledConfigurationItem(category,key,value,defaultLevel);
    }
    
}
