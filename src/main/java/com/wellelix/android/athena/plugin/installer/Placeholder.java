package com.wellelix.android.athena.plugin.installer;

/**
 * Empty class whose constructor only calls the superclass constructor.
 */
class Placeholder {

  public Placeholder() {
    super();
    // do nothing
  }

}
