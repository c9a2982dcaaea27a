/*
 * Holds one user who liked a post: display name, profile image and user id.
 */
package com.cynoro.dalrefen.model;

public class LikesData {

    public String name;
    public String profile_image;
    public String user_id;
}
