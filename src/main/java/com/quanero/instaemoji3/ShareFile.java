/*
 * Holds a path and a file name as two package-visible strings.
 */
package com.quanero.instaemoji3;

public class ShareFile
{
    String path;
    String filename;
}
