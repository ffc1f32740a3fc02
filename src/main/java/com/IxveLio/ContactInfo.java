/*
 * Holds one contact's data: id, name, number, group ids, gender, portrait bitmaps, portrait update
 * state and the used flag for public portraits. ContactAdapter reads the update state to choose
 * between bitmap and bitmap_tmp, reads gender to pick an icon, and rewrites used from
 * Const.mapUsed each time a row is built.
 */
package com.IxveLio;

import android.graphics.Bitmap;

import com.selriria.avatar.R;

import java.io.Serializable;
import java.util.ArrayList;

public class ContactInfo implements Serializable{
	private static final long serialVersionUID = 1L;
	public String id = "";
	
	public static final int GENDER_FEMALE = 0;
	public static final int GENDER_MALE = 1;
	public static final int GENDER_UNKOWN = 2;
	
	public String contactName;
	/**
	 * Group ids are matched with String.equals by containsGID; duplicates are kept.
	 */
	public ArrayList<String> GID = new ArrayList<String>();
	public String userNumber;
	public Boolean isChecked;
	/**
	 * Shown by ContactAdapter in every update state other than STATE_UPDATED_PORTRAIT_TMP, when
	 * that state shows bitmap_tmp instead.
	 */
	public Bitmap bitmap;
	public Bitmap bitmap_tmp;
	public int gender = GENDER_UNKOWN;
	/**
	 * Set independently of gender: setGender does not change it, so the two can disagree.
	 */
	public int imageResId = R.drawable.btn_gender_unkown;
	
	public void setUsed(boolean b){
		used = b;
	}
	public boolean getUsed(){
		return used;
	}	
		
	public void setTmp(boolean tmp){
		isTmp = tmp;
	}
	
	public boolean getTmp(){
		return isTmp;
	}
	// 临时变量
	public boolean isTmp = false;

	// 是否已经设置了头像
	private boolean hasPortrait = false;

	// 是否已经设置了公共头像
	private boolean hasPubPortrait = false;

	// 是否从服务器中更新头像
	boolean updateFormServer = true;

	public static final int STATE_DEFAULT = 0;
	public static final int STATE_UPDATED_START = 1;// 开始更新头像
	public static final int STATE_UPDATED_PORTRAIT_TMP = 2;// 临时头像
	public static final int STATE_UPDATED_SUCESSFULLY = 3;// 成功更新头像
	public static final int STATE_UPDATED_FAILURE = 4;// 更新头像失败
	public static final int STATE_UPDATED_FORBIDFROMSERVER = 5;// 不从服务器端获取图片,只读取本地头像
	/**
	 * Starts at STATE_DEFAULT; ContactAdapter branches only on STATE_UPDATED_PORTRAIT_TMP and
	 * treats every other value alike.
	 */
	private int updatedIcon = STATE_DEFAULT;// 头像更新状态
	
	/**
	 * ContactAdapter overwrites this from Const.mapUsed on every row build, so a value set
	 * elsewhere lasts only until the next redraw.
	 */
	private boolean used = false;

	private String urlIcon;// 原始头像
	private String urlIconPub;// 公共头像
	private String urlIconTmp;// 修改头像时的头像
	
	public void setUpdatedIconState(int updateState) {
		this.updatedIcon = updateState;
	}

	public int getUpdatedIconState() {
		return updatedIcon;
	}

	public void setUpdatedFromSever(boolean update) {
		this.updateFormServer = update;
	}

	public boolean getUpdatedFromSever() {
		return updateFormServer;
	}

	public void setUrlIcon(String url) {
		this.urlIcon = url;
	}

	public String getUrlIcon() {
		return urlIcon;
	}

	public void setUrlIconPub(String url) {
		this.urlIconPub = url;
	}

	public String getUrlIconPub() {
		return this.urlIconPub;
	}

	public void setUrlIconTmp(String urlTmp) {
		this.urlIconTmp = urlTmp;
	}

	public String getUrlIconTmp() {
		return this.urlIconTmp;
	}

	public void addGroupID(String groupId) {
		this.GID.add(groupId);
	}

	/**
	 * Replaces the list instead of appending, and keeps the caller's list itself, so later
	 * addGroupID calls also change that list.
	 */
	public void addGroupIDs(ArrayList<String> groupIds) {
		this.GID = groupIds;
	}

	public boolean containsGID(String GID) {
		return this.GID.contains(GID);
	}

	public String getContactName() {
		return contactName;
	}

	public void setContactName(String contactName) {
		this.contactName = contactName;
	}

	public String getUserNumber() {
		return userNumber;
	}

	public void setUserNumber(String userNumber) {
		this.userNumber = userNumber;
	}

	public Boolean getIsChecked() {
		return isChecked;
	}

	public void setIsChecked(Boolean isChecked) {
		this.isChecked = isChecked;
	}

	public int getImageResId() {
		return imageResId;
	}

	public void setImageResId(int imageid) {
		this.imageResId = imageid;
	}

	public int getGender() {
		return this.gender;
	}

	public void setGender(int gender) {
		this.gender = gender;
	}

	public String getID() {
		return id;
	}

	public void setID(String id) {
		this.id = id;
	}

	/**
	 * A separate field from imageResId; the two setters do not affect each other.
	 */
	private int imageres;

	public void setImageRes(int res) {
		this.imageres = res;
	}

	public int getImageRes() {
		return imageres;
	}

	public void setHasPortrait(boolean has) {
		this.hasPortrait = has;
	}

	public boolean hasPortrait() {
		return hasPortrait;
	}

	public void setHasPubPortrait(boolean has) {
		this.hasPubPortrait = has;
	}

	public boolean hasPubPortrait() {
		return hasPubPortrait;
	}
}
