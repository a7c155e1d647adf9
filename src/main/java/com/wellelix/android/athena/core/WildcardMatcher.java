package com.wellelix.android.athena.core;

/**
 * Case-insensitive matching of strings against patterns with '*' and '?'
 * wildcards.
 */
public final class WildcardMatcher {

  /**
   * Does the same as matches, but it takes an index to start at.
   */
  private static boolean matchAt(String s, int sIndex, String p, int pIndex) {

    // A null string or pattern is treated as empty, so matches(null, "*") is true and
    // matches(null, "a") is false.
    int sLength = ((s != null) ? s.length() : 0);
    int pLength = ((p != null) ? p.length() : 0);
    while (sIndex < sLength && pIndex < pLength) {
      char sChar = s.charAt(sIndex);
      char pChar = p.charAt(pIndex);
      // make sure both chars are caps so we can compare them correctly
      sChar = Character.toUpperCase(sChar);
      pChar = Character.toUpperCase(pChar);
      if (pChar == '*') { // matching of the wildcard case
        // advance to last consecutive wildcard
        while (pIndex < pLength && p.charAt(pIndex) == '*') {
          pIndex++;
        }
        if (pIndex == pLength) { // no more pattern left so it has to match
          return true;
        }
        // stop on any string index that needs to be matched via recursive call
        while (sIndex < sLength) {
          if (matchAt(s, sIndex, p, pIndex))
            return true;
          sIndex++;
        }
        return false; // remaining strings can't be a match
      }
      if (pChar != '?' && pChar != sChar) {
        return false;
      }
      // Else if pChar == sChar || pChar == '?' we continue to match
      sIndex++;
      pIndex++;
    }
    // eat up any trailing wildcards.  These only matter if we have not used them up already
    while (pIndex < pLength && p.charAt(pIndex) == '*') {
      pIndex++;
    }
    // both the string and the pattern must be used up for a match
    return (sIndex == sLength && pIndex == pLength);
  }

  /**
   * This will determine if p matches s without any regard to case.
   * This will also assume that it will only consider exact matches except in the case of wildcards.
   * ? will match on any character once and *
   * will match on any sequence of characters.
   * 
   * @param s - String to scan
   * @param p - Pattern to match in the String to see if it matches the pattern
   *
   * @return boolean - true if the String matched the pattern
   */
  public static boolean matches(String s, String p) {
    return matchAt(s, 0, p, 0);
  }
}
