package com.ge.med.dragon.rispacs.management;

import java.lang.reflect.Constructor;

import org.apache.log4j.Logger;

/**
 * factory of creating runnable by runnableClass's default empty constructor. if
 * thread object need a parameter constructor, it should be avoid to use this
 * class.
 * 
 */
public class SimpleRunnableClassFactoryImp<T extends Runnable> implements
        IRunnableFactory<T> {

    private static final Logger LOGGER = Logger
            .getLogger(SimpleRunnableClassFactoryImp.class);

    private Class<? extends T> clazz;

    public SimpleRunnableClassFactoryImp(Class<T> clazz) {
        this.clazz = clazz;
    }

    /**
     * Returns null when the class has no public no-argument constructor or construction fails; the
     * monitoredThread argument is not used.
     */
    public T create(IMonitoredThread monitoredThread) {
        try {
            Constructor<? extends T> constructor = clazz.getConstructor();
            if (!constructor.isAccessible()) {
                constructor.setAccessible(true);
            }
            return constructor.newInstance();
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            return null;
        }
    }
}
