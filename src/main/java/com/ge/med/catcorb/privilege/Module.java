/*
 * Builds a module's feature table from a RawModule. Each feature name maps to a Feature that
 * gathers one Group for each permission group granting it. Each Group is given the data
 * restrictions from its group's RawData list. getFeature answers unknown names with a NullFeature,
 * which refuses every check.
 */
package com.ge.med.catcorb.privilege;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

public class Module
{

	private String name;
	private Hashtable features;

	public Module(RawModule module)
	{
		name = module.name;
		features = new Hashtable();
		for (int i = 0; i < module.RawMetaFeatures.length; i++)
		{
			RawMetaFeature group = module.RawMetaFeatures[i];
			String groupName = group.groupName;
			RawData[] data = group.data;
			for (int j = 0; j < group.features.length; j++)
			{
				String featureName = group.features[j];
				Feature feature = (Feature) features.get(featureName);
				if (feature == null)
				{
					feature = new Feature(featureName, new Hashtable());
				}
				// The same Feature object is reused across groups, so a feature collects the Group
				// of every group that lists it.
				feature.setGroup(groupName, new Group(groupName, getDataCategory(data)));
				features.put(featureName, feature);
			}
		}// end for
	}

	private Hashtable getDataCategory(RawData[] data)
	{
		Hashtable dataTable = new Hashtable();

		for (int i = 0; i < data.length; i++)
		{
			RawData rawData = data[i];
			Set category = new HashSet();
			String[] items = rawData.dataName;
			for (int index = 0; index < items.length; index++)
			{
				category.add(items[index]);
			}
			// Keyed by field name, so if two RawData share a field name the later set replaces the
			// earlier one.
			dataTable.put(rawData.fieldName, category);
		}
		return dataTable;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public Hashtable getFeatures()
	{
		return features;
	}

	public BasicFeature getFeature(String name)
	{
		BasicFeature feature = (BasicFeature) features.get(name);
		return feature == null ? new NullFeature(name) : feature;
	}

	public String getName()
	{
		return name;
	}
}
