/*
 * Decides which configuration levels apply to an item and who owns each one, using an ordered
 * level list in which a lower index means a higher priority. getAllLevels returns the item's
 * default level plus every lower-priority level after it. compareLevelPriority measures the index
 * distance between two levels and rejects levels not in the list. getLevelOwnerFromContext uses
 * that comparison to decide whether the user and terminal owner IDs are read from the context map.
 * Items whose default level is "STATIC_LEVEL" get no levels and no owners.
 */
package com.ge.med.dragon.rispacs.configuration.common;

import com.ge.med.dragon.rispacs.configuration.IConfigurationlevelLogic;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DefaultRISConfigurationLevelLogic implements IConfigurationlevelLogic<LeveledConfigurationItem>{
    
    private static final String ILLEGAL_LEVEL = "Illegal level value:{0}";

    /**
     * all levels from high to low priority
     */
    public final static List<String> DEFAULT_ALL_LEVELS= Arrays.asList("TERMINAL_LEVEL",
            "USER_LEVEL",
            "SITE_LEVEL");
    
    /**
     * this levels need owner
     */
    public final static List<String> OWNER_LEVELS= Arrays.asList("TERMINAL_LEVEL",
            "USER_LEVEL");
    
    /**
     * Kept as passed in, not copied; its order alone defines priority for every method here.
     */
    private List<String> levels;
    
    public DefaultRISConfigurationLevelLogic(){
        this(DEFAULT_ALL_LEVELS);
    }

    public DefaultRISConfigurationLevelLogic(List<String> levels) {
        this.levels = levels;
    }
    
    @Override
    public List<String> getAllLevels(LeveledConfigurationItem item){
        if("STATIC_LEVEL".equals(item.getDefaultLevel())){
            return new ArrayList<>();
        }else{
            // Example with the default order: a default level of USER_LEVEL has index 1, so the
            // result is [USER_LEVEL, SITE_LEVEL]; the sublist is copied so callers can change the
            // result without touching the level list.
            int levelIndex = levels.indexOf(item.getDefaultLevel());
            if(levelIndex >= 0){
                return new ArrayList<>(levels.subList(levelIndex, levels.size()));
            }else{
                // A level outside the list, null included, comes back as a one-element fixed-size
                // list holding just that value.
                return Arrays.asList(item.getDefaultLevel());
            }
        }
    }
    
    @Override
    public boolean isLevelNeedOwner(String level){
        // Ownership is decided by OWNER_LEVELS alone, whatever level list this instance was built
        // with.
        return OWNER_LEVELS.contains(level);
    }
    
    @Override
    public Map<String,String> getLevelOwnerFromContext(LeveledConfigurationItem item,Map<String,Object> context){
        Map<String, String> result = new HashMap<>();
        if("STATIC_LEVEL".equals(item.getDefaultLevel())){
            return result;
        }
        // The result is at least zero when USER_LEVEL sits at or after the default level. With the
        // default order, a TERMINAL_LEVEL default gives 1-0=1, so a user owner is added, while a
        // SITE_LEVEL default gives 1-2=-1 and none is added; a default level missing from the list
        // throws here.
        if(levels.contains("USER_LEVEL")&&compareLevelPriority(item.getDefaultLevel(), "USER_LEVEL")>=0){
            // The value is null when the key is absent or maps to an empty string.
            result.put("USER_LEVEL", getContextParameter(context, "userID"));
        }
        
        if(levels.contains("TERMINAL_LEVEL")&&compareLevelPriority(item.getDefaultLevel(), "TERMINAL_LEVEL")>=0){
            result.put("TERMINAL_LEVEL", getContextParameter(context, "terminalID"));
        }
        
        return result;
    }
    
    protected String getContextParameter(Map<String,Object> context,String key){
        Object userid = context.get(key);
        // An empty string counts as missing, so callers see null rather than "".
        userid = "".equals(userid) ? null : userid;
        return userid ==null ? null : userid.toString();
    }
    
    /* (non-Javadoc)
     * @see com.ge.med.dragon.rispacs.configuration.IConfigurationlevelLogic#compareLevelPriority(java.lang.String, java.lang.String)
     */
    @Override
    public int compareLevelPriority(String highPriorityLevel,String lowPriorityLevel){
        // The low-priority argument is checked first, so when both are unknown the message names
        // that one.
        if(levels.indexOf(lowPriorityLevel)<0){
            String message = MessageFormat.format(ILLEGAL_LEVEL, lowPriorityLevel);
            throw new IllegalArgumentException(message);
        }else if(levels.indexOf(highPriorityLevel) < 0) {
            String message = MessageFormat.format(ILLEGAL_LEVEL, highPriorityLevel);
            throw new IllegalArgumentException(message);
        }else{
            // Positive when the first argument outranks the second, zero when they are equal; with
            // the default order, compare(TERMINAL_LEVEL, SITE_LEVEL) gives 2-0=2.
            return levels.indexOf(lowPriorityLevel) - levels.indexOf(highPriorityLevel);
        }
    }



}
