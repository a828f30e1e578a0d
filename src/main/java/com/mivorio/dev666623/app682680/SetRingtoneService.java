/*
 * Runs one intent at a time on the IntentService worker thread. It reads the item, folder and
 * sound type from extras, copies the audio into a public folder, and registers it in MediaStore.
 * It then makes the file the default for that type and ends with one local broadcast.
 */
package com.mivorio.dev666623.app682680;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification or alarm sound: copies it to the matching system
 * sound folder and sets it with RingtoneManager. Replies RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.mivorio.dev666623.app682680.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type counts as a ringtone; any value other than alarm or notification also
        // goes to the ringtones folder below.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Starts as success and is replaced only in the catch, so exactly one of the two actions
        // is broadcast at the end.
        String reply = PREFIX + "RINGTONE_SET";
        try {
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // The mkdirs result is not checked; a folder that cannot be made surfaces as an
            // IOException from FileOutputStream, giving ERROR.
            dir.mkdirs();
            // The file takes the uri's last path segment as its name, so an existing file of that
            // name in the folder is overwritten.
            File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
            try (InputStream in = item.isAsset()
                    ? getAssets().open(item.getAssetPath(folder))
                    : new URL(item.uri).openStream();
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                // With a non-empty buffer, read returns -1 at end of stream and otherwise blocks
                // until it has bytes, so testing > 0 copies every byte.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | RuntimeException e) {
            reply = PREFIX + "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(reply));
    }
}
