/*
 * Holds three string arrays behind copies. Setters store a clone, or an empty array for null, and
 * getters return clones, so no field is ever null and changing a returned array leaves the stored
 * one unchanged.
 */
package com.ge.med.util;

public class DataEntity {
	
	private String[] data1;
	private String[] data2;
	private String[] data3;
	
	public DataEntity() {
		this.setData1(new String[0]);
		this.setData2(new String[0]);
		this.setData3(new String[0]);
	}
	
	public String[] getData1() {
		return data1.clone();
	}
	public void setData1(String[] data1) {
		if(data1 == null){
			this.data1 = new String[0];
		}else{
			this.data1 = data1.clone();
		}
	}
	public String[] getData2() {
		return data2.clone();
	}
	public void setData2(String[] data2) {
		if(data2 == null){
			this.data2 = new String[0];
		}else{
			this.data2 = data2.clone();
		}
	}
	public String[] getData3() {
		return data3.clone();
	}
	public void setData3(String[] data3) {
		if(data3 == null){
			this.data3 = new String[0];
		}else{
			this.data3 = data3.clone();
		}
	}

}
