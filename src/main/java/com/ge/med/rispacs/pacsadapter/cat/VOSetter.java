/*
 * Calls a public method on an object by name and parameter types through reflection, and keeps the
 * return value for getResult. Failures are only logged, and result keeps its previous value.
 */
package com.ge.med.rispacs.pacsadapter.cat;

import java.lang.reflect.Method;

import org.apache.log4j.Logger;

/**
 * Invokes methods on value objects by reflection and keeps the last result.
 *
 */
public class VOSetter implements ISetters {
    private static final Logger logger = Logger.getLogger(VOSetter.class);
    protected Object result;

    @Override
    public void setItem(Object instance, Object[] params, String methodName, Class[] paramClz) {
        Class clz = instance.getClass();
        try {
            Method method = clz.getMethod(methodName, paramClz);
            result = method.invoke(instance, params);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    public Object getResult() {
        return result;
    }
}
