/*
 * Extends the basic entity-to-value-object conversion for CPACS. A converted CompositeUserVO also
 * gets the default workstation authority, both as its user's default authority and as the
 * composite's assigning authority, set by reflection through VOSetter. Any other converted object
 * is returned unchanged.
 */
package com.ge.med.rispacs.pacsadapter.cat;

import com.ge.med.dragon.ris.utils.StringTools;
import com.ge.med.rispacs.pacsadapter.cpacs.AbstractCPXRIFCallable;
import com.ge.med.rumba.dataeditor.usermaint.valueobject.CompositeUserVO;

import java.sql.Connection;
import java.sql.SQLException;

import org.omg.CORBA.portable.IDLEntity;

/**
 * Implement a factory. So we can get different factory based on different pacs vendor.
 * This is pacs vendor relevant file.
 *
 */
public class VOFactory extends AbstractVOFactory {
    private static final String SETDEFAULTAUTHORITY = "setDefaultAuthority";
    private static final String SETASSIGNINGAUTHORITY = "setAssigningAuthority";
    private static final String GETUSER = "getUser";

    @Override
    public Object OBtoVO(IDLEntity obj, Connection conn) throws SQLException {
        Object object = BasicOBtoVO(obj, conn);
        VOSetter voSetter = new VOSetter();
        // CPACS need to set some value explicitly.
        if (object instanceof CompositeUserVO) {
            CompositeUserVO compositeUserVO = (CompositeUserVO) object;
            String authorityCKey = StringTools.int2String(AbstractCPXRIFCallable.getDefaultWorkstationAuthority());
            voSetter.setItem(compositeUserVO, new Object[]{}, GETUSER, new Class[]{});
            // getResult holds what getUser returned, so the default authority goes on the nested
            // user while the assigning authority goes on the composite itself.
            voSetter.setItem(voSetter.getResult(), new Object[]{Long.valueOf(authorityCKey)}, SETDEFAULTAUTHORITY, new Class[]{Long.class});
            voSetter.setItem(compositeUserVO, new Object[]{Long.valueOf(authorityCKey)}, SETASSIGNINGAUTHORITY, new Class[]{Long.class});
        }
        return object;
    }
}
