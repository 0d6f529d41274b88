/*
 * Factory variant whose configuration, body-part and synchronization objects are all VO21
 * instances built on one shared VOFactory, and whose callable is a CPX21RIFCallable.
 */
package com.ge.med.rispacs.pacsadapter;

import com.ge.med.rispacs.pacsadapter.cat.AbstractVOFactory;
import com.ge.med.rispacs.pacsadapter.cat.IConfigOrganization;
import com.ge.med.rispacs.pacsadapter.cat.IConfigProcedureStep;
import com.ge.med.rispacs.pacsadapter.cat.IConfigStaff;
import com.ge.med.rispacs.pacsadapter.cat.IConfigSystem;
import com.ge.med.rispacs.pacsadapter.cat.IConfigUser;
import com.ge.med.rispacs.pacsadapter.cat.IModifyBodyPart;
import com.ge.med.rispacs.pacsadapter.cat.VO21;
import com.ge.med.rispacs.pacsadapter.cat.VOFactory;
import com.ge.med.rispacs.pacsadapter.cpacs.AbstractCPXRIFCallable;
import com.ge.med.rispacs.pacsadapter.cpacs.CPX21RIFCallable;
import com.ge.med.rispacs.pacsadapter.sync.CatCPXSynchronization;
import com.ge.med.rispacs.pacsadapter.sync.ICatSynchronization;

/**
 * 类 <code>RXSCPX21Factory</code> 的说明：
 * 
 * CPACS2.1适配方法工厂
 * 
 */
public class RXSCPX21Factory extends RXSCPXFactory {

	/**
	 * Sets the inherited abstractVOFactory before any create method can run, so every VO21 from
	 * this instance shares one VOFactory.
	 */
	public RXSCPX21Factory() {
		abstractVOFactory = createVOFactory();
	}

	@Override
	public IConfigUser createConfigUser() {
		// VO21 serves every configuration interface here; each call returns a new object.
		return new VO21(abstractVOFactory);
	}

	@Override
	public IConfigProcedureStep createConfigProcedureStep() {
		return new VO21(abstractVOFactory);
	}

	@Override
	public IConfigSystem createConfigSystem() {
		return new VO21(abstractVOFactory);
	}

	@Override
	public AbstractVOFactory createVOFactory() {
		return new VOFactory();
	}

	@Override
	public ICatSynchronization createCatSynchronization() {
		// The synchronizer wraps its own fresh VO21 rather than one returned by another method.
		return new CatCPXSynchronization(new VO21(abstractVOFactory));
	}

	@Override
	public IModifyBodyPart createModifyBodyPart() {
		return new VO21(abstractVOFactory);
	}

	@Override
	public AbstractCPXRIFCallable createRIFCallable() {
		// A new callable on each call; the parent hands it to the exam, matcher and order
		// integrations.
		return new CPX21RIFCallable();
	}

	@Override
	public IConfigStaff createConfigStaff() {
		return new VO21(abstractVOFactory);
	}

	@Override
	public IConfigOrganization createConfigOrganization() {
		return new VO21(abstractVOFactory);
	}
}
