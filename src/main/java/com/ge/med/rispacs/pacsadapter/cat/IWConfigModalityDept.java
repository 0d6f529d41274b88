/*
 * Implements the modality-department operations as no-ops: create, delete and update all return
 * without reading their entity or touching the connection.
 */
package com.ge.med.rispacs.pacsadapter.cat;

import com.ge.med.rispacs.pacsadapter.exception.PacsException;

import java.sql.Connection;

import org.omg.CORBA.portable.IDLEntity;

/**
 * 
 * IW配置cat中的modality与department的对应关系
 * 更新，删除，添加modality和department对应关系的接口
 * 入参为idl接口生成的对应对象.
 * 
 */
public class IWConfigModalityDept implements IConfigModalityDept {

	/**
	 * The body is empty, so callers see success although nothing is written.
	 */
	@Override
	public void toCreateModalityDept(IDLEntity modalityDept, Connection conn)
			throws PacsException {
	}

	@Override
	public void toDeleteModalityDept(IDLEntity modalityDept, Connection conn)
			throws PacsException {
	}

	@Override
	public void toUpdateModalityDept(IDLEntity modalityDept, Connection conn)
			throws PacsException {
	}

	
}
