package com.wellelix.android.athena;

/**
 * Declares no members, and being final it cannot be subclassed either.
 */
public final class ResourceHolder {

}
