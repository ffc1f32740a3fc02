/*
 * Holds a user's key, nickname, account and password, each an empty string until set.
 */
package com.syvirel.bean;

public class User {
	public String userkey = "";
	public String nickyName = "";
	public String account = "";
	public String pw = "";
}
