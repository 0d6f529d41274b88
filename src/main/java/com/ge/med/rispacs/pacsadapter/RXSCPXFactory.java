/*
 * Shared base for the CPX factories. It supplies the exam, matcher and order integrations, each
 * obtained through getInstance with a callable from the subclass's createRIFCallable. The
 * configuration objects, synchronization, VO factory and callable are left to subclasses.
 * Subclasses must set abstractVOFactory in their constructors, because the VO objects they build
 * take it as input.
 */
package com.ge.med.rispacs.pacsadapter;

import com.ge.med.dragon.rispacs.grouphospital.ImpGroupHospitalMgmt;
import com.ge.med.dragon.rispacs.grouphospital.backup.ExamManCPXBackupIntegration;
import com.ge.med.rispacs.pacsadapter.cat.AbstractVOFactory;
import com.ge.med.rispacs.pacsadapter.cat.IConfigProcedureStep;
import com.ge.med.rispacs.pacsadapter.cat.IConfigStaff;
import com.ge.med.rispacs.pacsadapter.cat.IConfigSystem;
import com.ge.med.rispacs.pacsadapter.cat.IConfigUser;
import com.ge.med.rispacs.pacsadapter.cat.IModifyBodyPart;
import com.ge.med.rispacs.pacsadapter.cpacs.AbstractCPXRIFCallable;
import com.ge.med.rispacs.pacsadapter.qa.IMatcherIntegration;
import com.ge.med.rispacs.pacsadapter.qa.IOrderManIntegration;
import com.ge.med.rispacs.pacsadapter.qa.MatcherCPXIntegration;
import com.ge.med.rispacs.pacsadapter.qa.OrderCPXIntegration;
import com.ge.med.rispacs.pacsadapter.register.ExamManCPXIntegration;
import com.ge.med.rispacs.pacsadapter.register.IExamManIntegration;
import com.ge.med.rispacs.pacsadapter.sync.ICatSynchronization;

/**
 * 类 <code>RXSCPXFactory</code> 的说明：
 * 
 * CPACS适配服务
 * 
 */
public abstract class RXSCPXFactory extends RXServerFactory {

	/**
	 * Assigned by subclass constructors from createVOFactory; it stays null until then.
	 */
	protected AbstractVOFactory abstractVOFactory;
	protected AbstractCPXRIFCallable abstractCPXRIFCallable;

	@Override
	public IExamManIntegration createExamManIntegration() {
		// Checked on every call through a new ImpGroupHospitalMgmt. When connected to the backup
		// server, the backup integration is returned and no callable is created.
		if (isBackupServer()) {
			return ExamManCPXBackupIntegration.getInstance();
		}
		// A new callable is built for this call and handed to getInstance.
		return ExamManCPXIntegration.getInstance(createRIFCallable());
	}

	private boolean isBackupServer() {
		return new ImpGroupHospitalMgmt().isConnectedToBackupServer();
	}

	/**
	 * Redeclared abstract so each concrete subclass must provide it.
	 */
	@Override
	public abstract IConfigUser createConfigUser();

	@Override
	public abstract IConfigProcedureStep createConfigProcedureStep();

	@Override
	public IMatcherIntegration createMatcherIntegration() {
		// Takes a freshly created callable each time, as the order integration does.
		return MatcherCPXIntegration.getInstance(createRIFCallable());
	}

	@Override
	public abstract ICatSynchronization createCatSynchronization();

	@Override
	public abstract IConfigSystem createConfigSystem();

	@Override
	public IOrderManIntegration createOrderManIntegration() {
		return OrderCPXIntegration.getInstance(createRIFCallable());
	}

	@Override
	public abstract IModifyBodyPart createModifyBodyPart();

	@Override
	public abstract IConfigStaff createConfigStaff();

	/**
	 * Called by subclass constructors to fill abstractVOFactory.
	 */
	protected abstract AbstractVOFactory createVOFactory();

	public abstract AbstractCPXRIFCallable createRIFCallable();
}
