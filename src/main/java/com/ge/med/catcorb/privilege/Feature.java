/*
 * Subclass of BasicFeature with pass-through constructors, whose three hasPermission overrides
 * repeat the parent's logic. A check grants when any group grants the category/value or property
 * set, fails when there are no groups, and the no-argument form always grants.
 */
package com.ge.med.catcorb.privilege;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

public class Feature extends BasicFeature {
    public Feature(String name, Hashtable groups) {
        super(name, groups);
    }

    public Feature(String name) {
        super(name);
    }

    /**
     * Walks the inherited groups table and stops at the first group that grants.
     */
    @Override
    public boolean hasPermission(String category, String value) {
        Enumeration keys = groups.keys();
        while (keys.hasMoreElements()) {
            String groupName = (String) keys.nextElement();
            Group group = (Group) groups.get(groupName);
            if (group.hasPermission(category, value)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean hasPermission() {
        return true;
    }

    /**
     * Same OR over groups as above, but each group tests the whole property set at once.
     */
    @Override
    public boolean hasPermission(Properties values) {
        Enumeration keys = groups.keys();
        while (keys.hasMoreElements()) {
            String groupName = (String) keys.nextElement();
            Group group = (Group) groups.get(groupName);
            if (group.hasPermission(values)) {
                return true;
            }
        }
        return false;
    }

}
