/*
 * File-backed DAO for the XML_TYPE configuration, rooted at "./config/xml/" unless a subclass
 * passes another root, type and level logic. It appends ".xml" to each file path and places the
 * files of owner levels in a per-owner subfolder, with the owners taken from the level logic and
 * the request context.
 */
package com.ge.med.dragon.rispacs.configuration.impl;

import com.ge.med.dragon.rispacs.configuration.IConfigurationlevelLogic;
import com.ge.med.dragon.rispacs.configuration.common.DefaultRISConfigurationLevelLogic;
import com.ge.med.dragon.rispacs.configuration.common.LeveledConfigurationItem;
import com.ge.med.dragon.rispacs.configuration.common.ValueInFileConfigurationItemDAO;

import java.io.File;
import java.util.Map;

public class XmlConfigurationItemDAO extends ValueInFileConfigurationItemDAO{
    
    private final static String XML_SUFFIX = ".xml";
    private static final String ROOT_PATH = "./config/xml/";
    
    public XmlConfigurationItemDAO(){
        this(ROOT_PATH, "XML_TYPE");
    }
    
    protected XmlConfigurationItemDAO(String rootPath,String type){
        this(rootPath, type, new DefaultRISConfigurationLevelLogic());
    }
    
    protected XmlConfigurationItemDAO(String rootPath,String type, IConfigurationlevelLogic<LeveledConfigurationItem> configurationlevelLogic){
        super(rootPath, type, configurationlevelLogic);
    }

    @Override
    public String buildFilePathByConfigurationItem(LeveledConfigurationItem item, String level,
            Map<String, Object> context) {
        // Example: a default level of TERMINAL_LEVEL, userID "u1", level USER_LEVEL, category "C"
        // and key "k" give "./config/xml//C/USER_LEVEL/u1/k.xml" with "/" as separator.
        Map<String, String> owner =getConfigurationlevelLogic().getLevelOwnerFromContext(item, context);
        String path = getDefaultFolderPath() + File.separator + item.getCategory() + File.separator + level;
        // Only levels that appear in the owner map get an owner folder, so STATIC_LEVEL and
        // SITE_LEVEL files sit directly under the level folder.
        if (owner.containsKey(level)) {
            path = path + File.separator + owner.get(level);
        }
        return path + File.separator+item.getKey()+XML_SUFFIX;
    }
    
    
}
