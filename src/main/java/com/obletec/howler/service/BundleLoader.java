package com.obletec.howler.service;

/**
 * Makes the content bundled with the app readable as plain files.
 */
public interface BundleLoader {
    /**
     * Writes the bundled content for this asset version into the bundle folder.
     */
    void prepareBundleContent(SharedPreferences sharedPreferences, float assetVersion);

    /**
     * The folder holding the prepared content, ending in a slash.
     */
    String getBundleFolderPath();
}
