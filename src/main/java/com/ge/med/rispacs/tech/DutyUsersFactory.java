/*
 * Lazily creates one shared ComGetDutyUser as the provider; refresh clears it so the next
 * getProvider builds a new one.
 */
package com.ge.med.rispacs.tech;

/**
 * 值班人员具体实现 工厂类;
 */
public class DutyUsersFactory {
	
	private static IDutyUsersProvider provider = null;
	
	/**
	 * 返回值班人员的实现(首次调用时创建)
	 * @return
	 */
	public static IDutyUsersProvider getProvider() {
		if (provider == null) {
			provider = new ComGetDutyUser();
		}
		return provider;
	}
	
	public static void refresh() {
		provider = null;
	}
	
}
