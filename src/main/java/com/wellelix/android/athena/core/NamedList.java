package com.wellelix.android.athena.core;

/**
 * Growable list of values, each with an associated (trimmed) name.
 */
final public class NamedList
{
  /**
   * names and values are parallel arrays whose entries at 0..size-1 are in use; slots beyond size
   * are null. Stored names are trimmed and never null.
   */
  private int size = 0;
  private String[] names = null;
  private Object[] values = null;


  // ---------------------- PUBLIC ACCESSOR METHODS ----------------------  
  /**
   * Returns the number of items that have been inserted into this list.
   */
  public synchronized int size() 
  {
    return size;
  }

  /**
   * Same as size().
   */
  public int getSize() { return size(); }

  /**
   * Gets the name at the specified offset.
   *
   * @param index 0 based offset into our NamedList
   *
   * @return the name at the specified offset
   */
  public synchronized String nameAt(int index) 
  {
    // An out-of-range index throws IllegalArgumentException, not IndexOutOfBoundsException.
    if (index < 0 || index >= this.size) {
      throw new IllegalArgumentException();
    }
    return (names[index]);
  }

  /**
   * Gets the value at the specified offset.
   *
   * @param index 0 based offset into our NamedList
   *
   * @return the value at the specified offset
   */
  public synchronized Object valueAt(int index)
  {
    if (index < 0 || index >= this.size) {
      throw new IllegalArgumentException();
    }
    return values[index];
  }

  public synchronized void setValueAt(int index, Object value)
  {
    if (index < 0 || index >= this.size) {
      throw new IllegalArgumentException();
    }
    values[index] = value;
  }

  /**
   * Sets the name at the specified offset; null is replaced by "".
   *
   * @param index 0 based offset into our NamedList
   * @param name the name to set
   */
  public synchronized void setNameAt(int index, String name)
  {
    if (index < 0 || index >= this.size) {
      throw new IllegalArgumentException();
    }
    if (null == name) {
      name = "";
    }
    // Example: " id " is stored as "id".
    name = name.trim();
    names[index] = name;
  }

  // ---------------------- PUBLIC MUTATOR METHODS ----------------------  
  /**
   * Adds an value to the end of our list, with an empty name (i.e., "").
   */
  public synchronized void add(Object value)
  {
    add(value, null);
  }

  /**
   * Adds an value to the end of our list.  A name of null will cause this method
   * to behave exactly like {@link #add(Object)}.
   */
  public synchronized void add(Object value, String name) 
  {
    if (null == name) {
      name = "";
    }
    name = name.trim();

    int length = ((null == this.names) ? 0 : this.names.length);

    // Growth: 16 on first use, then doubling up to 1024, then steps of 1024 (16, 32, ..., 1024,
    // 2048, 3072).
    if (this.size == length) {
      if (length == 0) {
        length = 16;
      }
      else if (length < 1024) {
        length = length * 2;
      }
      else {
        length = length + 1024;
      }

      String[] tmpNames = new String[length];
      Object[] tmpValues = new Object[length];
      if (null != this.names) {
        System.arraycopy(this.names, 0, tmpNames, 0, this.size);
      }
      if (null != this.values) {
        System.arraycopy(this.values, 0, tmpValues, 0, this.size);
      }
      this.names = tmpNames;
      this.values = tmpValues;
    }

    this.names[this.size] = name;
    this.values[this.size] = value;
    ++this.size;
  }

  public synchronized void setValue(String name, Object value) 
  {
    // An unknown or blank name gives index -1, and setValueAt then throws
    // IllegalArgumentException. valueOf and removeByName behave the same way.
    setValueAt(indexOfName(name), value);
  }


  // ---------------------- LOOKUP METHODS ----------------------  
  /**
   *   Gets the offset of the first occurrence of the specified name in our list,
   *   or -1 if it is not found.
   * 
   * @param searchName the name to search for
   *
   * @return the index of the first application of the specified name
   */
  public synchronized int indexOfName(String searchName) 
  {
    if (null == searchName) {
      searchName = "";
    }
    int index = -1;
    searchName = searchName.trim();
    // A blank name never matches, so entries added without a name can only be reached by index.
    if (searchName.length() > 0) {
      for (int i = 0; i < this.size; i++) {
        // Lookup ignores case and returns the first match; add() allows duplicate names.
        if (searchName.equalsIgnoreCase(this.names[i])) {
          index = i;
          break;
        }
      }
    }
    return index;
  }

  /**
   * Gets the first value associated with the specified name.
   * 
   * @param name the name to search for
   *
   * @return the first value associated with the specified name
   */
  public synchronized Object valueOf(String name) 
  {
    return valueAt(indexOfName(name));
  }


  // ---------------------- CLEARING AND REMOVAL METHODS ----------------------  
  /**
   * Marks this data structure as empty.
   */
  public synchronized void clear() 
  {
    // Drops both arrays; the next add() allocates 16 slots again.
    this.size = 0;
    this.names = null;
    this.values = null;
  }

  public synchronized void removeByName(String name) 
  {
    removeAt(indexOfName(name));
  }

  /**
   * Removes the value and name associated with the specified offset.
   */
  public synchronized void removeAt(int offset) 
  {
    if (offset < 0 || offset >= this.size) {
      throw new IllegalArgumentException();
    }
    // Example: removing offset 1 from size 5 shifts the 3 entries at 2..4 one place left. Removing
    // the last entry moves nothing.
    int moved = (this.size - offset) - 1;

    if (moved > 0) {
      int nstart = offset + 1;
      int dstart = offset;

      System.arraycopy(this.names, nstart, this.names, dstart, moved);
      System.arraycopy(this.values, nstart, this.values, dstart, moved);
    }

    --this.size;
    // The vacated slot is nulled so the list no longer references the removed value.
    this.names[this.size] = null;
    this.values[this.size] = null;
  }

}
