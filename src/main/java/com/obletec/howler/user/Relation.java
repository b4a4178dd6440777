package com.obletec.howler.user;

import java.io.Serializable;

/**
 * A related person of an address-book entry with its raw and localized labels. Serializable,
 * because the list is stored as a blob.
 */
public class Relation implements Serializable {

  private final String name;
  private final String localizedLabel;
  private final String label;

  public Relation(String label, String localizedLabel, String name) {
    this.name = name;
    this.localizedLabel = localizedLabel;
    this.label = label;
  }
}
