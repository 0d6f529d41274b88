/*
 * Holds a feature's permission groups, keyed by group name, and grants access when any group does.
 * getConditionInPermission flattens the groups' data restrictions into key/value Pairs. It uses
 * the active data categories from ImpDataCategory to treat categories a group does not mention as
 * unrestricted. FULL_DATA marks those unrestricted keys in the working map until eraseFullItem
 * removes them before the pairs are returned.
 */
package com.ge.med.catcorb.privilege;

import com.ge.med.CategoryInfoOB;
import com.ge.med.Pair;
import com.ge.med.ServException;
import com.ge.med.catcorb.privilege.data.ImpDataCategory;
import com.ge.med.dragon.ris.utils.StringTools;
import com.ge.med.util.AllTableFieldInfo;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;

public class BasicFeature {
    /**
     * Marker value meaning no restriction for a key. Entries holding it are never returned.
     */
    private static final String FULL_DATA = "";

    private static final Logger logger = Logger.getLogger(BasicFeature.class);
    /**
     * Shared with Feature. The two-argument constructor keeps the caller's table itself rather
     * than a copy.
     */
    protected Hashtable groups;
    private String name;

    public BasicFeature(String name, Hashtable groups) {
        this.groups = groups;
        this.name = name;
    }

    public BasicFeature(String name) {
        this.name = name;
        groups = new Hashtable();
    }

    public void setName(String name) {
        this.name = name;
    }

    public Hashtable getGroups() {
        return groups;
    }

    public Set getGroup(String name) {
        return (Set) groups.get(name);
    }

    public void setGroup(String name, Group category) {
        groups.put(name, category);
    }

    public String getName() {
        return this.name;
    }

    /**
     * Logical OR over all groups, stopping at the first group that grants. Returns false when
     * there are no groups.
     */
    public boolean hasPermission(String category, String value) {
        Enumeration keys = groups.keys();
        while (keys.hasMoreElements()) {
            String groupName = (String) keys.nextElement();
            Group group = (Group) groups.get(groupName);
            if (group.hasPermission(category, value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Grants without consulting any group.
     */
    public boolean hasPermission() {
        return true;
    }

    public boolean hasPermission(Properties values) {
        Enumeration keys = groups.keys();
        while (keys.hasMoreElements()) {
            String groupName = (String) keys.nextElement();
            Group group = (Group) groups.get(groupName);
            if (group.hasPermission(values)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds one Pair per key, in the map's key order.
     */
    private Pair[] mapToPair(Map<String, String> dataSet) {
        Pair[] pairs = new Pair[dataSet.size()];
        String[] keyArray = dataSet.keySet().toArray(new String[0]);
        for (int i = 0; i < keyArray.length; i++) {
            Pair pair = new Pair();
            pair.key = keyArray[i];
            pair.value = dataSet.get(keyArray[i]);
            pairs[i] = pair;
        }
        return pairs;
    }

    /**
     * Joins a further value for a key with ";", so adding "MR" to "CT" gives "CT;MR". The value is
     * skipped when StringTools.matches holds for the existing and new values.
     */
    private void fillDataSet(Map<String, String> dataSet, String key, String dataValue) {
        String value = dataValue;
        if (dataSet.containsKey(key)) {
            String existValue = dataSet.get(key);
            if (StringTools.matches(existValue, value)) {
                return;
            }
            value = dataSet.get(key) + ";" + value;
        }
        dataSet.put(key, value);
    }

    /**
     * Returns an empty array as soon as any group has no data restrictions. Example: active
     * categories are modality and procedure; group A restricts modality to CT, and group B
     * restricts modality to MR and procedure to P1. Procedure is marked full because of A,
     * modality accumulates "CT;MR" in either group order, and only the modality pair is returned.
     * If loading the categories fails, no key is marked full.
     */
    public Pair[] getConditionInPermission() {
        Enumeration<String> keys = groups.keys();
        Map<String, String> dataSet = new Hashtable<String, String>();
        CategoryInfoOB[] activeCategories = null;
        try {
            activeCategories = new ImpDataCategory().disAllCategoryData();
        } catch (ServException e) {
            logger.error(e.getMessage(), e);
        }
        while (keys.hasMoreElements()) {
            String groupName = keys.nextElement();
            Group group = (Group) groups.get(groupName);
            Hashtable<String, Set<String>> rawDatas = group.getData();
            logger.debug("rawDatas is " + rawDatas);
            // if any group has full data permission,do not need to set condition in permission
            if (rawDatas.size() == 0) {
                return new Pair[0];
            }
            // Only the counts are compared: a group with as many keys as there are active
            // categories marks nothing as full.
            if (activeCategories != null && activeCategories.length > rawDatas.keySet().size()) {
                fillDataSetWithoutData(dataSet, activeCategories, rawDatas.keySet());
            }
            for (Map.Entry<String, Set<String>> entry : rawDatas.entrySet()) {
                Set<String> category = entry.getValue();
                String key = AllTableFieldInfo.getTagByDBFieldName(entry.getKey());
                // A key already marked unrestricted is not narrowed by a later group.
                if (dataSet.containsKey(key) && dataSet.get(key).equals(FULL_DATA)) {
                    continue;
                }
                Iterator<String> iter = category.iterator();
                while (iter.hasNext()) {
                    String element = iter.next();
                    // A null element, or a key whose tag lookup returned null, is skipped.
                    if ((element != null) && (key != null)) {
                        fillDataSet(dataSet, key, element);
                    }
                }
            }
        }
        eraseFullItem(dataSet);
        return mapToPair(dataSet);
    }

    private void eraseFullItem(Map<String, String> dataSet) {
        // Iterates over a copied key array so that removing entries does not disturb the
        // iteration.
        String[] keyArray = dataSet.keySet().toArray(new String[0]);
        for (int i = 0; i < keyArray.length; i++) {
            if (dataSet.get(keyArray[i]).equals(FULL_DATA)) {
                dataSet.remove(keyArray[i]);
            }
        }
    }

    /**
     * Fill data without any data permission as full data permission.
     * @param dataSet
     * @param activeCategories
     * @param keySet
     */
    private void fillDataSetWithoutData(Map<String, String> dataSet, CategoryInfoOB[] activeCategories,
            Set<String> keySet) {
        for (int i = 0; i < activeCategories.length; i++) {
            if (!keySet.contains(activeCategories[i].dbFieldName)) {
                dataSet.put(AllTableFieldInfo.getTagByDBFieldName(activeCategories[i].dbFieldName), FULL_DATA);

            }
        }
    }
}
