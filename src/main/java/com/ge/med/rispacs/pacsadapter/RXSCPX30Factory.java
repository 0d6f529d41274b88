/*
 * Factory variant mirroring the VO21 one, but every configuration, body-part and synchronization
 * object is a VO30 on a shared VOFactory, and the callable is a CPX30RIFCallable.
 */
package com.ge.med.rispacs.pacsadapter;

import com.ge.med.rispacs.pacsadapter.cat.AbstractVOFactory;
import com.ge.med.rispacs.pacsadapter.cat.IConfigOrganization;
import com.ge.med.rispacs.pacsadapter.cat.IConfigProcedureStep;
import com.ge.med.rispacs.pacsadapter.cat.IConfigStaff;
import com.ge.med.rispacs.pacsadapter.cat.IConfigSystem;
import com.ge.med.rispacs.pacsadapter.cat.IConfigUser;
import com.ge.med.rispacs.pacsadapter.cat.IModifyBodyPart;
import com.ge.med.rispacs.pacsadapter.cat.VO30;
import com.ge.med.rispacs.pacsadapter.cat.VOFactory;
import com.ge.med.rispacs.pacsadapter.cpacs.AbstractCPXRIFCallable;
import com.ge.med.rispacs.pacsadapter.cpacs.CPX30RIFCallable;
import com.ge.med.rispacs.pacsadapter.sync.CatCPXSynchronization;
import com.ge.med.rispacs.pacsadapter.sync.ICatSynchronization;

/**
 * 类 <code>RXSCPX30Factory</code> 的说明：
 * 
 * CPACS3.0适配方法工厂
 * 
 */
public class RXSCPX30Factory extends RXSCPXFactory {

	/**
	 * Fills the inherited abstractVOFactory at construction, so all VO30 objects this instance
	 * creates share it.
	 */
	public RXSCPX30Factory() {
		abstractVOFactory = createVOFactory();
	}

	@Override
	protected AbstractVOFactory createVOFactory() {
		return new VOFactory();
	}

	@Override
	public IConfigUser createConfigUser() {
		// A new VO30 per call; VO30 implements each configuration interface this factory returns.
		return new VO30(abstractVOFactory);
	}

	@Override
	public IConfigProcedureStep createConfigProcedureStep() {
		return new VO30(abstractVOFactory);
	}

	@Override
	public IConfigSystem createConfigSystem() {
		return new VO30(abstractVOFactory);
	}

	@Override
	public ICatSynchronization createCatSynchronization() {
		// The synchronizer receives a separate VO30, not one shared with the other create methods.
		return new CatCPXSynchronization(new VO30(abstractVOFactory));
	}

	@Override
	public IModifyBodyPart createModifyBodyPart() {
		return new VO30(abstractVOFactory);
	}

	@Override
	public AbstractCPXRIFCallable createRIFCallable() {
		// Built afresh on each call; the parent uses it when obtaining the exam, matcher and order
		// integrations.
		return new CPX30RIFCallable();
	}

	@Override
	public IConfigStaff createConfigStaff() {
		return new VO30(abstractVOFactory);
	}
	
	@Override
	public IConfigOrganization createConfigOrganization() {
		return new VO30(abstractVOFactory);
	}
}
