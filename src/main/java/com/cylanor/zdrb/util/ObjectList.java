/*
 * Fetches one page of comments, copies the server's Result, count and p into a Bundle, and turns
 * each commentlist entry into a CommentListParcelable.
 */
package com.cylanor.zdrb.util;

import android.os.Bundle;

import com.cylanor.zdrb.model.CommentListParcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ObjectList {

	/**
	 * 获取一页评论：Result为"0"时Reason说明原因，否则带count、p和commentlist
	 */
	public static Bundle GetCommentList(int p, int psize) {
		Bundle bundle = new Bundle();
		try {
			JSONObject jo = new JSONObject(Network.inputStreamTOString(
					Network.getResponse("http://app.example/CommentList?p=" + p + "&psize=" + psize), "utf-8"));
			bundle.putString("Result", jo.getString("Result"));
			// A server-side failure carries its own Reason and returns before count, p or
			// commentlist are read.
			if (jo.getString("Result").equals("0")) {
				bundle.putString("Reason", jo.getString("Reason"));
				return bundle;
			}
			bundle.putString("count", jo.getString("count"));
			bundle.putString("p", jo.getString("p"));
			ArrayList<CommentListParcelable> commentlist = new ArrayList<CommentListParcelable>();
			JSONArray ja = jo.getJSONArray("commentlist");
			for (int i = 0; i < ja.length(); i++) {
				JSONObject item = ja.getJSONObject(i);
				CommentListParcelable comment = new CommentListParcelable();
				comment.id = item.getString("id");
				comment.username = item.getString("username");
				comment.content = item.getString("content");
				comment.createtime = item.getString("createtime");
				commentlist.add(comment);
			}
			bundle.putParcelableArrayList("commentlist", commentlist);
		} catch (Exception e) {
			e.printStackTrace();
			bundle.putString("Result", "0");
			bundle.putString("Reason", "评论加载失败，请检查网络");
		}
		return bundle;
	}
}
