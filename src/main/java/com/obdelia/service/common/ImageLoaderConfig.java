package com.obdelia.service.common;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

public class ImageLoaderConfig {

    /**
     * Goods images in the order rows and the order detail.
     */
    public static DisplayImageOptions mHallIconLoaderOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .build();
}
