package com.alleRel;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * This is a worker thread that sets a track as the ringtone, notification sound or alarm sound.
 * It takes the track from the assets (in the playlist's folder) or downloads it from its url,
 * puts it in the public Ringtones, Notifications or Alarms folder, adds it to the MediaStore
 * as that kind of sound and makes it the default one.
 *
 * The broadcast is an Intent with a CATEGORY_DEFAULT and one of these actions:
 *
 *     SetRingtoneService.RINGTONE_SET     - the sound is set
 *     SetRingtoneService.ERROR            - the sound could not be set
 */
public class SetRingtoneService extends IntentService {
    static final String EXTRA_AUDIO_ITEM = "com.alleRel.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.alleRel.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "com.alleRel.SetRingtoneService.RINGTONE_TYPE";
    static final String BROADCAST_RINGTONE_SET = "com.alleRel.SetRingtoneService.RINGTONE_SET";
    static final String BROADCAST_ERROR = "com.alleRel.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        // Used to name the worker thread, important only for debugging.
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // The broadcast starts as ERROR and becomes RINGTONE_SET only after every step has
        // succeeded. Any IOException leaves it as ERROR, and it is sent either way.
        Intent broadcast = new Intent(BROADCAST_ERROR);
        try {
            // An asset lives under the playlist's folder, so folder "rock" and uri "a.mp3" give
            // "rock/a.mp3". With a null or empty folder, and always for a url, the uri is used as
            // it stands.
            String path = item.isAsset() && folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
            InputStream in = item.isAsset() ? getAssets().open(path) : new URL(path).openStream();

            // the MediaStore makes the file in the public folder of that kind of sound
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, Uri.parse(item.uri).getLastPathSegment());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            if (type == RingtoneManager.TYPE_ALARM) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_ALARMS);
                values.put(MediaStore.Audio.AudioColumns.IS_ALARM, true);
            } else if (type == RingtoneManager.TYPE_NOTIFICATION) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_NOTIFICATIONS);
                values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, true);
            } else {
                // Any type other than alarm or notification, including the default when no type
                // was sent, is stored and set as a ringtone.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_RINGTONES);
                values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, true);
            }
            Uri sound = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // copy closes both streams, whether it finishes or fails.
            copy(in, getContentResolver().openOutputStream(sound));

            // This runs after the copy, so the default only ever points at an entry whose file has
            // been fully written.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
            broadcast.setAction(BROADCAST_RINGTONE_SET);
        } catch (IOException e) {
            e.printStackTrace();
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Copies in 8 KB chunks until the end of the stream. Both streams are closed on return or on
     * an exception.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try (InputStream input = in; OutputStream output = out) {
            byte[] buffer = new byte[8192];
            for (int count; (count = input.read(buffer)) > 0; ) {
                output.write(buffer, 0, count);
            }
        }
    }
}
