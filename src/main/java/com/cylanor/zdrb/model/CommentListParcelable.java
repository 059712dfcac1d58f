/*
 * Holds one comment's id, username, content and creation time as strings, and implements
 * Parcelable so a comment can travel inside a Bundle or Intent.
 */
package com.cylanor.zdrb.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 评论列表中的一条评论
 */
public class CommentListParcelable implements Parcelable {
	public String id;
	public String username;
	public String content;
	public String createtime;

	public CommentListParcelable() {
	}

	/**
	 * Reads the four strings in the same order writeToParcel writes them. Reordering either side
	 * alone would swap fields on the way back.
	 */
	private CommentListParcelable(Parcel in) {
		id = in.readString();
		username = in.readString();
		content = in.readString();
		createtime = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(username);
		dest.writeString(content);
		dest.writeString(createtime);
	}

	public static final Parcelable.Creator<CommentListParcelable> CREATOR = new Parcelable.Creator<CommentListParcelable>() {
		@Override
		public CommentListParcelable createFromParcel(Parcel in) {
			return new CommentListParcelable(in);
		}

		@Override
		public CommentListParcelable[] newArray(int size) {
			return new CommentListParcelable[size];
		}
	};
}
