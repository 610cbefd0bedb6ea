package com.ai.vshare.home.sharecenter.local.folderopen;

/**
 * Listener of the folder page's selection bar; its callers give it no methods.
 */
public interface FileSelectViewListener {
}
