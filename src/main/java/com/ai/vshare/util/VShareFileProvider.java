/*
 * Adds nothing to FileProvider, so all behavior is inherited under this app's own class name.
 */
package com.ai.vshare.util;

import android.support.v4.content.FileProvider;

public class VShareFileProvider extends FileProvider {}
