/*
 * Common view of a user, implemented by both stored and local users so they can share one listener
 * list. Status maps to stored ints and strings, and parsing falls back to DEAD.
 */
package com.obletec.howler.user;

import com.obletec.howler.util.StringUtils;

public interface User {
  boolean isLocal();

  String getId();

  String getName();

  String getPhone();

  String getAvatarURL();

  boolean isNewContact();

  Status getStatus();

  public enum Status {
    ACTIVE(20), DEAD(10);

    private final int value;

    Status(int value) {
      this.value = value;
    }

    public int getValue() {
      return value;
    }

    /**
     * Matches "ACTIVE" in any case. Null, empty, or any other text gives DEAD.
     */
    static Status parse(String status) {
      if (!StringUtils.isEmpty(status) && ACTIVE.toString().equalsIgnoreCase(status)) {
        return ACTIVE;
      }
      return DEAD;
    }

    /**
     * Only 20 gives ACTIVE. For example, 10 and 0 both give DEAD.
     */
    static Status parse(int value) {
      if (ACTIVE.getValue() == value) {
        return ACTIVE;
      }
      return DEAD;
    }
  }
}
