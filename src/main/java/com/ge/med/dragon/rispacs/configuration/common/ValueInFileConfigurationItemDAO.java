/*
 * Stores configuration values in files under a root folder, while the parent DAO keeps the item
 * records. After each read from the parent, the item's own value is loaded from its STATIC_LEVEL
 * file and each level value from that level's file. Before each save, every level value is written
 * to its file and then cleared, the item's value is cleared too, and only then does the parent
 * save run. File paths come from an overridable builder, and reads or writes that resolve outside
 * the root folder are refused and logged.
 */
package com.ge.med.dragon.rispacs.configuration.common;

import com.ge.med.dragon.rispacs.configuration.IConfigurationlevelLogic;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

public class ValueInFileConfigurationItemDAO extends DefaultLeveledConfigurationItemDAO{
    
    private static final String UTF_8 = "UTF-8";

    private static final Logger logger = Logger.getLogger(ValueInFileConfigurationItemDAO.class);
    
    private String defaultFolderPath;
    
    public ValueInFileConfigurationItemDAO(String defaultFolderPath,String configurationType, IConfigurationlevelLogic<LeveledConfigurationItem> configurationlevelLogic) {
        super(configurationType, configurationlevelLogic);
        this.defaultFolderPath = defaultFolderPath;
    }
    
    public LeveledConfigurationItem getConfigurationItem(String key, Map<String, Object> context){
        LeveledConfigurationItem item = super.getConfigurationItem(key, context);
        if(item != null){
            // A null item from the parent means no match, and it is returned without touching any
            // files.
            loadItemLevelValue(item,context);
        }
        return item;
    }
    
    public List<LeveledConfigurationItem> getConfigurationItemsByCategory(String category, Map<String, Object> context){
        List<LeveledConfigurationItem> items =  super.getConfigurationItemsByCategory(category, context);
        for(LeveledConfigurationItem item : items){
            loadItemLevelValue(item, context);
        }
        return items;
    }
    
    @Override
    public void saveConfigurationItems(List<LeveledConfigurationItem> items, Map<String, Object> context) {
        for(LeveledConfigurationItem item : items){
            saveItemValuetoFile(item,context);
        }
        // Files are written before the parent save, and the values have already been cleared, so
        // the parent persists items without their text.
        super.saveConfigurationItems(items, context);
    }

    @Override
    public void saveConfigurationItem(LeveledConfigurationItem item, Map<String, Object> context) {
        saveItemValuetoFile(item, context);
        super.saveConfigurationItem(item, context);
    }
    
    protected void saveItemValuetoFile(LeveledConfigurationItem item, Map<String, Object> context){
        // The item's own value is only cleared here and never written; reads take it from the
        // STATIC_LEVEL file.
        if(item.getPersistValues() !=null && item.getPersistValues().size() >0 ){
            for(ConfigurationLevelValue levelValue :item.getPersistValues()){
                String path = buildFilePathByConfigurationItem(item,levelValue.getLevel(),context);
                // A null level value deletes any existing file for that level.
                writeData(path, levelValue.getValue());
                // Clearing after writing means the caller's item objects hold no values once the
                // save returns.
                levelValue.setValue(null);
            }
        }
        item.setValue(null);
    }
    
    protected String buildFilePathByConfigurationItem(LeveledConfigurationItem item,String level, Map<String, Object> context){
        // Example: root "./config", category "DEFAULT", level "SITE_LEVEL" and key "k" give
        // "./config/DEFAULT/SITE_LEVEL/k" with "/" as separator; the context is not used here.
        String filePath = defaultFolderPath + File.separator+item.getCategory() +File.separator+ level;
        return filePath + File.separator+item.getKey();
    }
    
    private boolean isInsideDefaultFolder(File file) {
        try {
            // Canonical paths resolve ".." segments, so a key that climbs out of the root fails
            // the prefix test.
            String base = new File(defaultFolderPath + File.separator).getCanonicalPath();
            // The trailing separator keeps a sibling such as "config2" from passing as inside a
            // root of "config".
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            // A path that cannot be resolved is treated as outside the folder.
            logger.error(e.getMessage(), e);
            return false;
        }
    }
    
    private String readData(String filePath){
        // An outside path, a missing file and a read error all give null, so callers cannot tell
        // them apart.
        if(!isInsideDefaultFolder(new File(filePath))){
            logger.error("File is outside of configuration folder " + filePath);
            return null;
        }
        if(!new File(filePath).exists()){
            return null;
        }
        try {
            return FileUtils.readFileToString(new File(filePath), UTF_8);
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
            return null;
        }
    }

    private void writeData(String filePath, String text) {
        File target = new File(filePath);
        if (!isInsideDefaultFolder(target)) {
            logger.error("File is outside of configuration folder " + filePath);
            return;
        }
        // A failure to create folders is only logged; the later write then fails and is reported.
        File parentDirectory = target.getParentFile();
        if (!parentDirectory.exists()) {
            if (!parentDirectory.mkdirs()) {
                logger.error("Fail to create folder " + parentDirectory.getAbsolutePath());
            }
        }
        // A null text means the setting was removed, so the file is deleted rather than written.
        if (text == null) {
            if (target.exists()) {
                if (!target.delete()) {
                    logger.error("Fail to delete file " + target.getAbsolutePath());
                }
            }
        } else {
            try {
                FileUtils.writeStringToFile(new File(filePath), text, UTF_8);
            } catch (IOException e) {
                logger.error(e.getMessage(), e);
                // Unlike read errors, a write error is rethrown, which stops the save before the
                // parent runs; files already written in the same batch stay on disk.
                throw new IllegalStateException("Fail to write file " + target.getAbsolutePath(), e);
            }
        }

    }
    
    private void loadItemLevelValue(LeveledConfigurationItem item,Map<String, Object> context){
        if(item != null){
            // The item's base value always comes from the STATIC_LEVEL folder, whatever its
            // default level.
            String filePath = buildFilePathByConfigurationItem(item,"STATIC_LEVEL",context);
            item.setValue(readData(filePath));
            for(ConfigurationLevelValue levelValue : item.getPersistValues()){
                filePath = buildFilePathByConfigurationItem(item,levelValue.getLevel(),context);
                levelValue.setValue(readData(filePath));
            }
        }
    }

    protected String getDefaultFolderPath() {
        return defaultFolderPath;
    }

}
