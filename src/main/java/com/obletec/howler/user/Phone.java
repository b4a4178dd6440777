/*
 * An immutable phone entry with a number plus an original and a localized label.
 */
package com.obletec.howler.user;

import java.io.Serializable;

public class Phone implements Serializable {

  private final String number;
  private final String localizedLabel;
  private final String originalLabel;

  public Phone(String originalLabel, String localizedLabel, String number) {
    this.number = number;
    this.localizedLabel = localizedLabel;
    this.originalLabel = originalLabel;
  }

  public String getNumber() {
    return number;
  }

  /**
   * Equality compares only the number's characters and ignores both labels, so the same number
   * with different labels counts as equal.
   */
  @Override public boolean equals(Object rhs) {
    if (this == rhs) {
      return true;
    } else if (rhs instanceof Phone) {
      Phone rhsPhone = (Phone) rhs;
      return this.number.contentEquals(rhsPhone.getNumber());
    }
    return false;
  }

  public String getLocalizedLabel() {
    return localizedLabel;
  }

  public String getOriginalLabel() {
    return originalLabel;
  }
}
