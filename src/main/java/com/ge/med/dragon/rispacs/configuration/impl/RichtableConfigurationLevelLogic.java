/*
 * Level logic that puts USER_LEVEL ahead of TERMINAL_LEVEL, so a TERMINAL_LEVEL default yields
 * only [TERMINAL_LEVEL, SITE_LEVEL] and never a user owner.
 */
package com.ge.med.dragon.rispacs.configuration.impl;

import com.ge.med.dragon.rispacs.configuration.common.DefaultRISConfigurationLevelLogic;

import java.util.Arrays;
import java.util.List;

public class RichtableConfigurationLevelLogic extends DefaultRISConfigurationLevelLogic{
    
    private final static List<String> RICHTABLE_ALL_LEVELS= Arrays.asList("USER_LEVEL",
            "TERMINAL_LEVEL",
            "SITE_LEVEL");
    
    public RichtableConfigurationLevelLogic(){
        super(RICHTABLE_ALL_LEVELS);
    }

}
