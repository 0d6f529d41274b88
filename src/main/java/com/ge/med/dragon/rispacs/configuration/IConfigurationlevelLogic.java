/*
 * Defines the level rules for an item type: which levels exist, which need an owner, how owners
 * come from context, and how levels rank.
 */
package com.ge.med.dragon.rispacs.configuration;

import com.ge.med.common.configuration.ConfigurationItem;

import java.util.List;
import java.util.Map;

public interface IConfigurationlevelLogic<T extends ConfigurationItem> {
   List<String> getAllLevels(T item);

   boolean isLevelNeedOwner(String level);

   Map<String, String> getLevelOwnerFromContext(T item, Map<String, Object> context);

   int compareLevelPriority(String level1, String level2);
}
