package com.ai.vshare.data.model;

/**
 * This is the object entity of files
 */

public final class FileEntry {

  public String path;

  public String name;

  public boolean checked;

  /**
   * Defaults to 0 when the no-arg constructor is used.
   */
  public int type = 0;

  public FileEntry() {

  }

  /**
   * Sets the type only. path, name and checked keep their defaults.
   */
  public FileEntry(int type) {
    this.type = type;
  }
}
