/*
 * Holds one shared ConfigurationManager per configuration type name and registers with
 * ConfigurationRegistry the type managers, value processors and validators that those managers
 * look up. Loading the class runs the static block, so registration and the default data source
 * from ConnectionPool are set up before the first build call returns. Each build method passes its
 * type name to buildConfigurationManagerByType, which creates a manager on the first request for
 * that type and returns the cached one after that.
 */
package com.ge.med.dragon.rispacs.configuration;

import com.ge.med.common.configuration.ConfigurationManager;
import com.ge.med.common.configuration.ConfigurationRegistry;
import com.ge.med.common.configuration.impl.common.DefaultConfigurationValidatorDAO;
import com.ge.med.common.configuration.impl.dao.IConfigurationValidationRuleDAO;
import com.ge.med.dragon.rispacs.configuration.common.DefaultLeveledConfigurationItemValueProcessor;
import com.ge.med.dragon.rispacs.configuration.common.DefaultRISConfigurationTypeManager;
import com.ge.med.dragon.rispacs.configuration.impl.RichtableConfigurationItemDAO;
import com.ge.med.dragon.rispacs.configuration.impl.RichtableConfigurtionItemValueProcessor;
import com.ge.med.dragon.rispacs.configuration.impl.XmlConfigurationItemDAO;
import com.ge.med.dragon.rispacs.configuration.validator.CharValueValidator;
import com.ge.med.dragon.rispacs.configuration.validator.IPPortValueValidator;
import com.ge.med.dragon.rispacs.configuration.validator.ModalityTypeSplitBySemicolonValidator;
import com.ge.med.dragon.rispacs.configuration.validator.ModalityTypeSplitByVerticalBarValidator;
import com.ge.med.dragon.rispacs.configuration.validator.TagValueSplitByAmpersandValidator;
import com.ge.med.dragon.rispacs.configuration.validator.TagValueSplitBySemicolonValidator;
import com.ge.med.dragon.rispacs.configuration.validator.TagValueValidator;
import com.ge.med.dragon.rispacs.configuration.validator.TimeValueValidator;
import com.ge.med.dragon.rispacs.configuration.validator.XmlSchemaValidator;
import com.ge.med.dragon.rispacs.datasource.connection.ConnectionPool;

import java.io.File;
import java.util.HashMap;

public final class ConfigurationBuilder {
   /**
    * Cache keyed by type name. An entry is added the first time a type is requested and is never
    * removed, so later calls with the same name get the same instance.
    */
   private static final HashMap<String, ConfigurationManager> configurationManagers = new HashMap<>();
   private static final String CONFIG_SCHEMA_OFFICE_CMD_BAR_XSD = "./config/schema/OfficeCmdBar.xsd";
   private static final String CONFIG_SCHEMA_ADVANCED_SEARCH_PANEL_XSD = "./config/schema/AdvancedSearchPanel.xsd";
   private static final String CONFIG_SCHEMA_GUI_BUILDING_XSD = "./config/schema/GUIBuilding.xsd";
   private static final String CONFIG_SCHEMA_RICHTABLE_XSD = "./config/schema/richtable.xsd";

   // Registers the type managers, value processors and validators once per class load
   static {
      // PROPERTIES_TYPE is built from a name and a level only. XML_TYPE and RICHTABLE_TYPE each
      // get their own item DAO and a DefaultConfigurationValidatorDAO keyed by their type name.
      // Rich tables are passed USER_LEVEL, and the other two get SITE_LEVEL.
      ConfigurationRegistry.registerTypeManager("PROPERTIES_TYPE", new DefaultRISConfigurationTypeManager("PROPERTIES_TYPE", "SITE_LEVEL"));
      ConfigurationRegistry.registerTypeManager("XML_TYPE", new DefaultRISConfigurationTypeManager(new XmlConfigurationItemDAO(), (IConfigurationValidationRuleDAO) new DefaultConfigurationValidatorDAO("XML_TYPE"), "SITE_LEVEL"));
      ConfigurationRegistry.registerTypeManager("RICHTABLE_TYPE", new DefaultRISConfigurationTypeManager(new RichtableConfigurationItemDAO(), (IConfigurationValidationRuleDAO) new DefaultConfigurationValidatorDAO("RICHTABLE_TYPE"), "USER_LEVEL"));
      ConfigurationRegistry.registerValueProcessor("PROPERTIES_TYPE", new DefaultLeveledConfigurationItemValueProcessor());
      ConfigurationRegistry.registerValueProcessor("XML_TYPE", new DefaultLeveledConfigurationItemValueProcessor());
      // Rich tables use their own value processor, while the properties and XML types each get a
      // separate instance of the leveled default.
      ConfigurationRegistry.registerValueProcessor("RICHTABLE_TYPE", new RichtableConfigurtionItemValueProcessor());
      ConfigurationRegistry.registerValidator("CHAR", new CharValueValidator());
      ConfigurationRegistry.registerValidator("IP_PORT", new IPPortValueValidator());
      ConfigurationRegistry.registerValidator("MODALITY_TYPE_SPLIT_SEMICOLON", new ModalityTypeSplitBySemicolonValidator());
      ConfigurationRegistry.registerValidator("MODALITY_TYPE_SPLIT_VERTICALBAR", new ModalityTypeSplitByVerticalBarValidator());
      ConfigurationRegistry.registerValidator("TAG_SPLIT_AMPERSAND", new TagValueSplitByAmpersandValidator());
      ConfigurationRegistry.registerValidator("TAG_SPLIT_SEMICOLON", new TagValueSplitBySemicolonValidator());
      ConfigurationRegistry.registerValidator("TAG", new TagValueValidator());
      ConfigurationRegistry.registerValidator("TIME", new TimeValueValidator());
      // Each schema validator is tied to a fixed .xsd file. Its path starts with ./, so it is
      // resolved against the process working directory. The generic XML validator below is built
      // without a schema file.
      ConfigurationRegistry.registerValidator("RICHTABLE", new XmlSchemaValidator(new File("./config/schema/richtable.xsd")));
      ConfigurationRegistry.registerValidator("GUI", new XmlSchemaValidator(new File("./config/schema/GUIBuilding.xsd")));
      ConfigurationRegistry.registerValidator("ADVANCEDSEARCH", new XmlSchemaValidator(new File("./config/schema/AdvancedSearchPanel.xsd")));
      ConfigurationRegistry.registerValidator("OFFICECMDBAR", new XmlSchemaValidator(new File("./config/schema/OfficeCmdBar.xsd")));
      ConfigurationRegistry.registerValidator("XML", new XmlSchemaValidator());
      // Runs after all registrations and reads the data source from ConnectionPool, so the pool
      // must be usable whenever this class is first loaded.
      ConfigurationRegistry.initializeDefaultDataSource(ConnectionPool.getDataSource());
   }

   /**
    * Private constructor, because the class is used only through its static methods.
    */
   private ConfigurationBuilder() {
   }

   /**
    * Any string is accepted as the key, so a name not registered above still gets a new
    * ConfigurationManager cached under it. For example, the first call with XML_TYPE creates the
    * manager and a second call returns that same object.
    */
   public static ConfigurationManager buildConfigurationManagerByType(String type) {
      if(!configurationManagers.containsKey(type)) {
         ConfigurationManager configurationManager = new ConfigurationManager(type);
         configurationManagers.put(type, configurationManager);
      }

      return configurationManagers.get(type);
   }

   public static ConfigurationManager buildRichtableConfigurationManager() {
      return buildConfigurationManagerByType("RICHTABLE_TYPE");
   }

   public static ConfigurationManager buildXMLConfigurationManager() {
      return buildConfigurationManagerByType("XML_TYPE");
   }

   public static ConfigurationManager buildPropertiesConfigurationManager() {
      return buildConfigurationManagerByType("PROPERTIES_TYPE");
   }
}
