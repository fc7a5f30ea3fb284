/*
 * Downloads the ads configuration as JSON, from a production URL or from a test URL when
 * useTestConfig is set, through a RemoteTextFile kept in the app's files directory. It parses the
 * result into an AdsConfiguration with Gson. A parse failure deletes the file and is raised as
 * BadConfigFileException.
 */
package com.ixneren.ads.lib;

import android.content.Context;

import com.google.gson.Gson;
import com.ixneren.common.FileUtil;
import com.ixneren.common.android.AndroidUtil;
import com.ixneren.common.android.DebugSettings;
import com.ixneren.common.android.Log;
import com.ixneren.common.android.RemoteTextFile;

import java.io.IOException;

public class AdsConfigReader {
    private static final String TAG = "AdsConfigReader";

    // when true, the test configuration is read instead of the production one
    static boolean useTestConfig = DebugSettings.Ads.shouldUseTestConfig();

    /**
     * Does network and file work on the calling thread; AdsService calls it from its background
     * download task.
     */
    public AdsConfiguration loadConfiguration(Context context)
            throws IOException, BadConfigFileException {

        String configUrl = FileUtil.joinPaths("https://d3en3ijevlaunf.cloudfront.net/", "ads_v8.cfg");

        if (useTestConfig) {
            configUrl = "https://s3.amazonaws.com/ixneren-ads-test/ads_v8.cfg";
        }

        // 1000 * 60 * 60 * 24 * 2 = 172,800,000 ms. The value is zero whenever
        // DebugSettings.Ads.isTestMode() is true.
        long maxAgeMillis = DebugSettings.Ads.isTestMode() ? 0 : 1000L * 60 * 60 * 24 * 2; // 2 days

        RemoteTextFile configFile = new RemoteTextFile(context,
                FileUtil.getFileName(configUrl), maxAgeMillis,
                context.getFilesDir().getAbsolutePath(), configUrl, null);
        configFile.setUserAgent(AndroidUtil.getUserAgent(context, null));

        new StringBuilder().append("reading config file: ").append(configUrl);
        String configString = configFile.readContent();
        Gson gson = new Gson();
        try {
            // Gson returns null instead of throwing when the content is empty, so a caller can
            // receive null.
            return gson.fromJson(configString, AdsConfiguration.class);
        } catch (Throwable t) {
            // Any Throwable from parsing, such as malformed JSON, becomes a BadConfigFileException
            // that carries the URL and the raw content.
            Log.logError(TAG, "bad configuration: " + configString, t);
            configFile.delete();
            throw new BadConfigFileException(
                    t.getLocalizedMessage() + " url: " + configUrl + "\nConfig file:" + configString);
        }
    }
}
