package com.ge.med.rispacs;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SessionManager {
	/**
	 * The map is keyed by user name, and a session stored again for the same user replaces the
	 * existing one.
	 */
	private static Map sessionPool=new HashMap();
	
	public static synchronized void setSession(Session session){		
		sessionPool.put(session.getUser(), session);
	}
	
	public static synchronized void clearSession(String user){
		sessionPool.remove(user);
	}
	
	/**
	 * Returns a copy of the key set of the map, taken under the lock.
	 */
	public static synchronized Set getUsers(){
		return new HashSet(sessionPool.keySet());
	}
	
	/**
	 * This first lookup is synchronized. On a miss, innerGetSession looks again under the lock,
	 * so two threads asking for the same user end up with the same Session.
	 */
	public static synchronized Session getSession(String user){
		Session session=(Session)sessionPool.get(user);
		
		if (session==null){
			session=innerGetSession(user);
		}
		
		return session;
	}
	
	protected static synchronized Session innerGetSession(String user){
		Session session=(Session)sessionPool.get(user);
		
		if (session==null){
			session=new Session(user);
			sessionPool.put(user, session);
		}
		
		return session;
	}
}
