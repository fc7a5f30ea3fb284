/*
 * Creates players through a Builder registered by setBuilder, which must be called before create;
 * until then builder is null.
 */
package com.ixneren.common.android.media;

import android.content.Context;

public class MediaPlayerImplementationFactory {
    static private Builder builder;

    public static MediaPlayerImplementation create(Context context) {
        return builder.create(context);
    }

    public static void setBuilder(Builder builder) {
        MediaPlayerImplementationFactory.builder = builder;
    }

    public interface Builder {
        MediaPlayerImplementation create(Context context);
    }
}
