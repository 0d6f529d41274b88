/*
 * Factory for the IW backend: every method returns a new IW implementation of its interface. It
 * declares no fields, so instances can be made freely and its methods called in any order without
 * setup. Besides the common configuration, integration and synchronization objects, it also offers
 * a modality-department configuration object. No method consults server type or backup status, so
 * the IW integrations are returned unconditionally.
 */
package com.ge.med.rispacs.pacsadapter;

import com.ge.med.rispacs.pacsadapter.cat.IConfigModalityDept;
import com.ge.med.rispacs.pacsadapter.cat.IConfigOrganization;
import com.ge.med.rispacs.pacsadapter.cat.IConfigProcedureStep;
import com.ge.med.rispacs.pacsadapter.cat.IConfigStaff;
import com.ge.med.rispacs.pacsadapter.cat.IConfigSystem;
import com.ge.med.rispacs.pacsadapter.cat.IConfigUser;
import com.ge.med.rispacs.pacsadapter.cat.IModifyBodyPart;
import com.ge.med.rispacs.pacsadapter.cat.IWConfigModalityDept;
import com.ge.med.rispacs.pacsadapter.cat.IWConfigOrganization;
import com.ge.med.rispacs.pacsadapter.cat.IWConfigProcedureStep;
import com.ge.med.rispacs.pacsadapter.cat.IWConfigStaff;
import com.ge.med.rispacs.pacsadapter.cat.IWConfigSystem;
import com.ge.med.rispacs.pacsadapter.cat.IWConfigUser;
import com.ge.med.rispacs.pacsadapter.cat.IWModifyBodyPart;
import com.ge.med.rispacs.pacsadapter.qa.IMatcherIntegration;
import com.ge.med.rispacs.pacsadapter.qa.IOrderManIntegration;
import com.ge.med.rispacs.pacsadapter.qa.MatcherIWIntegration;
import com.ge.med.rispacs.pacsadapter.qa.OrderIWIntegration;
import com.ge.med.rispacs.pacsadapter.register.ExamManIWIntegration;
import com.ge.med.rispacs.pacsadapter.register.IExamManIntegration;
import com.ge.med.rispacs.pacsadapter.sync.CatIWSynchronization;
import com.ge.med.rispacs.pacsadapter.sync.ICatSynchronization;

public class RXSIWFactory extends RXServerFactory {

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ge.med.rispacs.pacsadapter.RXServerFactory#createCatSynchronization()
	 */
	@Override
	public ICatSynchronization createCatSynchronization() {
		// Built with no arguments, unlike the CPX synchronizer, which wraps a VO object.
		return new CatIWSynchronization();
	}

	/**
	 * 方法 <code>createConfigModalityDept</code> 的说明：
	 * 
	 * 工作日志 - 设备
	 * 
	 */
	public IConfigModalityDept createConfigModalityDept() {
		// Carries no @Override, unlike the other methods here; it returns a new
		// IWConfigModalityDept on each call.
		return new IWConfigModalityDept();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ge.med.rispacs.pacsadapter.RXServerFactory#createConfigProcedureStep()
	 */
	@Override
	public IConfigProcedureStep createConfigProcedureStep() {
		// Fresh object per call; nothing is cached in this factory.
		return new IWConfigProcedureStep();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ge.med.rispacs.pacsadapter.RXServerFactory#createConfigStaff()
	 */
	@Override
	public IConfigStaff createConfigStaff() {
		return new IWConfigStaff();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ge.med.rispacs.pacsadapter.RXServerFactory#createConfigSystem()
	 */
	@Override
	public IConfigSystem createConfigSystem() {
		// Each caller gets its own IWConfigSystem instance.
		return new IWConfigSystem();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ge.med.rispacs.pacsadapter.RXServerFactory#createConfigUser()
	 */
	@Override
	public IConfigUser createConfigUser() {
		return new IWConfigUser();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ge.med.rispacs.pacsadapter.RXServerFactory#createExamManIntegration
	 * ()
	 */
	@Override
	public IExamManIntegration createExamManIntegration() {
		// Exam management always goes to the IW integration, with no backup-server check as in the
		// CPX factories.
		return new ExamManIWIntegration();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ge.med.rispacs.pacsadapter.RXServerFactory#createMatcherIntegration()
	 */
	@Override
	public IMatcherIntegration createMatcherIntegration() {
		// A new matcher per call, where the EA factory returns a shared instance.
		return new MatcherIWIntegration();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ge.med.rispacs.pacsadapter.RXServerFactory#createModifyBodyPart()
	 */
	@Override
	public IModifyBodyPart createModifyBodyPart() {
		// Each call yields an independent IWModifyBodyPart.
		return new IWModifyBodyPart();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ge.med.rispacs.pacsadapter.RXServerFactory#createOrderManIntegration
	 * ()
	 */
	@Override
	public IOrderManIntegration createOrderManIntegration() {
		// A new order integration per call; no callable or VO factory is involved.
		return new OrderIWIntegration();
	}

	@Override
	public IConfigOrganization createConfigOrganization() {
		// Like the other methods, it constructs a new object with no arguments.
		return new IWConfigOrganization();
	}
}
