/*
 * Factory for the EA backend: each method returns the EA implementation of its interface. Unlike
 * the CPX factories, it holds no fields, needs no callable and makes no backup-server check for
 * exam management. Only the matcher integration is obtained through getInstance; every other
 * method builds a new object on each call.
 */
package com.ge.med.rispacs.pacsadapter;

import com.ge.med.rispacs.pacsadapter.cat.EAConfigOrganization;
import com.ge.med.rispacs.pacsadapter.cat.EAConfigProcedureStep;
import com.ge.med.rispacs.pacsadapter.cat.EAConfigStaff;
import com.ge.med.rispacs.pacsadapter.cat.EAConfigSystem;
import com.ge.med.rispacs.pacsadapter.cat.EAConfigUser;
import com.ge.med.rispacs.pacsadapter.cat.EAModifyBodyPart;
import com.ge.med.rispacs.pacsadapter.cat.IConfigOrganization;
import com.ge.med.rispacs.pacsadapter.cat.IConfigProcedureStep;
import com.ge.med.rispacs.pacsadapter.cat.IConfigStaff;
import com.ge.med.rispacs.pacsadapter.cat.IConfigSystem;
import com.ge.med.rispacs.pacsadapter.cat.IConfigUser;
import com.ge.med.rispacs.pacsadapter.cat.IModifyBodyPart;
import com.ge.med.rispacs.pacsadapter.qa.IMatcherIntegration;
import com.ge.med.rispacs.pacsadapter.qa.IOrderManIntegration;
import com.ge.med.rispacs.pacsadapter.qa.MatcherEAIntegration;
import com.ge.med.rispacs.pacsadapter.qa.OrderEAIntegration;
import com.ge.med.rispacs.pacsadapter.register.ExamManEAIntegration;
import com.ge.med.rispacs.pacsadapter.register.IExamManIntegration;
import com.ge.med.rispacs.pacsadapter.sync.CatEASynchronization;
import com.ge.med.rispacs.pacsadapter.sync.ICatSynchronization;

/**
 * 类 <code>RXSEAFactory</code> 的说明：
 * 
 * EA适配服务
 * 
 */
public class RXSEAFactory extends RXServerFactory {

	/**
	 * Nothing to set up, since no method here reads instance state.
	 */
	public RXSEAFactory() {

	}

	@Override
	public IExamManIntegration createExamManIntegration() {
		// A new integration per call, so callers share no state through this factory.
		return new ExamManEAIntegration();
	}

	@Override
	public IConfigUser createConfigUser() {
		return new EAConfigUser();
	}

	@Override
	public IConfigProcedureStep createConfigProcedureStep() {
		return new EAConfigProcedureStep();
	}

	@Override
	public IMatcherIntegration createMatcherIntegration() {
		// The only method here that goes through getInstance instead of constructing a new object.
		return MatcherEAIntegration.getInstance();
	}

	@Override
	public ICatSynchronization createCatSynchronization() {
		// Takes no VO object, unlike the CPX synchronizer.
		return new CatEASynchronization();
	}

	@Override
	public IConfigSystem createConfigSystem() {
		return new EAConfigSystem();
	}

	@Override
	public IOrderManIntegration createOrderManIntegration() {
		// A new order integration per call, like the exam integration.
		return new OrderEAIntegration();
	}

	@Override
	public IModifyBodyPart createModifyBodyPart() {
		return new EAModifyBodyPart();
	}

	@Override
	public IConfigStaff createConfigStaff() {
		return new EAConfigStaff();
	}
	
	@Override
	public IConfigOrganization createConfigOrganization() {
		return new EAConfigOrganization();
	}
}
