/*
 * Holds one CA certificate entry, read from the owner's keys <text>_name and <text>_file when it
 * is built; an empty name throws an SdkException naming the missing key.
 */
package com.wellelix.android.athena.plugin.samsung;

import com.wellelix.android.athena.core.SdkException;

public class CaCertificate {
  final PolicySettings owner;
  private String name;
  private String file;

  CaCertificate(PolicySettings owner, String text)
  {
    this.owner = owner;
    this.name = null;
    this.file = null;

    this.name = owner.getString(text + '_' + "name");
    if (name.length() == 0) {
      throw new SdkException("Missing Value: " + text + '_' + "name");
    }

    this.file = owner.getString(text + '_' + "file");
  }

  public String getName() { return name; }
  public String getFile() { return file; }
}
