/*
 * Parses a saved cache file from app-private storage on the IntentService worker thread, one
 * request at a time. On success it registers the map with AudioCacheService under the file's name.
 * It then replies by local broadcast. MERGE_AND_DELETE is not acted on here, only copied into the
 * reply for the receiver.
 */
package com.calvaro.dance.monkey;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Reads the cache file FILENAME into the map stored under that name, and answers LOADED,
 * FILE_NOT_FOUND or ERROR with FILENAME, echoing MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.calvaro.dance.monkey.extra.FILENAME");
        String result = "LOADED";
        // The stream is closed either way, and putCache is reached only if read returns, so a
        // failed parse registers nothing.
        try (InputStream in = openFileInput(filename)) {
            AudioCacheService.putCache(filename, AudioCacheMap.read(in));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (Exception e) {
            // Also takes parse failures, such as a non-numeric capacity line or a line with fewer
            // than four fields.
            result = "ERROR";
        }
        Intent answer = new Intent("com.calvaro.dance.monkey.AudioCacheLoader.broadcast." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra("com.calvaro.dance.monkey.extra.FILENAME", filename);
        answer.putExtra("com.calvaro.dance.monkey.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.calvaro.dance.monkey.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
