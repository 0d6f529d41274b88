/*
 * Wraps every call on the PC provider service in a JDK dynamic proxy that retries failed calls and
 * turns failures into PCException. A static block builds one ImpPCProviderWrappedService and one
 * handler, whose retry count comes from PC.RetryTimes; getServiceProxy lazily builds a single
 * proxy over all interfaces of that service. When the last attempt fails, invoke logs the error,
 * clears PCManagerThread's alive flag if the service method itself threw, and throws.
 */
package com.ge.med.dragon.rispacs.pcws;

import com.ge.med.dragon.rispacs.model.pc.PCException;
import com.ge.med.dragon.rispacs.pcws.pcprovider.IPCProviderWrappedService;
import com.ge.med.dragon.rispacs.pcws.pcprovider.imp.ImpPCProviderWrappedService;
import com.ge.med.util.ConfigUtil;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.apache.log4j.Logger;

/**
 * 用于动态代理 PACS PCProvider 接口WebService方法调用的异常处理.
 *
 */
public final class PCProviderServiceProxy implements InvocationHandler
{
    private static final Logger logger = Logger.getLogger(PCProviderServiceProxy.class);

    private static Object proxy;

    private static PCProviderServiceProxy instance;

    private static Object target;

    private static IPCProviderWrappedService service;
    /**
     * The default of 3 is set before the constructor calls getRetryTimes, so it stays when
     * PC.RetryTimes is unset.
     */
    private int retryTimes = 3;

    static
    {
        service = new ImpPCProviderWrappedService();
        instance = new PCProviderServiceProxy();
    }

    private PCProviderServiceProxy()
    {
        this.retryTimes = this.getRetryTimes();
    }

    public static IPCProviderWrappedService getServiceProxy()
    {
        return (IPCProviderWrappedService) getSingleProxy(service);
    }

    private static Object getSingleProxy(Object obj)
    {
        if (null == proxy)
        {
            target = obj;
            proxy = Proxy.newProxyInstance(target.getClass().getClassLoader(), target.getClass().getInterfaces(), instance);
        }
        return proxy;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
    {
        Object result = null;
        // i counts the attempts left: with 3 it runs 2, 1, 0 and throws only when the attempt at 0
        // fails, after at most two 2-second pauses. With 0 or less no call is made and null is
        // returned.
        for (int i = retryTimes - 1; i >= 0; i--)
        {
            try
            {
                result = method.invoke(target, args);
                break;
            }
            catch (InvocationTargetException e)
            {
                if (i == 0)
                {
                    Throwable cause = e.getTargetException();
                    if (!(cause instanceof PCException))
                    {
                        logger.error("WebService Invocation Error:" + method.getName(), cause);
                        PCManagerThread.setPCServerAlive(false);
                        throw new PCException(cause.getMessage(), e);
                    }
                    PCException pcException = (PCException) cause;
                    logger.error("WebService[" + method.getName() + "] Invocation Error," + "error message[" + pcException.getErrMsg() + "]," + "error parameters[" + pcException.getErrParams() + "]", e);
                    PCManagerThread.setPCServerAlive(false);
                    // The new PCException keeps the message, code, error message and parameters of
                    // the one the service threw.
                    throw new PCException(pcException.getMessage(), pcException.getErrCode(), pcException.getErrMsg(), pcException.getErrParams());
                }
            }
            catch (Exception e)
            {
                // Reflection failures other than a thrown target, such as illegal access, are
                // rethrown without touching the alive flag.
                if (i == 0)
                {
                    logger.error("WebService Invocation Error:" + method.getName(), e);
                    throw new PCException(e.getMessage(), e);
                }
            }
            try
            {
                Thread.sleep(2000);
            }
            catch (InterruptedException e)
            {
                // An interrupted pause is logged and the next attempt still runs.
                logger.error(e.getMessage(), e);
            }
        }
        return result;
    }

    private int getRetryTimes()
    {
        String property = ConfigUtil.getGlobalPropertyValue("PC.RetryTimes");
        if (property != null)
        {
            retryTimes = Integer.parseInt(property);
        }
        logger.info("getRetryTimes=" + retryTimes);
        return retryTimes;
    }

}
