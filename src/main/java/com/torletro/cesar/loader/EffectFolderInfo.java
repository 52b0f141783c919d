/*
 * Holds one effect folder's name, id, category, sku, thumbnail URLs and video URL, each set once
 * by the constructor in package-private final fields.
 */
package com.torletro.cesar.loader;

import java.util.ArrayList;

/**
 * An effect folder (pack) of EffectFolderList.xml.
 */
final class EffectFolderInfo {

    final String name;
    final String id;
    final String category;
    final String sku;
    final ArrayList<String> thumbnailUrls;
    final String videoUrl;

    EffectFolderInfo(String name, String id, String category, String sku, ArrayList<String> thumbnailUrls, String videoUrl) {
        this.name = name;
        this.id = id;
        this.category = category;
        this.sku = sku;
        // The list is stored as passed, not copied, so later changes the caller makes to it show
        // through here.
        this.thumbnailUrls = thumbnailUrls;
        this.videoUrl = videoUrl;
    }
}
