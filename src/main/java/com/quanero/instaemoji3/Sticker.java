/*
 * Plain record of one sticker, with fields that parallel the column names StickersProvider
 * declares, from id and hash through the eight reserved strings.
 */
package com.quanero.instaemoji3;

public class Sticker
{
    int id;
    int hash;
    String fileName;
    String packagePath;
    String thumbnail;
    String favoriteTime;
    String sendTime;
    boolean isFavorite;
    String reserved1;
    String reserved2;
    String reserved3;
    String reserved4;
    String reserved5;
    String reserved6;
    String reserved7;
    String reserved8;
}
