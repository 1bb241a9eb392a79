package com.zendavio.basebookingapp.enums;

/**
 * Requested image sizes; ImageLoaderTools maps each to pixel dimensions.
 */
public enum ImageSize {
    full, listThumbnail, fabThumbnail, smallListThumbnail
}
