/*
 * Holds one timeline post with its author's profile fields and its media. Its images, comments and
 * likes sit in nested lists, and counts and flags are kept as strings.
 */
package com.cynoro.dalrefen.model;

import java.util.ArrayList;

public class TimelineData {

    public String user_id;
    public String name;
    public String profile_image;
    public String post_id;
    public String post_type;
    public String image_url;
    public String video_url;
    public String video_thumb;
    public String video_caption;
    public String add_date;
    public String user_profession;
    public String user_l_reg;
    public String user_f_reg;
    public String user_interest;
    public String post_text;
    public String entity_id;
    public String no_of_likes;
    public String status;
    public String pic_hide;
    public String hidden;
    public String flagged;
    public String self_like;
    public String friend_status;
    public String entity_user_status;
    public String city;
    public String country;
    public boolean isVideo;
    /**
     * The three lists start empty rather than null, so code can add to them or iterate them before
     * any data is filled in.
     */
    public ArrayList<MultipleImagesData> al_images = new ArrayList<>();
    public ArrayList<CommentsData> al_comments = new ArrayList<>();
    public ArrayList<LikesData> al_likes = new ArrayList<>();
}
