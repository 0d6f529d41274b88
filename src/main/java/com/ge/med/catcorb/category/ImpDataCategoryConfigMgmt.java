/*
 * A web service that hands category-configuration reads and updates to
 * ImpDataCategoryConfigMgmtDAO. It turns any SQLException into a ServException carrying the
 * database message rather than a generic error text.
 */
package com.ge.med.catcorb.category;

import com.ge.med.ServException;

import java.sql.SQLException;

import javax.jws.WebService;

import org.apache.log4j.Logger;

@WebService(name = "DataCategoryConfigMgmtService",
targetNamespace = "http://med.ge.com/rispacs/",
endpointInterface = "com.ge.med.catcorb.category.DataCategoryConfigMgmtOperations"
)
public class ImpDataCategoryConfigMgmt implements DataCategoryConfigMgmtOperations {
	private static final Logger LOGGER = Logger.getLogger(ImpDataCategoryConfigMgmt.class);

	private ImpDataCategoryConfigMgmtDAO dao;

	public ImpDataCategoryConfigMgmt() {
		// One DAO instance serves every call on this service object. The DAO keeps no state
		// between calls, so sharing it needs no ordering.
		dao = new ImpDataCategoryConfigMgmtDAO();
	}

	@Override
	public DataCategoryConfigInfo[] getDataCategoryConfigArray() throws ServException {
		try {
			return dao.getDataCategoryConfigArray();
		} catch (SQLException ex) {
			// The SQL error text is logged with its stack trace and passed to the caller
			// unchanged.
			LOGGER.error(ex.getMessage(), ex);
			throw new ServException(ex.getMessage());
		}
	}

	@Override
	public void updateDataCategoryConfig(DataCategoryConfigInfo dataCategoryConfigInfo) throws ServException {
		try {
			dao.updateDataCategoryConfig(dataCategoryConfigInfo);
		} catch (SQLException ex) {
			LOGGER.error(ex.getMessage(), ex);
			throw new ServException(ex.getMessage());
		}
	}

}
