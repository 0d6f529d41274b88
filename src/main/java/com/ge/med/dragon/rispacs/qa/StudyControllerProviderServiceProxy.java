/*
 * Hands out a JDK dynamic proxy around one ImpStudyControllerProviderWrappedService that retries
 * every interface call. getServiceProxy creates the proxy on first use and returns the same object
 * afterwards. invoke forwards each call to the stored target and pauses two seconds after each
 * failed attempt. All state is static, so the process shares one proxy, one target and one handler
 * instance.
 */
package com.ge.med.dragon.rispacs.qa;

import com.ge.med.dragon.rispacs.qa.studycontrollerprovider.IStudyControllerProviderWrappedService;
import com.ge.med.dragon.rispacs.qa.studycontrollerprovider.imp.ImpStudyControllerProviderWrappedService;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.apache.log4j.Logger;

public final class StudyControllerProviderServiceProxy implements
		InvocationHandler {
	private static final Logger logger = Logger
			.getLogger(StudyControllerProviderServiceProxy.class);
	private static Object proxy;
	private static StudyControllerProviderServiceProxy instance;
	private static Object target;
	private static IStudyControllerProviderWrappedService service = new ImpStudyControllerProviderWrappedService();
	private int retryTimes = 3;
	static {
		instance = new StudyControllerProviderServiceProxy();
	}

	private StudyControllerProviderServiceProxy() {
		// getRetryTimes returns this same field, so the count stays at 3.
		retryTimes = getRetryTimes();
	}

	public static IStudyControllerProviderWrappedService getServiceProxy() {
		return (IStudyControllerProviderWrappedService) getSingleProxy(service);
	}

	private static Object getSingleProxy(Object obj) {
		// The first call fixes the target; later arguments are ignored once proxy exists.
		if (null == proxy) {
			target = obj;
			proxy = Proxy.newProxyInstance(target.getClass().getClassLoader(),
					target.getClass().getInterfaces(), instance);
		}

		return proxy;
	}

	/**
	 * 调用目标服务，失败时等待后重试，最后一次失败则抛出异常
	 */
	@Override
	public Object invoke(Object proxy, Method method, Object[] args)
			throws Throwable {
		Object result = null;
		// With 3 tries, i runs 2, 1, 0, giving up to three calls with two 2-second pauses between
		// them; the third failure is wrapped in a new Exception and thrown.
		for (int i = retryTimes - 1; i >= 0; i--) {
			try {
				result = method.invoke(target, args);
				return result;
			} catch (InvocationTargetException ite) {
				if (i == 0) {
					logger.warn("StudyController webservice is invalid.");
					throw new Exception(ite.getMessage(), ite);
				}

			} catch (Exception e) {
				if (i == 0) {
					logger.error("WebService Invocation Error:"
							+ method.getName(), e);
					throw new Exception(e.getMessage(), e);					
				}

			}
			try {
				// This is reached only after a failure with tries left; an interrupt is logged,
				// and the next attempt starts at once.
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				logger.error(e.getMessage(), e);
			}


		}
		// This is reached only when retryTimes is 0 or less, so no call is made and null is
		// returned.
		return result;

	}

	private int getRetryTimes() {
		return retryTimes;
	}

}
