package com.ge.med.dragon.rispacs.ps.action;

import com.ge.med.dragon.rispacs.common.exception.CEException;

/**
 * Common contract for film print task actions.
 */
public interface IAction {

	/**
	 * Executes the action on its film print task.
	 * @throws CEException
	 */
	public void execute() throws CEException;
}
