/*
 * Holds one user's name and named context objects, such as the Permission entry; passing a null
 * context removes the name instead of storing it.
 */
package com.ge.med.rispacs;

import java.util.Hashtable;

public class Session {
	String user;
	Hashtable contexts=new Hashtable();
	
	public static final String PERMISSION="Permission";
	
	
	
	public Session(){
	}
	
	public Session(String user){
		this.user=user;
	}
	
	public String getUser(){
		return user;
	}
	
	public void setContext(String name,Object context){
		if (context==null )
			contexts.remove(name);
		else
			 contexts.put(name, context);
	}
	
	public Object getContext(String name){
		return contexts.get(name);
	}
}
