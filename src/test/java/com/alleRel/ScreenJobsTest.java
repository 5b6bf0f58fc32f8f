/*
 * Runs every user job on each screen listed in ScreenHarness.SCREENS, once per screen, through a
 * real activity with the audio and cache services bound. setUp builds a fresh harness for each
 * test, and each test then drives it through the screen's own views: launch() opens the screen,
 * tap, tapRow, pickOption and the track menus act on it, and settle or advance run pending work
 * and time. Results are read back in two ways: from the views (playerBar, rowTitles, toasts,
 * dialogs) and from the running services (h.audio, h.cache). Anything a test seeds, such as saved
 * modes or a playlist in the service, is set before launch() so the screen meets it when it opens.
 */
package com.alleRel;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.provider.Settings;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collection;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** Jobs 1-11 of each screen, done as a person does them, with the services running (ScreenHarness). */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenJobsTest {
    /**
     * The screen the runner passes to this run; its rows hold the track titles in display order,
     * so rows.get(i) is the title expected on row i.
     */
    private final ScreenHarness.Screen screen;
    /**
     * Rebuilt in setUp before every test, so each test starts from a new harness for the same
     * screen.
     */
    private ScreenHarness h;

    public ScreenJobsTest(ScreenHarness.Screen screen) {
        this.screen = screen;
    }

    /**
     * The "{0}" name labels each run with the screen's toString, so a failure names the screen it
     * happened on.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Wraps each screen in a one-element array, the form the runner hands to the constructor,
        // which gives one run of every test per screen.
        return ScreenHarness.SCREENS.stream().map(screen -> new Object[] {screen}).collect(Collectors.toList());
    }

    @Before
    public void setUp() throws Exception {
        h = new ScreenHarness(screen);
    }

    @Test
    public void openListsTheTracksWithAnIdlePlayerBarAndTheSavedModes() {
        // commit() writes synchronously, so both modes are stored before launch() reads them; the
        // assertions then show the screen restores them on opening.
        h.preferences().edit().putString("PLAYLIST_MODE", "SHUFFLE").putString("REPEAT_MODE", "ONE_TRACK").commit();
        h.launch();
        assertEquals(h.name(), h.toolbar().getTitle().toString());
        assertEquals(screen.rows, h.rowTitles());
        // The player bar reads as title, current time, duration, play/pause label, shuffle,
        // repeat; idle means "No track" with both times at zero, and the seeded modes show as "on"
        // and "one".
        assertEquals(asList("No track", "0:00", "0:00", "[play]", "on", "one"), h.playerBar());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, h.audio.get().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, h.audio.get().getRepeatMode());
        // Only expandable screens ask the manager to expand and save a playlist; the other screens
        // take their tracks from their arrays alone.
        if (h.isExpandable()) {
            // expanded by the manager and saved; opened again, the saved playlist is loaded
            assertTrue(h.managerActions().contains("EXPAND"));
            // The playlist is saved in the app's private files directory under the screen's name
            // plus "_playlist.json".
            assertTrue(h.app.getFileStreamPath(h.name() + "_playlist.json").exists());
            // Clears what was recorded during the first launch, so the check after the second
            // launch sees only what that launch sent.
            h.delivered.clear();
            h.launch();
            assertEquals(screen.rows, h.rowTitles());
            assertFalse(h.managerActions().contains("EXPAND"));
        } else {
            // A screen that can't expand sends the manager nothing at all.
            assertEquals(asList(), h.managerActions());
        }
    }

    @Test
    public void tappingARowPlaysItsTrack() {
        h.launch();
        // Row 1 is used rather than row 0, so the marks at the end show the highlight follows the
        // tapped row and does not stay on the first row.
        h.tapRow(1);
        AudioService service = h.audio.get();
        assertTrue(service.isPlaying());
        assertEquals(h.item(1), service.getCurrentItem());
        // Just after starting, the current time is still "0:00" and the duration shows in the same
        // TimeFormat as the service reports it.
        assertEquals(asList(screen.rows.get(1), "0:00", TimeFormat.format(service.getDuration()), "[pause]"),
                h.playerBar().subList(0, 4));
        // The seek bar's maximum is the duration in milliseconds, so progress and playback
        // position share a single scale.
        assertEquals(service.getDuration(), ((SeekBar) h.view(R.id.seekbar)).getMax());
        assertEquals(asList(false, true), asList(h.isMarked(0), h.isMarked(1)));
    }

    @Test
    public void boundCacheGetsThePlayingTracksStatusFromTheUpdateTask() {
        h.launch();
        h.tapRow(0);
        // the screen comes back into view: it binds the cache again and its update task runs
        h.controller.pause().stop().restart().start().resume();
        // Lets the update task that the rebinding started finish before the cache is read.
        h.settle();
        // The cache holds status per track uri, so the playing item's uri is the key.
        assertEquals(CacheItem.Status.PLAYING, h.cache.get().getCacheItem(h.item(0).uri).status);
    }

    @Test
    public void playerBarPlaysPausesAndSkipsAndTheMenuStops() {
        // another screen's playlist is in the service: next and previous move this screen's current track
        h.audio.get().setPlaylist(ScreenHarness.otherPlaylist(h.app));
        h.launch();
        h.tap(R.id.next);
        h.tap(R.id.next);
        h.tap(R.id.prev);
        assertEquals(asList(true, false), asList(h.isMarked(0), h.isMarked(1)));
        assertTrue(h.audio.get().isStopped());

        h.tap(R.id.play);
        // Entries 0 and 3 of the player bar are the title and the play/pause label; play starts
        // the marked row 0.
        assertEquals(asList(screen.rows.get(0), "[pause]"), asList(h.playerBar().get(0), h.playerBar().get(3)));
        h.tap(R.id.pause);
        assertTrue(h.audio.get().isPaused());
        assertEquals("[play]", h.playerBar().get(3));
        h.tap(R.id.play);
        assertTrue(h.audio.get().isPlaying());
        h.tap(R.id.next);
        // While playing, next switches the shown title to row 1, and prev then goes back to row 0.
        assertEquals(screen.rows.get(1), h.text(R.id.track_title));
        h.tap(R.id.prev);
        assertEquals(screen.rows.get(0), h.text(R.id.track_title));

        // stop is reached through the options menu, not a bar button, and it returns the bar to
        // its idle text.
        h.pickOption(R.id.stop);
        assertTrue(h.audio.get().isStopped());
        assertEquals(asList("No track", "[play]"), asList(h.playerBar().get(0), h.playerBar().get(3)));
    }

    @Test
    public void draggingTheSeekBarMovesPlayback() {
        h.launch();
        h.tapRow(0);
        SeekBar seekBar = h.view(R.id.seekbar);
        // Seeking to 250 ms before the end lets advance(250) below run the track to its end.
        int position = h.audio.get().getDuration() - 250;
        // Calls the listener directly with fromUser true, the way a drag reports a change, since
        // Robolectric has no touch gesture to replay.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, position, true);
        h.settle();
        // The service position, the seek bar progress and the time label all have to agree after
        // the seek.
        assertEquals(position, h.audio.get().getCurrentPosition());
        assertEquals(position, seekBar.getProgress());
        assertEquals(TimeFormat.format(position), h.text(R.id.time_current));
        // the track now ends 250 ms later, and the next one plays
        h.advance(250);
        // When the seeked track ends, playback moves on from row 0 to row 1.
        assertEquals(h.item(1), h.audio.get().getCurrentItem());
    }

    @Test
    public void shuffleAndRepeatButtonsAndMenusSetTheSavedModes() {
        h.launch();
        h.tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", h.toast());
        // Each tap on repeat moves one step through current song, all songs and off, as the toasts
        // show; shuffle simply toggles.
        h.tap(R.id.indicator_repeat);
        assertEquals("Repeating the current song", h.toast());
        h.tap(R.id.indicator_repeat);
        assertEquals("Repeating all songs", h.toast());
        // Entries 4 and 5 of the player bar are the shuffle and repeat indicators.
        assertEquals(asList("on", "all"), h.playerBar().subList(4, 6));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, h.audio.get().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, h.audio.get().getRepeatMode());
        h.tap(R.id.indicator_repeat);
        assertEquals("Repeat is off", h.toast());
        h.tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", h.toast());
        assertEquals(asList("off", "off"), h.playerBar().subList(4, 6));

        // The menu options set a mode directly, without cycling, and save it under the same
        // preference keys the first test seeds.
        h.pickOption(R.id.repeat_mode_single);
        h.pickOption(R.id.shuffle_mode_on);
        assertEquals(asList("on", "one"), h.playerBar().subList(4, 6));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, h.audio.get().getRepeatMode());
        assertEquals("ONE_TRACK", h.preferences().getString("REPEAT_MODE", null));
        assertEquals("SHUFFLE", h.preferences().getString("PLAYLIST_MODE", null));
        // Rebuilds the options menu, so the checked items are taken from the modes now in force,
        // not from the menu already shown.
        h.activity.invalidateOptionsMenu();
        h.settle();
        assertTrue(h.menu().findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(h.menu().findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void shareSendsWhatPlaysAndTheTracksText() {
        h.launch();
        h.tapRow(0);
        h.pickOption(R.id.share);
        AudioItem playing = h.item(0);
        Intent shared = h.startedActivity();
        assertEquals(asList(Intent.ACTION_SEND, "text/plain"), asList(shared.getAction(), shared.getType()));
        // The uri is added after the title only when the item says it is shareable.
        assertEquals("Listening to " + playing.title + (playing.hasShareableUri() ? " " + playing.uri : ""),
                shared.getStringExtra(Intent.EXTRA_TEXT));

        int last = h.rowCount() - 1;
        // Item 4 of the last row's track menu shares that row's track; its text also carries the
        // credits the track has.
        h.pickTrackMenu(last, 4);
        assertEquals("Listening to " + shareText(h.item(last)), h.startedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    // "title (author, composer, copyright) uri", the parts it has
    private static String shareText(AudioItem item) {
        String credits = Stream.of(item.author, item.composer, item.copyright)
                .filter(credit -> credit != null && !credit.isEmpty()).collect(Collectors.joining(", "));
        return item.title + (credits.isEmpty() ? "" : " (" + credits + ")") + (item.hasShareableUri() ? " " + item.uri : "");
    }

    @Test
    public void trackInfoShowsTheTagsAndDescription() throws Exception {
        h.launch();
        // Item 6 of row 0's track menu opens the track info dialog that the assertion reads.
        h.pickTrackMenu(0, 6);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Map<String, String> tags = h.tagsOf(h.item(0));
        // Title, artist, album and year come from the file's own tags. The fifth entry, which
        // holds the server status for a live stream (see StreamTrackTest), stays null for a file.
        assertEquals(asList(h.item(0).title, tags.get("TPE1"), tags.get("TALB"), tags.get("TYER"), null,
                h.item(0).description), ScreenHarness.trackInfo(dialog));
    }

    @Test
    public void trackInfoAskedAsTheScreenTurnsShowsWhileItsPlaylistLoadsAgain() {
        h.launch();
        // The request is made, and the screen is recreated before the info arrives.
        h.activity.onContextItemSelected(h.trackMenuItem(0, 6));
        h.controller.recreate();
        // recreate() replaces the activity, so the harness has to point at the new one, or later
        // calls would act on the destroyed instance.
        h.activity = h.controller.get();
        // the "getting track info" dialog (id 3) comes back as Android restores it, which Robolectric does not do
        h.activity.showDialog(3);
        h.settle();
        // Entry 0 is the title, so its presence shows the new activity got the info its playlist
        // load produced.
        assertEquals(h.item(0).title, ScreenHarness.trackInfo(ShadowDialog.getLatestDialog()).get(0));
    }

    @Test
    public void setAsRingtoneAsksForBothPermissionsThenSetsTheSound() {
        // Write-settings permission is refused first, so choosing the ringtone has to send the
        // user to the system settings page.
        ScreenHarness.allowWriteSettings(false);
        h.launch();
        h.pickTrackMenu(0, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        h.settle();
        ShadowActivity.IntentForResult settings = shadowOf(h.activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // The data uri names this app's package, so the settings page opens for this app.
        assertEquals("package:com.alleRel", settings.intent.getDataString());

        // back from the settings screen with the permission: the storage permission is asked
        ScreenHarness.allowWriteSettings(true);
        // Feeding the result back continues the flow, which now asks for storage permission.
        shadowOf(h.activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(h.activity).getLastRequestedPermission();
        assertEquals(asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), asList(request.requestedPermissions));
        shadowOf(h.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The permission is granted in the shadow and also reported through the activity's
        // callback, so any check the activity repeats gives the same answer.
        h.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        h.settle();
        // Once both permissions are held, a default ringtone uri is in place.
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(h.app, RingtoneManager.TYPE_RINGTONE));

        // the ringtone item only shows on a phone
        assertNotNull(h.trackMenuItem(0, 1));
        shadowOf((TelephonyManager) h.app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(h.trackMenuItem(0, 1));
    }

    @Test
    public void refreshExpandsTheTracksAgainWithTheSpinnerOn() {
        h.launch();
        MenuItem refresh = h.menu().findItem(R.id.refresh);
        if (!h.isExpandable()) {
            // a playlist of its track arrays alone has nothing to refresh
            assertNull(refresh);
            return;
        }
        // Clears earlier records, so the refresh below must produce exactly one EXPAND by itself.
        h.delivered.clear();
        h.menu().performIdentifierAction(R.id.refresh, 0);
        // The action view is the spinner: it is set while the refresh is expanding and removed
        // once settle() lets it finish.
        assertNotNull(MenuItemCompat.getActionView(refresh));
        h.settle();
        assertNull(MenuItemCompat.getActionView(refresh));
        assertEquals(asList("EXPAND"), h.managerActions());
        assertEquals(screen.rows, h.rowTitles());
        assertTrue(h.app.getFileStreamPath(h.name() + "_playlist.json").exists());
    }

    @Test
    public void trackActionsPlayPauseRewindStopDownloadAndDelete() {
        h.launch();
        AudioService service = h.audio.get();
        // Each track action is chosen by number and checked only by its effect on the service.
        h.pickTrackAction(14, 0);
        assertEquals(h.item(0), service.getCurrentItem());
        // Playing for 500 ms moves the position off zero, so the later return to 0 can be seen.
        h.advance(500);
        h.pickTrackAction(16, 0);
        assertTrue(service.isPaused());
        h.pickTrackAction(18, 0);
        assertEquals(0, service.getCurrentPosition());
        h.pickTrackAction(15, 0);
        assertTrue(service.isPlaying());
        h.pickTrackAction(17, 0);
        assertTrue(service.isStopped());

        // A result below zero means the screen has no URL track, and the download checks are
        // skipped.
        int file = h.firstRow(TrackType.URL);
        if (file >= 0) {
            String uri = h.item(file).uri;
            // A cancelled download leaves the status CANCELLED with nothing cached.
            h.downloadAndCancel(file);
            assertEquals(CacheItem.Status.CANCELLED, h.cache.get().getCacheItem(uri).status);
            assertFalse(h.cache.get().isCached(uri));
            h.pickTrackAction(12, file);
            assertTrue(h.cache.get().isCached(uri));
            h.pickTrackAction(19, file);
            assertFalse(h.cache.get().isCached(uri));
            // downloaded, then played
            h.pickTrackAction(11, file);
            assertTrue(h.cache.get().isCached(uri));
            assertEquals(h.item(file), service.getCurrentItem());
        }
    }

    @Test
    public void goToCurrentTrackShowsItsToast() {
        h.launch();
        h.pickOption(R.id.goto_current_track);
        // With nothing current, the option only shows a toast.
        assertEquals("No current track", h.toast());
    }

    @Test
    public void shareWithNothingPlayingSendsTheAppsName() {
        h.launch();
        h.pickOption(R.id.share);
        // Without a current track, the share text names the app instead of a track.
        assertEquals("Listening to alleRel Audio", h.startedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void serviceWithAnEmptyPlaylistGetsTheScreensTracks() {
        h.launch();
        // the service holds an empty version of the screen's playlist when the screen binds it again
        Playlist.Expander empty = new Playlist.Expander(h.app);
        // It takes the same id as the screen's playlist, so the screen treats the empty list as
        // its own when it binds again.
        empty.playlistId = h.audio.get().getPlaylist().id;
        h.audio.get().setPlaylist(empty.build());
        h.controller.pause().stop().restart().start().resume();
        h.settle();
        // After rebinding, the service's playlist holds one entry per row, and play starts row 0.
        assertEquals(screen.rows.size(), h.audio.get().getPlaylist().size());
        h.tap(R.id.play);
        assertEquals(h.item(0), h.audio.get().getCurrentItem());
    }
}
