package com.ge.med.dragon.rispacs.configuration.common;

/**
 * One stored value of a leveled configuration item: the level it is stored at (STATIC_LEVEL,
 * SITE_LEVEL, TERMINAL_LEVEL, USER_LEVEL ...), the owner of that level (the site, terminal or
 * user the value belongs to; null for a level that needs no owner) and the value itself.
 */
public class ConfigurationLevelValue {

    private final String level;

    private final String owner;

    /**
     * Level and owner identify where the value is stored and never change. Only the value can be
     * replaced.
     */
    private String value;

    public ConfigurationLevelValue(String level, String owner, String value) {
        this.level = level;
        this.owner = owner;
        this.value = value;
    }

    public String getLevel() {
        return level;
    }

    public String getOwner() {
        return owner;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        // Meant for logs, and the value is printed in full.
        return "ConfigurationLevelValue[level=" + level + ", owner=" + owner + ", value=" + value + "]";
    }
}
