package com.pp.fcscanner.model;

/**
 * One folder entry reported by the native scan; it holds what a file entry holds (FCFile).
 */
public class FCDirectory extends FCFile {
}
