/*
 * Holds one room membership: a user id and its role, owner or member, which is parsed from the
 * role's text form.
 */
package com.obletec.howler.room;

import java.io.Serializable;

public class RoomMember implements Serializable {

  public enum MemberRole {
    OWNER("owner"),
    MEMBER("member");

    private final String value;

    MemberRole(String v) {
      value = v;
    }

    /**
     * Needs an exact match, so "owner" gives OWNER, while "Owner" throws IllegalArgumentException
     * and null throws NullPointerException.
     */
    public static MemberRole parse(String roleString) {
      for (MemberRole role : values()) {
        if (role.value.contentEquals(roleString)) {
          return role;
        }
      }
      throw new IllegalArgumentException("No constant with text " + roleString + " found");
    }
  }

  private MemberRole role;
  private String userId;

  public RoomMember(String userId, MemberRole role) {
    this.userId = userId;
    this.role = role;
  }

  public MemberRole getRole() {
    return role;
  }

  public String getUserId() {
    return userId;
  }

}
