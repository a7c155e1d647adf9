/*
 * Holds one client certificate entry, read from <text>_name, <text>_file and <text>_password in
 * the owner's store when it is built.
 */
package com.wellelix.android.athena.plugin.samsung;

import com.wellelix.android.athena.core.SdkException;

public class ClientCertificate {
  final PolicySettings owner;
  private String name;
  private String file;
  private String password;

  ClientCertificate(PolicySettings owner, String text)
  {
    this.owner = owner;
    this.name = null;
    this.file = null;
    this.password = null;

    this.name = owner.getString(text + '_' + "name");
    // Only the name is required; file and password are kept as they were read, even when they are
    // empty.
    if (name.length() == 0) {
      throw new SdkException("Missing Value: " + text + '_' + "name");
    }

    this.file = owner.getString(text + '_' + "file");
    this.password = owner.getString(text + '_' + "password");
  }

  public String getName() { return name; }
  public String getFile() { return file; }
  public String getPassword() { return password; }
}
