package com.ai.vshare.data.model;

import android.graphics.Bitmap;

/**
 * This is image information model
 */

public final class ImageInfo {

  /**
   * Display title shown with the thumbnail.
   */
  public String title;

  /**
   * The thumbnail Bitmap is held directly by this model.
   */
  public Bitmap thumbnail;

  public ImageInfo() {
  }
}
