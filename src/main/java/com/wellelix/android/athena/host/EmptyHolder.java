/*
 * Declares a class with no members of its own.
 */
package com.wellelix.android.athena.host;

class EmptyHolder
{
}
