/*
 * Singleton registrar for the PS tag list, which starts empty. A tag is valid only if it has a
 * known field name, whether it is a registered RIS tag or a PS tag; unlike the PC and RIS
 * registrars, special RIS tags get no exemption. Tags are lower-cased.
 */
package com.ge.med.dragon.rispacs.jms;

import com.ge.med.util.AllTableFieldInfo;
import com.ge.med.util.TagHelper;

public final class PSTagRegistrar extends AbstractTagRegistrar {
    private static PSTagRegistrar instance = null;
    private PSTagRegistrar() {
   }
    public static PSTagRegistrar getInstance() {
        if (instance == null) {
            instance = new PSTagRegistrar();
        }
        return instance;
    }
    @Override
    public boolean isTagValid(String tag) {
        return (TagHelper.isValidRegisterRISTag(tag) || TagHelper.isPSTag(tag))
                && AllTableFieldInfo.getFieldNameByTag(tag).length() > 0;
    }
    @Override
    protected String convertCase(String tag) {
        return tag.toLowerCase();
    }
}
