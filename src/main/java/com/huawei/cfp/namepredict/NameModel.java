/*
 * Holds the per-sex last-character counts and line totals produced by training, as a Serializable
 * value that is written to a file and read back from it.
 */
package com.huawei.cfp.namepredict;

import java.io.Serializable;
import java.util.HashMap;

public class NameModel implements Serializable{

	private static final long serialVersionUID = -3387956731938345276L;
	
	private int total = 0;
	private int totalmale = 0;
	private int totalfemale = 0;
	/**
	 * Keys are single final characters, and values are how many training names of that sex end
	 * with them.
	 */
	private HashMap<String,Integer> male2 = new HashMap<String,Integer>();
	private HashMap<String,Integer> female2 = new HashMap<String,Integer>();
	/**
	 * Distinct-key counts are set only by the five-argument constructor; the no-argument
	 * constructor and the map setters leave them at 0 or out of date.
	 */
	private int male2_size = 0;
	private int female2_size = 0;
	
	public NameModel(){
		
	}
	public NameModel(int total ,int totalmale ,int totalfemale ,HashMap<String,Integer> male2 
								,HashMap<String,Integer> female2){
		this.total = total;
		this.totalmale = totalmale;
		this.totalfemale = totalfemale;
		this.male2 = male2;
		this.female2 = female2;
        this.male2_size = male2.size();
        this.female2_size = female2.size();
	}
	public HashMap<String, Integer> getMale2() {
		return male2;
	}

	public void setMale2(HashMap<String, Integer> male2) {
		this.male2 = male2;
	}

	public HashMap<String, Integer> getFemale2() {
		return female2;
	}

	public void setFemale2(HashMap<String, Integer> female2) {
		this.female2 = female2;
	}
	public int getMale2_size() {
		return male2_size;
	}

	public int getFemale2_size() {
		return female2_size;
	}
	
	public int getTotal() {
		return total;
	}

	public int getTotalmale() {
		return totalmale;
	}

	public int getTotalfemale() {
		return totalfemale;
	}
}
