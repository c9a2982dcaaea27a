/*
 * Carries one comment and its author's profile fields as strings, and lets Android pass it between
 * components in a Parcel. writeToParcel writes the fifteen fields in a fixed order, and the Parcel
 * constructor, reached through CREATOR, reads them back in that same order.
 */
package com.cynoro.dalrefen.model;

import android.os.Parcel;
import android.os.Parcelable;

public class CommentsData implements Parcelable{

    public String user_name;
    public String user_id;
    public String profile_image;
    public String comment_text;
    public String add_date;
    public String post_id;
    public String comment_id;
    public String nick_name;
    public String  pic_hide;
    public String user_f_reg;
    public String user_l_reg;
    public String user_profession;
    public String user_interest;
    public String entity_user_status;
    public String friend_status;

    /**
     * Reads fields in exactly the order writeToParcel writes them. A Parcel holds values by
     * position, so reordering either side without the other shifts every later field into the
     * wrong slot.
     */
    public CommentsData(Parcel in) {
        user_name = in.readString();
        user_id = in.readString();
        profile_image = in.readString();
        comment_text = in.readString();
        add_date = in.readString();
        post_id = in.readString();
        comment_id = in.readString();
        nick_name = in.readString();
        pic_hide = in.readString();
        user_f_reg = in.readString();
        user_l_reg = in.readString();
        user_profession = in.readString();
        user_interest = in.readString();
        entity_user_status = in.readString();
        friend_status = in.readString();
    }

    /**
     * Android looks up this static field by name to rebuild single instances and arrays when
     * unparcelling.
     */
    public static final Creator<CommentsData> CREATOR = new Creator<CommentsData>() {
        @Override
        public CommentsData createFromParcel(Parcel in) {
            return new CommentsData(in);
        }

        @Override
        public CommentsData[] newArray(int size) {
            return new CommentsData[size];
        }
    };

    @Override
    public int describeContents() {
        // Zero means no file descriptors are among the contents, which fits because every field is
        // a String.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(user_name);
        dest.writeString(user_id);
        dest.writeString(profile_image);
        dest.writeString(comment_text);
        dest.writeString(add_date);
        dest.writeString(post_id);
        dest.writeString(comment_id);
        dest.writeString(nick_name);
        dest.writeString(pic_hide);
        dest.writeString(user_f_reg);
        dest.writeString(user_l_reg);
        dest.writeString(user_profession);
        dest.writeString(user_interest);
        dest.writeString(entity_user_status);
        dest.writeString(friend_status);
    }
}
