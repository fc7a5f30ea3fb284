// Stands in for ExoPlayer's FileDataSourceFactory.
package com.google.android.exoplayer2.upstream;

public final class FileDataSourceFactory implements DataSource.Factory {
}
