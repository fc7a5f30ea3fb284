/*
 * Exposes a loaded flag, which starts false and is not set anywhere here, and a row-update hook.
 * The constructor passes the context, placement id and recycled ads count on to init.
 */
package com.ixneren.facebook;

import android.content.Context;

import com.ixneren.common.android.gallerygrid.RowData;

import java.util.List;

public class NativeAdsGalleryHelper {

    private boolean loaded = false;


    /**
     * Declares no methods, and the constructor accepts one without storing it.
     */
    public interface GalleryCallback{
    }

    public NativeAdsGalleryHelper(final Context context, String placementId, int recycledAdsCount, final GalleryCallback callback){
        init(context, placementId, recycledAdsCount);
    }

    private void init(final Context context, String placementId, int recycledAdsCount) {

    }

    public boolean isLoaded(){
        return loaded;
    }

    public void updateRows(List<RowData> images){

    }

}
