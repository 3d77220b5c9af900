/*
 * Plain record of one sticker package. PackageListParser.getNext fills it from a sticker_package
 * element, sets sendCount to zero and several fields to null, and never assigns newTagDate or
 * coverDate.
 */
package com.quanero.instaemoji3;

public class StickerPackage
{
    int sn;
    String name;
    String name_cn;
    String url;
    String path;
    String cover1;
    String cover1url;
    String cover2;
    String cover2url;
    String designer1;
    String designer1_web;
    String designer2;
    String designer2_web;
    String releaseDate;
    String newTag;
    String newTagDate;
    String installTime;
    String sendTime;
    String coverDate;
    int rank;
    int sendCount;
    String size;
    String reserved1;
    String reserved2;
    String reserved3;
    String reserved4;
    String reserved5;
    String reserved6;
    String reserved7;
    String reserved8;
}
