/*
 * Picks one concrete factory for the whole process, using the backendPACS global property read
 * from the ClientInitiateInfo service, and hands it out through instance(). Callers then ask that
 * factory for the exam, order, matcher, catalogue-synchronization, user, staff, organization,
 * procedure-step, system and body-part objects, so the backend choice is made in one place.
 * Subclasses supply the creation methods, and the protected constructor limits construction to
 * subclasses and code in this package.
 */
package com.ge.med.rispacs.pacsadapter;

import com.ge.med.dragon.rispacs.service.ServiceFactory;
import com.ge.med.rispacs.pacsadapter.cat.IConfigOrganization;
import com.ge.med.rispacs.pacsadapter.cat.IConfigProcedureStep;
import com.ge.med.rispacs.pacsadapter.cat.IConfigStaff;
import com.ge.med.rispacs.pacsadapter.cat.IConfigSystem;
import com.ge.med.rispacs.pacsadapter.cat.IConfigUser;
import com.ge.med.rispacs.pacsadapter.cat.IModifyBodyPart;
import com.ge.med.rispacs.pacsadapter.qa.IMatcherIntegration;
import com.ge.med.rispacs.pacsadapter.qa.IOrderManIntegration;
import com.ge.med.rispacs.pacsadapter.register.IExamManIntegration;
import com.ge.med.rispacs.pacsadapter.sync.ICatSynchronization;
import com.ge.med.rispacs.registerserver.ClientInitiateInfoOperations;

/**
 * 
 * THIS CLASS IS USED TO CREATE THE APPROPRIATE FACTORY WHICH CREATES BACKEND SPECIFIC OBJECTS
 * FOR EXAM MANAGER, ORDER MANAGER, MATCHER AND CATALOGUE MANAGER 
 */
public abstract class RXServerFactory {

	/**
	 * Cached factory shared by all callers; it is set by the first call to instance() that finds a
	 * known backend name.
	 */
	private static RXServerFactory factory = null;

	public abstract IExamManIntegration 		createExamManIntegration();
	public abstract IMatcherIntegration 		createMatcherIntegration();
	public abstract IConfigUser 				createConfigUser();
	public abstract IConfigProcedureStep 		createConfigProcedureStep();	
	public abstract ICatSynchronization 		createCatSynchronization();
	public abstract IConfigSystem 				createConfigSystem();
	public abstract IOrderManIntegration 		createOrderManIntegration();
	public abstract IModifyBodyPart 			createModifyBodyPart();	
	public abstract IConfigStaff 				createConfigStaff();
	public abstract IConfigOrganization 		createConfigOrganization();
	
	protected RXServerFactory() {
	}
	
	public static RXServerFactory instance() {
	    if(factory == null) {
	        
		    ClientInitiateInfoOperations clientInitiateInfo = (ClientInitiateInfoOperations)ServiceFactory.getService("ClientInitiateInfo");
		    String backend = clientInitiateInfo.getGlobalProperty("backendPACS");
		    
		    // Names are compared after trimming and ignoring case, so " ea " selects the EA
		    // factory. If none of the four names matches, factory stays null, null is returned,
		    // and the property is read again on the next call.
		    if (backend.trim().equalsIgnoreCase("EA")) {
		        factory = new RXSEAFactory();
		    } else if (backend.trim().equalsIgnoreCase("CPACS21")) {
		        factory = new RXSCPX21Factory();
		    } else if (backend.trim().equalsIgnoreCase("GEMINI")){
		        factory = new RXSCPX30Factory();
			} else if (backend.trim().equalsIgnoreCase("IW")){
				factory = new RXSIWFactory();
		    }
	    }
	    return factory;
	}
}
