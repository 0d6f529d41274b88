/*
 * Holds one user's permission tree, with applications keyed by name, built from
 * ImpPermissionGain.getPermission and cached in the user's Session under the "Permission" context.
 * Lookups walk application, module and feature to a BasicFeature and ask it. refreshInstance
 * replaces a cached tree, and clearAll drops every tree so the next getInstance rebuilds it.
 */
package com.ge.med.catcorb.privilege;

import com.ge.med.Pair;
import com.ge.med.dragon.rispacs.grouphospital.ImpGroupHospitalMgmt;
import com.ge.med.rispacs.Session;
import com.ge.med.rispacs.SessionManager;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

public final class PermissionControll
{

	private static final String HOSPITAL_PROPERTY_KEY = "grouphospital;grouphospital_id";
	private String loginName;
	private Hashtable applications;

	public Hashtable getApplications()
	{
		return applications;
	}

	public Application getApplication(String name)
	{
		return (Application) applications.get(name);
	}

	private PermissionControll(String userLoginName)
	{
		loginName = userLoginName;
		applications = new Hashtable();
		ImpPermissionGain dataGain = new ImpPermissionGain();
		// Queries the database, so building a tree is reached only through getInstance or
		// refreshInstance.
		RawApplication[] rawApplications = dataGain.getPermission(userLoginName);
		for (int i = 0; i < rawApplications.length; i++)
		{
			RawApplication application = rawApplications[i];
			Application app = new Application(application);
			applications.put(app.getName(), app);
		}
	}

	public static PermissionControll getInstance(String userLoginName)
	{
		Session session = SessionManager.getSession(userLoginName);
		// Fast path without locking. When nothing is cached, the synchronized internGetInstance
		// checks again, so concurrent first calls for one user build one instance.
		PermissionControll instance = (PermissionControll) session.getContext("Permission");
		if (instance == null)
			instance = internGetInstance(userLoginName, session);
		return instance;
	}

	private static synchronized PermissionControll internGetInstance(String userLoginName, Session session)
	{
		PermissionControll instance = (PermissionControll) session.getContext("Permission");
		if (instance == null)
		{
			instance = new PermissionControll(userLoginName);
			session.setContext("Permission", instance);
		}
		return instance;
	}

	/**
	 * 操作功能权限表时,要刷新权限数据使用
	 */
	public synchronized static void refreshInstance(String userloginName)
	{
		// Uses the same class lock as internGetInstance, and the new tree is fully built before it
		// replaces the cached one.
		PermissionControll instance = new PermissionControll(userloginName);
		Session session = SessionManager.getSession(userloginName);
		session.setContext("Permission", instance);
	}

	/**
	 * 清除所有用户的权限
	 */
	public synchronized static void clearAll()
	{
		Set users = SessionManager.getUsers();
		Iterator iter = users.iterator();
		while (iter.hasNext())
		{
			String userName = (String) iter.next();
			// A null context makes the next getInstance rebuild that user's tree.
			SessionManager.getSession(userName).setContext("Permission", null);
		}
	}

	public BasicFeature getFeature(String appName, String modName, String featureName)
	{
		// The svcadmin login, in any letter case, gets a FullFeature.
		if (loginName.equalsIgnoreCase("svcadmin"))
		{//特殊处理服务账户的权限
			return new FullFeature();
		}
		Application application = getApplication(appName);
		if (application == null)
			return new NullFeature(featureName);

		Module module = application.getModule(modName);
		if (module == null)
			return new NullFeature(featureName);

		return module.getFeature(featureName);
	}

	public boolean hasPrivilege(String appName, String modName, String featureName, Properties properties)
	{
		// In group-hospital mode, a request whose properties carry an unsupported hospital id is
		// refused before the feature check. Requests without that key skip this test.
		if (new ImpGroupHospitalMgmt().isGroupHospital()
				&& properties.containsKey(HOSPITAL_PROPERTY_KEY)
				&& !new ImpGroupHospitalMgmt().isHospitalSupported(properties.get(HOSPITAL_PROPERTY_KEY).toString()))
			return false;
		BasicFeature feature = getFeature(appName, modName, featureName);
		return feature.hasPermission(properties);
	}

	public boolean hasFeature(String appName, String modName, String featureName)
	{
		BasicFeature feature = getFeature(appName, modName, featureName);
		return feature.hasPermission();
	}

	public String getLoginName()
	{
		return loginName;
	}

	/**
	 * 获得权限中的条件
	 */
	public Pair[] getConditionInPermission(String appName, String modName, String featureName)
	{
		BasicFeature feature = getFeature(appName, modName, featureName);
		return feature.getConditionInPermission();
	}

}
