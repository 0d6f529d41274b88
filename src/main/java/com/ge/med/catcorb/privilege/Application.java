/*
 * Wraps a RawApplication: it copies the name, converts each RawModule into a Module and indexes
 * the modules by name in a Hashtable for getModule lookups.
 */
package com.ge.med.catcorb.privilege;

import java.util.Hashtable;

public class Application {
    private String name;
    private Hashtable modules;

    public Application(RawApplication application) {
        name = application.name;
        modules = new Hashtable();
        RawModule[] rawModules = application.RawModules;
        for (int i = 0; i < rawModules.length; i++) {
            RawModule rawModule = rawModules[i];
            Module mod = new Module(rawModule);
            // When two modules have the same name, the later one replaces the earlier one.
            modules.put(mod.getName(), mod);
        }
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns the live table, so changes made by callers affect getModule.
     */
    public Hashtable getModules() {
        return modules;
    }

    public Module getModule(String name) {
        return (Module) modules.get(name);
    }

    public String getName() {
        return this.name;
    }
}
