/*
 * Holds a chat room's id, name, avatar, type, members and last-message time, filled from server
 * JSON by update or set field by field when loaded from storage. Membership checks compare member
 * user ids, and getOtherMemberId picks the peer in a direct room. Two rooms compare equal when
 * Entity's equality holds or their ids match.
 */
package com.obletec.howler.room;

import com.obletec.howler.Entity;
import com.obletec.howler.user.ObletecUser;
import com.obletec.howler.user.Me;
import com.obletec.howler.util.JsonUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Room extends Entity implements Serializable {
    public static final String ROOM_TYPE_GROUP = "group";
    public static final String ROOM_TYPE_DIRECT = "direct";
    public static final String ROOM_TYPE_UNKNOWN = "unknown";

    private String id;
    private String name;
    private String avatarURL;
    /**
     * Starts as ROOM_TYPE_UNKNOWN and keeps its previous value whenever an update carries no type.
     */
    private String type = "unknown";
    /**
     * Set only through setName or setDisplayName; update never changes it.
     */
    private String displayName;
    private List<RoomMember> members = new ArrayList<>();
    private long lastMessageTime;


    @Override
    public void update(JSONObject roomJSON) throws JSONException {
        super.update(roomJSON);

        // "id" and "members" are required: getString and getJSONArray throw JSONException when
        // they are missing, while the other keys are optional.
        this.id = roomJSON.getString("id");

        this.name = JsonUtils.optString(roomJSON, "name");

        String type = JsonUtils.optString(roomJSON, "type");
        // A missing type leaves the current type in place instead of clearing it.
        if(type != null){
            this.type = type;
        }

        this.avatarURL = JsonUtils.optString(roomJSON, "avatar_url");

        // A room with no "last_message_time" gets 0.
        this.lastMessageTime = roomJSON.optLong("last_message_time", 0);

        // Replaces the whole list, so members absent from this JSON are dropped rather than
        // merged.
        this.members = new ArrayList<>();
        JSONArray memberJSONArray = roomJSON.getJSONArray("members");
        for(int i=0; i<memberJSONArray.length(); i++){
            JSONObject memberJSON = memberJSONArray.getJSONObject(i);
            this.members.add(new RoomMember(memberJSON.getString("id"),
                    RoomMember.MemberRole.parse(memberJSON.getString("role"))));

        }
    }

    /* getters and setters */
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        // Setting the name also overwrites any display name set earlier.
        this.displayName = name;
        this.name = name;
    }

    public String getAvatarURL() {
        return avatarURL;
    }

    public void setAvatarURL(String url) {
        this.avatarURL = url;
    }

    public List<RoomMember> getMembers() {
        return members;
    }

    public void setMembers(List<RoomMember> memberList) {
        this.members = memberList;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setDisplayName(String name) {
        this.displayName = name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setLastMessageTime(long lastMessageTime) {
        this.lastMessageTime = lastMessageTime;
    }

    public long getLastMessageTime() {
        return lastMessageTime;
    }

    /* check if given user is in this room */
    public boolean hasMember(ObletecUser user) {
        for(RoomMember member : this.members) {
            if(member.getUserId().equals(user.getId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same linear scan as the ObletecUser overload, for callers that hold only an id; an empty
     * member list gives false.
     */
    public boolean hasMember(String userId) {
        for(RoomMember member : this.members) {
            if(member.getUserId().equals(userId)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean equals(Object obj) {
        if(super.equals(obj)) return true;
        if(obj instanceof Room) {
            return this.getId().equals(((Room) obj).getId());
        }
        return false;
    }

    @Override
    public String toString() {
        return super.toString() + " " + getId() + " " + getName();
    }

    /**
     * Returns the first member whose id differs from me's; with members [a, b] and me b it returns
     * a. It returns null when the list is empty or holds only me.
     */
    public String getOtherMemberId(Me me) {
        // Calling this on a group or unknown room throws, since "the other member" is only defined
        // for direct rooms.
        if(!Room.ROOM_TYPE_DIRECT.contentEquals(getType())) {
            throw new IllegalStateException("Getting other member id on non-direct room is illegal");
        }
        for(RoomMember member : getMembers()) {
            if(!member.getUserId().contentEquals(me.getUserId())) {
                return member.getUserId();
            }
        }
        return null;
    }
}
