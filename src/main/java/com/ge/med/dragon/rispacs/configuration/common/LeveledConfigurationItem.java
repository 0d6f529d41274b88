/*
 * Configuration item that adds a default level, a numeric ID and a list of per-level values to the
 * inherited category, key and value. The level logic reads the default level to choose the
 * applicable levels and owners, and the file-backed DAOs fill or clear the per-level values on
 * read and save.
 */
package com.ge.med.dragon.rispacs.configuration.common;

import com.ge.med.common.configuration.ConfigurationItem;

import java.util.ArrayList;
import java.util.List;

public class LeveledConfigurationItem extends ConfigurationItem{
    
    private int itemID;
    
    private String defaultLevel;
    
    /**
     * Set again in every constructor, so each new item starts with an empty mutable list; a null
     * passed to setPersistValues makes addLevelValue throw NullPointerException.
     */
    private List<ConfigurationLevelValue> persistValues = new ArrayList<>();

    public LeveledConfigurationItem(){
        persistValues = new ArrayList<>();
    }
    
    public LeveledConfigurationItem(String key,String value){
        // Uses the category "DEFAULT" and leaves the default level null.
        this("DEFAULT", key, value);
    }
    
    public LeveledConfigurationItem(String category,String key,String value){
        super(category, key,value);
        persistValues = new ArrayList<>();
    }
    
    public LeveledConfigurationItem(String category,String key,String value,String level){
        super(category, key,value);
        this.defaultLevel = level;
        persistValues = new ArrayList<>();
    }

    public String getDefaultLevel() {
        return defaultLevel;
    }

    public void setDefaultLevel(String defaultLevel) {
        this.defaultLevel = defaultLevel;
    }

    public List<ConfigurationLevelValue> getPersistValues() {
        // Returns the live list, so changes made by callers affect this item.
        return persistValues;
    }

    public void setPersistValues(List<ConfigurationLevelValue> persistValues) {
        this.persistValues = persistValues;
    }
    
    public void addLevelValue(ConfigurationLevelValue levelValue){
        this.persistValues.add(levelValue);
    }

    public int getItemID() {
        return itemID;
    }

    public void setItemID(int itemID) {
        this.itemID = itemID;
    }
    
}
