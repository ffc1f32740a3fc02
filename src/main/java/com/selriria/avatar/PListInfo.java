/*
 * Plain holder for one portrait entry's id, topic id, image path and temporary path, with a debug
 * string.
 */
package com.selriria.avatar;

/**
 * 头像列表信息
 */
public class PListInfo {
	public String id;
	public String topic_id;
	public String PortraitPath;
	public String PortraitPathTmp;
	public String toString(){
		return "id="+id+",topic_id="+topic_id+",PortraitPath="+PortraitPath;
	}
	

}
