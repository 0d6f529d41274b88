/*
 * Singleton registrar for the PC tag list, seeded with two fixed tags. A tag is accepted if it is
 * a registered RIS tag with a known field name, or if it is a special RIS tag. Tags are normalised
 * by lower-casing.
 */
package com.ge.med.dragon.rispacs.jms;

import com.ge.med.util.AllTableFieldInfo;
import com.ge.med.util.TagHelper;

public final class PCTagRegistrar extends AbstractTagRegistrar {
    private static PCTagRegistrar instance = null;
    private PCTagRegistrar(){
        tagsSet.add("pj:WAIT,0607");
        tagsSet.add("prt:WAIT,0649");
    }
    public static PCTagRegistrar getInstance() {
        if (instance == null) {
            instance = new PCTagRegistrar();
        }
        return instance;
    }
    @Override
    public boolean isTagValid(String tag) {
        return (TagHelper.isValidRegisterRISTag(tag)
                && AllTableFieldInfo.getFieldNameByTag(tag).length() > 0)
                || TagHelper.isSpecialRISTag(tag);
    }
    @Override
    protected String convertCase(String tag) {
        return tag.toLowerCase();
    }
}
