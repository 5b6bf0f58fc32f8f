/*
 * Runs SetRingtoneService on an asset track and checks what it leaves behind: its broadcasts, the
 * default sound and the MediaStore row. setSound records the service's two broadcast actions and
 * builds an intent with the item, its asset folder and the sound type. It then calls
 * onHandleIntent directly on a created service and idles the main looper, so posted broadcasts are
 * delivered before they are read.
 */
package com.alleRel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.List;
import java.util.stream.Collectors;

/** SetRingtoneService puts a track where the system finds it and makes it the default sound. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    // runs the service for the asset file and returns the broadcasts it sent
    private List<String> setSound(String file, int type) {
        // The recorder is set up before the service runs so it catches both outcomes, and only
        // these two actions are recorded.
        RecordedBroadcasts broadcasts = new RecordedBroadcasts(SetRingtoneService.BROADCAST_RINGTONE_SET,
                SetRingtoneService.BROADCAST_ERROR);
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, new AudioItem(file, "Morning", "", TrackType.ASSET))
                .putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "Audio600004")
                .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
        // Calling onHandleIntent directly runs the work on the test thread, with no service queue
        // involved.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // Broadcasts sent during the work are delivered only when the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        return broadcasts.stream().map(Intent::getAction).collect(Collectors.toList());
    }

    @Test
    public void assetBecomesTheDefaultAlarmSound() throws Exception {
        assertEquals(List.of(SetRingtoneService.BROADCAST_RINGTONE_SET), setSound("morning.mp3", RingtoneManager.TYPE_ALARM));
        // the default alarm sound is a copy of the asset, in the MediaStore as an alarm in the Alarms folder
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
        ContentResolver resolver = app.getContentResolver();
        // Byte-for-byte equality shows the sound is a full copy of the asset, not a reference to
        // it.
        try (InputStream copy = resolver.openInputStream(sound); InputStream asset = app.getAssets().open("Audio600004/morning.mp3")) {
            assertArrayEquals(asset.readAllBytes(), copy.readAllBytes());
        }
        // The row must be flagged as an alarm and stored under the standard Alarms directory.
        try (Cursor row = resolver.query(sound, new String[] {MediaStore.Audio.AudioColumns.IS_ALARM, MediaStore.MediaColumns.RELATIVE_PATH}, null, null, null)) {
            row.moveToFirst();
            assertEquals(1, row.getInt(0));
            assertEquals(Environment.DIRECTORY_ALARMS, row.getString(1));
        }
    }

    @Test
    public void missingTrackBroadcastsError() {
        // An asset that doesn't exist yields the error broadcast alone, with no ringtone-set
        // broadcast.
        assertEquals(List.of(SetRingtoneService.BROADCAST_ERROR), setSound("missing.mp3", RingtoneManager.TYPE_RINGTONE));
    }
}
