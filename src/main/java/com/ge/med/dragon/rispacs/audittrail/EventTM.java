/*
 * Abstract base for paged audit event queries: subclasses build a condition string from a query
 * entity, wrap a page of rows into a result entity, and serve acquireEvents by page number and
 * page size.
 */
package com.ge.med.dragon.rispacs.audittrail;

import com.ge.med.dragon.rispacs.audittrail.exception.AuditException;
import com.ge.med.dragon.rispacs.db.tableviewman.TVMbase;

import java.util.List;

import org.omg.CORBA.portable.IDLEntity;

public abstract class EventTM extends TVMbase{

   protected abstract IDLEntity getMultiResults(List pageResultList, int startRowIndex);   
   protected abstract String getQueryCond(IDLEntity query);
   public abstract IDLEntity acquireEvents(IDLEntity query, int pageNumber, int counterPerPage) throws AuditException;
}
