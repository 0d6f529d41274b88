package com.ge.med.dragon.rispacs.integration.riserver;

import com.ge.med.util.ConfigUtil;

import org.apache.commons.lang.StringUtils;
import org.apache.cxf.frontend.ClientProxyFactoryBean;

/**
 * Creates SOAP clients of the services that outside servers (the print server, the archive's
 * study controller) offer to RIS. The address of each service is a global property.
 */
final class RIServerClientFactory {

	private RIServerClientFactory() {
	}

	/**
	 * @return null when the address property is not set
	 */
	static <T> T createClient(Class<T> serviceInterface, String addressProperty) {
		// The address is trimmed, so an unset property and one holding only spaces both give null.
		String address = StringUtils.trimToEmpty(ConfigUtil.getGlobalPropertyValue(addressProperty));
		if (address.length() == 0) {
			return null;
		}
		ClientProxyFactoryBean factory = new ClientProxyFactoryBean();
		factory.setServiceClass(serviceInterface);
		factory.setAddress(address);
		// Each call builds a new proxy; the senders keep the one they get.
		return serviceInterface.cast(factory.create());
	}
}
