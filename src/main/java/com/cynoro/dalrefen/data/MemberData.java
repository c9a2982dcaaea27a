/*
 * Holds one member's profile values in public string fields and has no methods, so other code
 * reads and writes the fields directly. A second set with the _fb suffix mirrors the first set,
 * without Email, frnd_sender_id and view_date.
 */
package com.cynoro.dalrefen.data;

import java.io.Serializable;

import org.json.JSONArray;

/*
 *	MemberData is an Entity class
 *	This class holds data like UserID, Name, Email etc. of a member
 */
public class MemberData implements Serializable {

    private static final long serialVersionUID = 1L;
    public String UserID;
    public String L_reg;
    public String F_reg;
    public String Name;
    public String Email;
    public String interest;
    public String user_status;
    public String ProfileImage;
    public String log_type;
    public String pic_hide;
    public String profession;
    public String frnd_sender_id;
    public String view_date;
    public String friend_status;
    /**
     * JSONArray is not Serializable, so this field is marked transient and comes back null after
     * the object is serialized and read again.
     */
    public transient JSONArray group_details;


    public String UserID_fb;
    public String L_reg_fb;
    public String F_reg_fb;
    public String Name_fb;
    public String interest_fb;
    public String user_status_fb;
    public String ProfileImage_fb;
    public String log_type_fb;
    public String pic_hide_fb;
    public String profession_fb;
    public String friend_status_fb;
    public transient JSONArray group_details_fb;
}
