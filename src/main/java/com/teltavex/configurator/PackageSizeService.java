/*
 * onHandleIntent runs once per start intent, on the IntentService's worker thread, and walks
 * AppState.playerPaths in order. A path that is missing or is a plain file is recorded as "0".
 * Sizes are whole MB rounded down: 1,572,864 bytes gives "1", and anything under 1 MB gives "0".
 */
package com.teltavex.configurator;

import android.app.IntentService;
import android.content.Intent;
import android.os.Environment;

import java.io.File;

import org.apache.commons.io.FileUtils;

/**
 * Fills AppState.playerSizes: for each player path, the size in MB, as text, of that folder under
 * external storage. Stops when done.
 */
public class PackageSizeService extends IntentService {

    public PackageSizeService() {
        super("PackageSizeService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        for (String path : AppState.playerPaths) {
            File folder = new File(Environment.getExternalStorageDirectory() + "/" + path);
            long bytes = folder.isDirectory() ? FileUtils.sizeOfDirectory(folder) : 0;
            AppState.playerSizes.put(path, String.valueOf(bytes / (1024 * 1024)));
        }
    }
}
