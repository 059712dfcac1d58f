/*
 * Carries one picture entry's strings through setters and getters. Every field starts as an empty
 * string, so a getter returns non-null unless a setter has stored null.
 */
package com.cylanor.zdrb.model;

/**
 * 趣图列表中的一张图片
 */
public class DuitangInfo {
	private String albid = "";
	private String isrc = "";
	private String isLargeSrc = "";
	private String msg = "";

	public void setAlbid(String albid) {
		this.albid = albid;
	}

	public String getIsrc() {
		return isrc;
	}

	public void setIsrc(String isrc) {
		this.isrc = isrc;
	}

	public String getIsLargeSrc() {
		return isLargeSrc;
	}

	public void setIsLargeSrc(String isLargeSrc) {
		this.isLargeSrc = isLargeSrc;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}
}
