/*
 * Stand-in for the app's web service: the actions and their in-memory state.
 * Every reply is computed from what earlier requests stored (users, friend requests, positions,
 * visits, groups, posts with images, videos, likes and comments, chats, profile views, device
 * tokens). Places and the FAQ/terms/privacy texts are seed data read from stubs/backend/seed.json
 * in the working directory. Ids are numbers sent as JSON strings; dates are UTC "yyyy-MM-dd HH:mm:ss".
 */
package backend;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Backend {

    interface Action {
        JSONObject run(JSONObject in, Map<String, BackendServer.Part> files) throws Exception;
    }

    static class User {
        String id, fbId = "", liId = "", name, email, image, profession, interest, status,
                picHide = "N", logType, deviceToken = "", imei = "", placeId;
        double lat = Double.NaN, lon = Double.NaN;
        List<String> fbFriends = new ArrayList<>();
    }

    static class FriendRequest {
        String id, from, to, status = "NoResp", view = "N", date;
    }

    static class Group {
        String id, creator, name, location;
    }

    static class Member {
        String id, groupId, userId;
    }

    static class Post {
        String id, placeId, userId, type, text, video = "", thumb = "", videoCaption, city, country,
                date, flagged = "N";
        List<String[]> images = new ArrayList<>();          // {file name, caption}
        Set<String> likes = new LinkedHashSet<>();           // user ids
        List<String[]> comments = new ArrayList<>();        // {id, user id, text, date}
    }

    static class Chat {
        String id, sender, receiver, text, image, date;
        boolean viewed;
    }

    private final BackendServer server;
    private final Map<String, Action> actions = new HashMap<>();
    private int seq = 100;

    private final List<JSONObject> places = new ArrayList<>();
    private JSONObject texts = new JSONObject();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final List<FriendRequest> requests = new ArrayList<>();
    private final Map<String, Group> groups = new LinkedHashMap<>();
    private final List<Member> members = new ArrayList<>();
    private final Map<String, Post> posts = new LinkedHashMap<>();
    private final List<Chat> chats = new ArrayList<>();
    /** viewed user id -> (viewer id -> last view date), oldest first */
    private final Map<String, LinkedHashMap<String, String>> views = new HashMap<>();
    /** user id -> (place id -> last visit date), oldest first */
    private final Map<String, LinkedHashMap<String, String>> visits = new HashMap<>();
    /** Facebook friend ids that arrived before anyone signed in with Facebook */
    private List<String> pendingFbFriends;
    private User lastFbUser;

    Backend(BackendServer server) {
        this.server = server;
        try {
            JSONObject seed = new JSONObject(new String(
                    Files.readAllBytes(Paths.get("stubs", "backend", "seed.json")), StandardCharsets.UTF_8));
            JSONArray p = seed.getJSONArray("places");
            for (int i = 0; i < p.length(); i++) {
                places.add(p.getJSONObject(i));
            }
            texts = seed.getJSONObject("texts");
        } catch (Exception e) {
            System.err.println("Backend stand-in: no seed data (" + e + ")");
        }

        actions.put("wslogincontroller/login", this::login);
        actions.put("wslogincontroller/AddDevicetoken", this::addDeviceToken);
        actions.put("wslogincontroller/Logout", this::logout);
        actions.put("wslogincontroller/ViewUser", this::viewUser);
        actions.put("wslogincontroller/update_user_position", this::updatePosition);
        actions.put("wslogincontroller/user_details", this::userDetails);
        actions.put("wslogincontroller/EditProfile", this::editProfile);
        actions.put("wslogincontroller/ProfileViewer", this::profileViewer);
        actions.put("wslogincontroller/Reportabuse", this::reportAbuse);
        actions.put("wscontroller/Entity", this::entity);
        actions.put("wscontroller/Near_Entity_To_User", this::nearEntityToUser);
        actions.put("wscontroller/AddFriendList", this::addFriendList);
        actions.put("wscontroller/AddFriends", this::addFriends);
        actions.put("wscontroller/ViewFriendRequest", this::viewFriendRequest);
        actions.put("wscontroller/RplyToFriendRequest", this::replyToFriendRequest);
        actions.put("wscontroller/Unfriend", this::unfriend);
        actions.put("wscontroller/CommonFriends", this::commonFriends);
        actions.put("wscontroller/AddGroup", this::addGroup);
        actions.put("wscontroller/DeleteGroup", this::deleteGroup);
        actions.put("wscontroller/AddGroupMember", this::addGroupMember);
        actions.put("wscontroller/MemberList", this::memberList);
        actions.put("wscontroller/DeleteGroupMember", this::deleteGroupMember);
        actions.put("wscontroller/UserTimeLine", this::userTimeLine);
        actions.put("wscontroller/AddPost", this::addPost);
        actions.put("wscontroller/AddPostImage", this::addPostImage);
        actions.put("wscontroller/LikePost", this::likePost);
        actions.put("wscontroller/DeletePost", this::deletePost);
        actions.put("wscontroller/CommentPost", this::commentPost);
        actions.put("wscontroller/VisitedPlaces", this::visitedPlaces);
        actions.put("wscontroller/ViewChat", this::viewChat);
        actions.put("chatcontroller/chatMessage", this::chatMessage);
        actions.put("chatcontroller/MessageListing", this::messageListing);
        actions.put("chatcontroller/ListingChatDetails", this::listingChatDetails);
    }

    /** Runs the action for "controller/action"; null when there is none. */
    JSONObject call(String key, JSONObject in, Map<String, BackendServer.Part> files) throws Exception {
        if (key.startsWith("ContentDetails/")) {
            return content(key.substring("ContentDetails/".length()));
        }
        Action a = actions.get(key);
        return a == null ? null : a.run(in, files);
    }

    String next() {
        return String.valueOf(++seq);
    }

    // ---------------------------------------------------------------- helpers

    private static String now() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }

    private static JSONObject reply(int status, String message) throws JSONException {
        return new JSONObject().put("status", status).put("message", message);
    }

    /** The user named by the first of the keys that the request has. */
    private User user(JSONObject in, String... keys) {
        for (String k : keys) {
            if (in.has(k)) {
                return users.get(in.optString(k));
            }
        }
        return null;
    }

    private JSONObject profile(User u) throws JSONException {
        return new JSONObject()
                .put("UserID", u.id)
                .put("Name", u.name)
                .put("Email", u.email)
                .put("ProfileImage", u.image)
                .put("f_reg", u.fbId.isEmpty() ? "N" : "Y")
                .put("l_reg", u.liId.isEmpty() ? "N" : "Y")
                .put("profession", u.profession)
                .put("interest", u.interest)
                .put("user_status", u.status)
                .put("pic_hide", u.picHide)
                .put("log_type", u.logType);
    }

    /** The latest friend request between two users, either way, or null. */
    private FriendRequest relation(String a, String b) {
        for (int i = requests.size() - 1; i >= 0; i--) {
            FriendRequest r = requests.get(i);
            if ((r.from.equals(a) && r.to.equals(b)) || (r.from.equals(b) && r.to.equals(a))) {
                return r;
            }
        }
        return null;
    }

    /** "friend", "pending", "rejected" or "not_friend", as the feeds and people lists read it. */
    private String friendStatus(String me, String other) {
        FriendRequest r = relation(me, other);
        if (r == null) return "not_friend";
        if (r.status.equals("accepted")) return "friend";
        if (r.status.equals("rejected")) return "rejected";
        return "pending";
    }

    private List<User> friends(String id) {
        List<User> list = new ArrayList<>();
        for (User u : users.values()) {
            if (!u.id.equals(id) && friendStatus(id, u.id).equals("friend")) {
                list.add(u);
            }
        }
        return list;
    }

    private JSONArray pendingList(User u) throws JSONException {
        JSONArray a = new JSONArray();
        for (FriendRequest r : requests) {
            User from = users.get(r.from);
            if (r.to.equals(u.id) && r.status.equals("NoResp") && from != null) {
                a.put(new JSONObject()
                        .put("f_id", r.id)
                        .put("rqst_frm_UID", from.id)
                        .put("rqst_frm", from.name)
                        .put("p_img", from.image)
                        .put("adddate", r.date)
                        .put("pic_hide", from.picHide)
                        .put("view", r.view));
            }
        }
        return a;
    }

    /** The groups the user is a member of. */
    private JSONArray groupDetails(User u) throws JSONException {
        JSONArray a = new JSONArray();
        for (Member m : members) {
            Group g = groups.get(m.groupId);
            if (m.userId.equals(u.id) && g != null) {
                a.put(new JSONObject().put("group_id", g.id).put("CreatorID", g.creator)
                        .put("group_name", g.name).put("location", g.location));
            }
        }
        return a;
    }

    /** The groups the user made. */
    private JSONArray usersGroup(User u) throws JSONException {
        JSONArray a = new JSONArray();
        for (Group g : groups.values()) {
            if (g.creator.equals(u.id)) {
                a.put(new JSONObject().put("group_id", g.id).put("group_name", g.name).put("location", g.location));
            }
        }
        return a;
    }

    private String unreadChats(User u) {
        int n = 0;
        for (Chat c : chats) {
            if (c.receiver.equals(u.id) && !c.viewed) {
                n++;
            }
        }
        return String.valueOf(n);
    }

    private JSONObject place(String id) {
        for (JSONObject p : places) {
            if (p.optString("id").equals(id)) {
                return p;
            }
        }
        return null;
    }

    private JSONObject nearestPlace(double lat, double lon) {
        JSONObject best = null;
        double bestDist = Double.MAX_VALUE;
        for (JSONObject p : places) {
            double d = distance(lat, lon, p.optDouble("latitude"), p.optDouble("longitude"));
            if (d < bestDist) {
                bestDist = d;
                best = p;
            }
        }
        return best;
    }

    /** Great-circle distance in metres. */
    private static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private void setPosition(User u, double lat, double lon, JSONObject place) {
        u.lat = lat;
        u.lon = lon;
        u.placeId = place.optString("id");
        LinkedHashMap<String, String> v = visits.computeIfAbsent(u.id, k -> new LinkedHashMap<>());
        v.remove(u.placeId);
        v.put(u.placeId, now());
    }

    private static List<String> ids(JSONObject in, String key) {
        List<String> list = new ArrayList<>();
        JSONArray a = in.optJSONArray(key);
        if (a == null) {
            if (!in.optString(key).isEmpty()) list.add(in.optString(key));
        } else {
            for (int i = 0; i < a.length(); i++) list.add(a.optString(i));
        }
        return list;
    }

    /** The items of an ArrayList.toString() text such as "[12, 34]". */
    private static List<String> listText(String s) {
        List<String> list = new ArrayList<>();
        s = s.trim();
        if (s.startsWith("[")) s = s.substring(1);
        if (s.endsWith("]")) s = s.substring(0, s.length() - 1);
        for (String item : s.split(",")) {
            if (!item.trim().isEmpty()) list.add(item.trim());
        }
        return list;
    }

    // ---------------------------------------------------------------- wslogincontroller

    private JSONObject login(JSONObject in, Map<String, BackendServer.Part> files) throws JSONException {
        String type = in.optString("log_type");
        boolean facebook = type.equals("F");
        String netId = facebook ? in.optString("F_userid") : in.optString("L_userid");
        String network = facebook ? "Facebook" : "LinkedIn";
        if (netId.isEmpty()) {
            return reply(0, "No " + network + " id given.");
        }
        User known = null;
        for (User u : users.values()) {
            if (netId.equals(facebook ? u.fbId : u.liId)) known = u;
        }
        User u;
        int status;
        String message;
        if (in.optString("Linked").equalsIgnoreCase("yes") && !in.optString("UserID").isEmpty()) {
            u = users.get(in.optString("UserID"));
            if (u == null) {
                return reply(0, "User not found.");
            }
            if (known != null && known != u) {
                return reply(0, "This " + network + " account is already registered with another user.");
            }
            status = 1;
            message = network + " account linked.";
        } else if (known != null) {
            u = known;
            u.name = in.optString("Name", u.name);
            u.email = in.optString("Email", u.email);
            u.image = in.optString("ProfileImage", u.image);
            status = 1;
            message = "Login successful.";
        } else {
            u = new User();
            u.id = next();
            u.name = in.optString("Name");
            u.email = in.optString("Email");
            u.image = in.optString("ProfileImage");
            u.profession = in.optString("profession");
            u.interest = in.optString("interest");
            u.status = in.optString("user_status");
            users.put(u.id, u);
            status = 2;
            message = "Registration successful.";
        }
        if (facebook) {
            u.fbId = netId;
            lastFbUser = u;
            if (pendingFbFriends != null) {
                u.fbFriends = pendingFbFriends;
                pendingFbFriends = null;
            }
        } else {
            u.liId = netId;
        }
        u.logType = type;
        if (!in.optString("IMEI").isEmpty()) u.imei = in.optString("IMEI");

        JSONObject details = profile(u)
                .put("deviceToken", u.deviceToken)
                .put("Linked", !u.fbId.isEmpty() && !u.liId.isEmpty() ? "yes" : "no")
                .put("no_of_not_viewed_chat", unreadChats(u))
                .put("users_group", usersGroup(u))
                .put("pending_list", pendingList(u));
        JSONArray friendList = new JSONArray();
        for (User f : friends(u.id)) friendList.put(profile(f));
        details.put("FriendList", friendList);
        return reply(status, message).put("response", new JSONObject().put("user_details", details));
    }

    private JSONObject addDeviceToken(JSONObject in, Map<String, BackendServer.Part> files) throws JSONException {
        User u = user(in, "UserID");
        if (u == null) return reply(0, "User not found.");
        u.deviceToken = in.optString("deviceToken");
        u.imei = in.optString("IMEI");
        return reply(1, "Device token saved.");
    }

    private JSONObject logout(JSONObject in, Map<String, BackendServer.Part> files) throws JSONException {
        User u = user(in, "UserID", "user_id");
        if (u == null) return reply(0, "User not found.");
        u.deviceToken = "";
        return reply(1, "Logged out.");
    }

    /** Records that view_user_id viewed UserID; success is status 0. */
    private JSONObject viewUser(JSONObject in, Map<String, BackendServer.Part> files) throws JSONException {
        User viewed = user(in, "UserID"), viewer = user(in, "view_user_id");
        if (viewed == null || viewer == null) return reply(1, "User not found.");
        if (viewed != viewer) {
            LinkedHashMap<String, String> v = views.computeIfAbsent(viewed.id, k -> new LinkedHashMap<>());
            v.remove(viewer.id);
            v.put(viewer.id, now());
        }
        return reply(0, "Profile view recorded.");
    }

    private JSONObject updatePosition(JSONObject in, Map<String, BackendServer.Part> files) throws JSONException {
        User u = user(in, "UserID");
        if (u == null) return reply(0, "User not found.");
        double lat = in.optDouble("latitude"), lon = in.optDouble("longitude");
        JSONObject p = place(in.optString("entity_id"));
        if (p == null && !Double.isNaN(lat) && !Double.isNaN(lon)) p = nearestPlace(lat, lon);
        if (p == null) return reply(0, "No place for this position.");
        setPosition(u, lat, lon, p);
        return reply(1, "Position updated.");
    }

    private JSONObject userDetails(JSONObject in, Map<String, BackendServer.Part> files) throws JSONException {
        User u = user(in, "UserID");
        if (u == null) return reply(0, "User not found.");
        return reply(1, "User details.").put("user_details", profile(u).put("group_details", groupDetails(u)));
    }

    private JSONObject editProfile(JSONObject in, Map<String, BackendServer.Part> files) throws JSONException {
        User u = user(in, "UserID");
        if (u == null) return reply(0, "User not found.");
        u.profession = in.optString("profession", u.profession);
        u.interest = in.optString("interest", u.interest);
        u.status = in.optString("user_status", u.status);
        if (!in.optString("pic_hide").isEmpty()) u.picHide = in.optString("pic_hide");
        return reply(1, "Profile updated.");
    }

    private JSONObject profileViewer(JSONObject in, Map<String, BackendServer.Part> files) throws JSONException {
        User me = user(in, "UserID");
        if (me == null) return reply(0, "User not found.");
        JSONArray list = new JSONArray();
        List<Map.Entry<String, String>> seen = new ArrayList<>(views.getOrDefault(me.id, new LinkedHashMap<>()).entrySet());
        Collections.reverse(seen);
        for (Map.Entry<String, String> e : seen) {
            User v = users.get(e.getKey());
            FriendRequest r = relation(me.id, v.id);
            list.put(profile(v)
                    .put("friend_status", r == null ? "not_friend" : r.status)
                    .put("frnd_sender_id", r == null ? "" : r.from)
                    .put("view_date", e.getValue()));
        }
        return reply(1, "Profile viewers.").put("viewer_list", list);
    }

    private JSONObject reportAbuse(JSONObject in, Map<String, BackendServer.Part> files) throws JSONException {
        Post p = posts.get(in.optString("post_id"));
        if (p == null) return reply(0, "Post not found.");
        p.flagged = "Y";
        return reply(1, "Post reported.");
    }

    // ---------------------------------------------------------------- places and people

    private JSONObject entity(JSONObject in, Map<String, BackendServer.Part> files) throws JSONException {
        return reply(1, "Places.").put("entity", new JSONArray(places));
    }

    private JSONObject nearEntityToUser(JSONObject in, Map<String, BackendServer.Part> files) throws JSONException {
        User me = user(in, "UserID");
        if (me == null) return reply(0, "User not found.");
        double lat = in.optDouble("latitude"), lon = in.optDouble("longitude");
        if (Double.isNaN(lat) || Double.isNaN(lon)) {
            lat = me.lat;
            lon = me.lon;
        }
        if (Double.isNaN(lat) || Double.isNaN(lon) || places.isEmpty()) {
            return reply(0, "No position known.");
        }
        JSONObject p = nearestPlace(lat, lon);
        setPosition(me, lat, lon, p);
        if (!in.optString("deviceToken").isEmpty()) me.deviceToken = in.optString("deviceToken");

        JSONArray pending = pendingList(me);
        JSONArray near = new JSONArray();
        for (User u : users.values()) {
            if (u != me && p.optString("id").equals(u.placeId)) {
                near.put(profile(u)
                        .put("latitude", String.valueOf(u.lat))
                        .put("longitude", String.valueOf(u.lon))
                        .put("frnd_status", friendStatus(me.id, u.id))
                        .put("group_details", groupDetails(u))
                        .put("pending_list", pending));
            }
        }
        return reply(1, "Users near you.")
                .put("Entity_details", p)
                .put("no_of_not_viewed_chat", unreadChats(me))
                .put("near_users", near);
    }

    /** The Facebook friends, as three ArrayList.toString() texts; only the ids are kept. */
    private JSONObject addFriendList(JSONObject in, Map<String, BackendServer.Part> files) throws JSONException {
        List<String> ids = listText(in.optString("FrndID"));
        User u = user(in, "UserID");
        if (u == null) u = lastFbUser;      // sent while the sign-in is still running
        if (u == null) {
            pendingFbFriends = ids;
        } else {
            u.fbFriends = ids;
        }
        return reply(1, "Friend list saved.");
    }

    private JSONObject addFriends(JSONObject in, Map<String, BackendServer.Part> files) throws JSONException {
        User me = user(in, "UserID"), other = user(in, "FriendID");
        if (me == null || other == null || me == other) return reply(0, "User not found.");
        FriendRequest old = relation(me.id, other.id);
        if (old != null && old.status.equals("accepted")) return reply(0, "You are already friends.");
        requests.remove(old);
        FriendRequest r = new FriendRequest();
        r.id = next();
        r.from = me.id;
        r.to = other.id;
        r.date = now();
        requests.add(r);
        return reply(1, "Mingle request sent.");
    }

    private JSONObject viewFriendRequest(JSONObject in, Map<String, BackendServer.Part> files) throws JSONException {
        List<String> from = ids(in, "FriendID");
        String me = in.optString("UserID");
        for (FriendRequest r : requests) {
            if (r.to.equals(me) && from.contains(r.from)) r.view = "Y";
        }
        return reply(1, "Requests viewed.");
    }

    /** status in the reply is the string "accepted" or "rejected"; the requester's keys end in "1". */
    private JSONObject replyToFriendRequest(JSONObject in, Map<String, BackendServer.Part> files) throws JSONException {
        String answer = in.optString("status");
        FriendRequest r = null;
        for (FriendRequest x : requests) {
            if (x.id.equals(in.optString("id"))) r = x;
        }
        if (r == null || !(answer.equals("accepted") || answer.equals("rejected"))) {
            return new JSONObject().put("status", "error").put("message", "Request not found.");
        }
        r.status = answer;
        r.view = "Y";
        User from = users.get(r.from);
        JSONObject details = new JSONObject()
                .put("UserID1", from.id)
                .put("name1", from.name)
                .put("ProfileImage1", from.image)
                .put("interest1", from.interest)
                .put("profession1", from.profession)
                .put("user_status1", from.status)
                .put("pic_hide1", from.picHide)
                .put("f_reg1", from.fbId.isEmpty() ? "N" : "Y")
                .put("l_reg1", from.liId.isEmpty() ? "N" : "Y");
        return new JSONObject().put("status", answer)
                .put("message", answer.equals("accepted") ? "Request accepted." : "Request rejected.")
                .put("user_details", details);
    }

    private JSONObject unfriend(JSONObject in, Map<String, BackendServer.Part> files) throws JSONException {
        FriendRequest r = relation(in.optString("UserID"), in.optString("FriendID"));
        if (r == null || !r.status.equals("accepted")) return reply(0, "You are not friends.");
        requests.remove(r);
        return reply(1, "Unfriended.");
    }

    /** Friends of both users, and app users who are Facebook friends of both. */
    private JSONObject commonFriends(JSONObject in, Map<String, BackendServer.Part> files) throws JSONException {
        User a = user(in, "UserID1"), b = user(in, "UserID2");
        if (a == null || b == null) return reply(0, "User not found.");
        JSONArray app = new JSONArray(), fb = new JSONArray();
        List<User> bFriends = friends(b.id);
        for (User u : friends(a.id)) {
            if (u != b && bFriends.contains(u)) app.put(commonEntry(a, u));
        }
        for (User u : users.values()) {
            if (u != a && u != b && !u.fbId.isEmpty()
                    && a.fbFriends.contains(u.fbId) && b.fbFriends.contains(u.fbId)) {
                fb.put(commonEntry(a, u));
            }
        }
        return reply(1, "Common connections.").put("dalrefen_frnd", app).put("fcb_frnd", fb);
    }

    private JSONObject commonEntry(User me, User u) throws JSONException {
        return profile(u).put("frnd_status", friendStatus(me.id, u.id)).put("group_details", groupDetails(u));
    }

    // ---------------------------------------------------------------- groups

    private JSONObject addGroup(JSONObject in, Map<String, BackendServer.Part> files) throws JSONException {
        User u = user(in, "UserID");
        if (u == null) return reply(0, "User not found.");
        Group g = new Group();
        g.id = next();
        g.creator = u.id;
        g.name = in.optString("group_name");
        g.location = in.optString("location");
        groups.put(g.id, g);
        return reply(1, "Group created.").put("group_id", g.id).put("group_name", g.name).put("location", g.location);
    }

    private JSONObject deleteGroup(JSONObject in, Map<String, BackendServer.Part> files) throws JSONException {
        Group g = groups.remove(in.optString("group_id"));
        if (g == null) return reply(0, "Group not found.");
        members.removeIf(m -> m.groupId.equals(g.id));
        return reply(1, "Group deleted.");
    }

    private JSONObject addGroupMember(JSONObject in, Map<String, BackendServer.Part> files) throws JSONException {
        Group g = groups.get(in.optString("group_id"));
        User u = user(in, "UserID");
        if (g == null || u == null) return reply(0, "Group or user not found.");
        for (Member m : members) {
            if (m.groupId.equals(g.id) && m.userId.equals(u.id)) return reply(1, "Already a member.");
        }
        Member m = new Member();
        m.id = next();
        m.groupId = g.id;
        m.userId = u.id;
        members.add(m);
        return reply(1, "Member added.");
    }

    private JSONObject memberList(JSONObject in, Map<String, BackendServer.Part> files) throws JSONException {
        JSONArray list = new JSONArray();
        for (Member m : members) {
            User u = users.get(m.userId);
            if (m.groupId.equals(in.optString("group_id")) && u != null) {
                list.put(new JSONObject().put("member_id", m.id).put("UserID", u.id).put("Name", u.name)
                        .put("pic_hide", u.picHide).put("ProfileImage", u.image));
            }
        }
        return reply(1, "Group members.").put("user_list", list);
    }

    private JSONObject deleteGroupMember(JSONObject in, Map<String, BackendServer.Part> files) throws JSONException {
        boolean removed = members.removeIf(m -> m.id.equals(in.optString("member_id")));
        return removed ? reply(1, "Member removed.") : reply(0, "Member not found.");
    }

    // ---------------------------------------------------------------- posts

    private JSONObject userTimeLine(JSONObject in, Map<String, BackendServer.Part> files) throws JSONException {
        String viewer = in.optString("UserID"), placeId = in.optString("entity_id");
        List<Post> list = new ArrayList<>(posts.values());
        Collections.reverse(list);
        JSONArray out = new JSONArray();
        for (Post p : list) {
            User author = users.get(p.userId);
            if (!p.placeId.equals(placeId) || author == null) continue;
            JSONArray images = new JSONArray();
            for (String[] img : p.images) {
                images.put(new JSONObject().put("post_image", img[0]).put("caption", img[1]));
            }
            JSONArray comments = new JSONArray();
            for (String[] c : p.comments) {
                User cu = users.get(c[1]);
                if (cu == null) continue;
                comments.put(new JSONObject()
                        .put("ID", c[0])
                        .put("comment", c[2])
                        .put("AddDate", c[3])
                        .put("user_id", cu.id)
                        .put("Name", cu.name)
                        .put("ProfileImage", cu.image)
                        .put("pic_hide", cu.picHide)
                        .put("user_status", cu.status)
                        .put("profession", cu.profession)
                        .put("interest", cu.interest)
                        .put("f_reg", cu.fbId.isEmpty() ? "N" : "Y")
                        .put("l_reg", cu.liId.isEmpty() ? "N" : "Y")
                        .put("frnd_status", friendStatus(viewer, cu.id)));
            }
            JSONArray likes = new JSONArray();
            for (String id : p.likes) {
                User lu = users.get(id);
                if (lu != null) likes.put(new JSONObject().put("UserID", lu.id).put("Name", lu.name).put("ProfileImage", lu.image));
            }
            out.put(profile(author)
                    .put("post_id", p.id)
                    .put("entity_id", p.placeId)
                    .put("post_type", p.type)
                    .put("user_id", author.id)
                    .put("post_text", p.text)
                    .put("image", p.images.isEmpty() ? "" : p.images.get(0)[0])
                    .put("video", p.video)
                    .put("video_thumb", p.thumb)
                    .put("video_caption", p.videoCaption)
                    .put("flagged", p.flagged)
                    .put("city", p.city)
                    .put("country", p.country)
                    .put("status", "1")
                    .put("adddate", p.date)
                    .put("like", p.likes.contains(viewer) ? "Y" : "N")
                    .put("frnd_status", friendStatus(viewer, author.id))
                    .put("images", images)
                    .put("comments", comments)
                    .put("LikeUsers", likes));
        }
        return reply(1, "Posts.").put("post_list", out);
    }

    /** A post: form-encoded (text, or the post that images are added to) or multipart with video and video_thumb. */
    private JSONObject addPost(JSONObject in, Map<String, BackendServer.Part> files) throws JSONException {
        User u = user(in, "user_id", "UserID");
        if (u == null) return reply(0, "User not found.");
        Post p = new Post();
        p.id = next();
        p.userId = u.id;
        p.placeId = in.optString("entity_id").isEmpty() ? String.valueOf(u.placeId) : in.optString("entity_id");
        p.type = in.optString("post_type");
        if (p.type.isEmpty()) p.type = files.containsKey("video") ? "video" : "text";
        p.text = in.optString("post_text");
        p.videoCaption = in.optString("video_caption");
        p.city = in.optString("city");
        p.country = in.optString("country");
        p.date = now();
        if (files.containsKey("video")) p.video = server.save("post/post_video", files.get("video"));
        if (files.containsKey("video_thumb")) p.thumb = server.save("post/post_video/video_thumb", files.get("video_thumb"));
        posts.put(p.id, p);
        return reply(1, "Post added.").put("post_id", p.id);
    }

    private JSONObject addPostImage(JSONObject in, Map<String, BackendServer.Part> files) throws JSONException {
        Post p = posts.get(in.optString("post_id"));
        BackendServer.Part image = files.get("post_image");
        if (p == null || image == null) return reply(0, "Post or image not found.");
        p.images.add(new String[]{server.save("post/post_image", image), in.optString("caption")});
        return reply(1, "Image added.");
    }

    private JSONObject likePost(JSONObject in, Map<String, BackendServer.Part> files) throws JSONException {
        Post p = posts.get(in.optString("post_id"));
        if (p == null || !users.containsKey(in.optString("user_id"))) return reply(0, "Post not found.");
        if (in.optString("islike").equalsIgnoreCase("N")) {
            p.likes.remove(in.optString("user_id"));
        } else {
            p.likes.add(in.optString("user_id"));
        }
        return reply(1, "Like saved.");
    }

    private JSONObject deletePost(JSONObject in, Map<String, BackendServer.Part> files) throws JSONException {
        return posts.remove(in.optString("post_id")) == null ? reply(0, "Post not found.") : reply(1, "Post deleted.");
    }

    private JSONObject commentPost(JSONObject in, Map<String, BackendServer.Part> files) throws JSONException {
        Post p = posts.get(in.optString("post_id"));
        if (p == null || !users.containsKey(in.optString("user_id"))) return reply(0, "Post not found.");
        p.comments.add(new String[]{next(), in.optString("user_id"), in.optString("comment"), now()});
        return reply(1, "Comment added.");
    }

    private JSONObject visitedPlaces(JSONObject in, Map<String, BackendServer.Part> files) throws JSONException {
        List<Map.Entry<String, String>> list = new ArrayList<>(
                visits.getOrDefault(in.optString("UserID"), new LinkedHashMap<>()).entrySet());
        Collections.reverse(list);
        JSONArray out = new JSONArray();
        for (Map.Entry<String, String> e : list) {
            JSONObject p = place(e.getKey());
            if (p != null) {
                out.put(new JSONObject().put("id", e.getKey()).put("entity_name", p.optString("entity_name"))
                        .put("last_visit_date", e.getValue()));
            }
        }
        return reply(1, "Visited places.").put("Entity_details", out);
    }

    private JSONObject content(String page) throws JSONException {
        String text = texts.optString(page, null);
        if (text == null) return reply(0, "No such page.");
        return reply(1, "OK").put("response", new JSONObject().put("content", text));
    }

    // ---------------------------------------------------------------- chat

    /** Form or multipart with an optional chat_image; one message per receiver. */
    private JSONObject chatMessage(JSONObject in, Map<String, BackendServer.Part> files) throws JSONException {
        User sender = user(in, "sender");
        List<String> receivers = ids(in, "receiver");
        if (sender == null || receivers.isEmpty()) return reply(0, "User not found.").put("chat_img_path", "");
        String image = files.containsKey("chat_image") ? server.save("chat_image", files.get("chat_image")) : "";
        for (String to : receivers) {
            Chat c = new Chat();
            c.id = next();
            c.sender = sender.id;
            c.receiver = to;
            c.text = in.optString("message");
            c.image = image;
            c.date = now();
            chats.add(c);
        }
        return reply(1, "Message sent.").put("chat_img_path", chatImageUrl(image));
    }

    private String chatImageUrl(String name) {
        return name.isEmpty() ? "" : server.url() + "/uploads/chat_image/" + name;
    }

    /** The last `limit` messages between sender and receiver, by day (yyyy-MM-dd), each day oldest first. */
    private JSONObject messageListing(JSONObject in, Map<String, BackendServer.Part> files) throws JSONException {
        String me = in.optString("sender"), other = in.optString("receiver");
        List<Chat> thread = new ArrayList<>();
        for (Chat c : chats) {
            if ((c.sender.equals(me) && c.receiver.equals(other)) || (c.sender.equals(other) && c.receiver.equals(me))) {
                thread.add(c);
            }
        }
        // No thread yet: not a success (Chat_Listings then starts its list with the first message sent or pushed).
        if (thread.isEmpty()) return reply(0, "No messages.");
        int limit = in.optInt("limit", 0);
        if (limit > 0 && thread.size() > limit) thread = thread.subList(thread.size() - limit, thread.size());
        JSONObject days = new JSONObject();
        for (Chat c : thread) {
            User s = users.get(c.sender);
            String day = c.date.substring(0, 10);
            if (!days.has(day)) days.put(day, new JSONArray());
            days.getJSONArray(day).put(new JSONObject()
                    .put("message_id", c.id)
                    .put("sender", c.sender)
                    .put("sender_name", s == null ? "" : s.name)
                    .put("pic_hide", s == null ? "N" : s.picHide)
                    .put("ProfileImage", s == null ? "" : s.image)
                    .put("chat_image", chatImageUrl(c.image))
                    .put("message", c.text)
                    .put("adddate", c.date));
        }
        return reply(1, "Messages.").put("response", new JSONObject().put("message_details", days));
    }

    /** My conversations, the latest first: the other user, the last message and my unread message ids. */
    private JSONObject listingChatDetails(JSONObject in, Map<String, BackendServer.Part> files) throws JSONException {
        String me = in.optString("UserID");
        Map<String, Chat> last = new LinkedHashMap<>();
        for (Chat c : chats) {
            if (c.sender.equals(me) || c.receiver.equals(me)) {
                String other = c.sender.equals(me) ? c.receiver : c.sender;
                last.remove(other);
                last.put(other, c);
            }
        }
        List<String> others = new ArrayList<>(last.keySet());
        Collections.reverse(others);
        JSONArray out = new JSONArray();
        for (String id : others) {
            User u = users.get(id);
            if (u == null) continue;
            JSONArray unread = new JSONArray();
            for (Chat c : chats) {
                if (c.sender.equals(id) && c.receiver.equals(me) && !c.viewed) unread.put(c.id);
            }
            out.put(new JSONObject()
                    .put("UserID", u.id)
                    .put("Name", u.name)
                    .put("ProfileImage", u.image)
                    .put("pic_hide", u.picHide)
                    .put("message", last.get(id).text)
                    .put("adddate", last.get(id).date)
                    .put("not_view_msg_ids", unread));
        }
        return reply(1, "Conversations.").put("response", out);
    }

    private JSONObject viewChat(JSONObject in, Map<String, BackendServer.Part> files) throws JSONException {
        List<String> ids = ids(in, "message_id");
        for (Chat c : chats) {
            if (ids.contains(c.id)) c.viewed = true;
        }
        return reply(1, "Messages read.");
    }
}
