package com.wellelix.android.athena.core;

/**
 * Interface implemented by objects which provide string values by key.
 */
public interface KeyValueStore {

  /**
   * Fetches a single setting.
   *
   * @param key
   * @return the value stored under the specified key
   */
  public String getString(String key);

  /**
   * Fetches a collection of settings under the specified key.
   * 
   * @param key
   * @return the values stored under the specified key
   */
  public String[] getStrings(String key);

}
