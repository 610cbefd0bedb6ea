/*
 * Reuses FileManagerActivity's behavior unchanged under its own activity class.
 */
package com.ai.vshare.filemanager;

public class FolderActivity extends FileManagerActivity {
}
