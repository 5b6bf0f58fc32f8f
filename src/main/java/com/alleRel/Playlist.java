package com.alleRel;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of a screen, the one it is on, and how playback moves through them
 * (repeat and shuffle). A screen whose tracks name podcast feeds has its playlist
 * expanded by its PlaylistManager (Expander) and kept in a JSON file (Loader).
 */
public class Playlist {
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    // how a screen's playlist is refreshed: the screens all ask for AUTOMATIC
    public enum UpdateMode { AUTOMATIC }

    // why the playlist moves on: the user asked for the next track, or a track ended
    public enum AdvanceType { MANUAL, END_OF_TRACK }

    public final String id;
    /**
     * Example: id "rock/top" gives folder "rock"; an id without '/' is the folder itself.
     */
    public final String folder;     // the asset folder: the part of the id before '/'
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.State playerState = AudioService.State.Stopped;
    public String[][] tokens;       // files, titles, descriptions, types: what an Expander expands
    public String title;
    public String adsInfo;
    public String description;
    public long timestamp;

    /**
     * The list passed to the constructor is kept, not copied; the copy constructor makes its own
     * list.
     */
    private final List<AudioItem> items;
    /**
     * Empty until the first shuffle; sequence() reshuffles whenever its length differs from the
     * number of tracks.
     */
    private final List<Integer> order = new ArrayList<>();   // the track indexes in shuffled order
    private int currentTrack = -1;

    Playlist(String id, List<AudioItem> items) {
        this.id = id;
        this.folder = id.split("/")[0];
        this.items = items;
    }

    // a new copy: the same tracks, modes and current track
    Playlist(Playlist other) {
        this(other.id, new ArrayList<>(other.items));
        repeatMode = other.repeatMode;
        shuffleMode = other.shuffleMode;
        playerState = other.playerState;
        // The token arrays are shared with other, not copied.
        tokens = other.tokens;
        title = other.title;
        adsInfo = other.adsInfo;
        description = other.description;
        timestamp = other.timestamp;
        // The shuffled order is copied too, so the copy advances the same way.
        order.addAll(other.order);
        currentTrack = other.currentTrack;
    }

    // a screen's playlist needs expanding when one of its tracks is a podcast feed
    public static boolean isExpandable(Context context, int trackTypes, int trackFiles) {
        for (String word : context.getResources().getStringArray(trackTypes)) {
            if (TrackType.fromWord(word) == TrackType.PODCAST) {
                return true;
            }
        }
        return false;
    }

    // isEqualTo compares the tracks themselves and keeps no state between calls: nothing to check
    public static void checkState() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        // Returns null for any index out of range, -1 included.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentTrack);
    }

    // -1 when no track is chosen
    public int getCurrentTrack() {
        return currentTrack;
    }

    public void setCurrentTrack(int index) {
        currentTrack = index;
    }

    public boolean isCurrentTrack(int index) {
        return index == currentTrack;
    }

    public String getTrackUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // The first match wins; matches decides what counts as the same track.
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    // the same screen's playlist, in whatever version
    public boolean isSamePlaylist(Playlist other) {
        // Ids only, so versions with other tracks still count as the same playlist.
        return other != null && id.equals(other.id);
    }

    public boolean isSameInstance(Playlist other) {
        return this == other;
    }

    // the same playlist with the same tracks, on the same track
    public boolean isEqualTo(Object object) {
        if (!(object instanceof Playlist)) {
            return false;
        }
        Playlist other = (Playlist) object;
        // Tracks are compared position by position, so the same tracks in another order are not
        // equal.
        if (!isSamePlaylist(other) || other.currentTrack != currentTrack || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).matches(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    // a new random order, which starts with the current track
    public void shuffle() {
        order.clear();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        if (currentTrack >= 0) {
            // Integer.valueOf makes this remove by value, while remove(int) would remove by
            // position. Example: with 4 tracks and current 2, shuffled [3,0,2,1] becomes
            // [2,3,0,1].
            order.remove(Integer.valueOf(currentTrack));
            order.add(0, currentTrack);
        }
    }

    // the track before the current one, from the first to the last
    public void previous() {
        List<Integer> sequence = sequence();
        // Example: with current -1, indexOf gives -1 and the position -2, which wraps to the last
        // track; an empty playlist ends at -1.
        int position = sequence.indexOf(currentTrack) - 1;
        if (position < 0) {
            position = sequence.size() - 1;
        }
        currentTrack = position >= 0 ? sequence.get(position) : -1;
    }

    // the track after the current one; a track that ends is played again under ONE_TRACK,
    // and after the last one comes the first, or none (-1) when a track ends with repeat OFF
    public void next(AdvanceType type) {
        // MANUAL moves on even under ONE_TRACK.
        if (type == AdvanceType.END_OF_TRACK && repeatMode == RepeatMode.ONE_TRACK) {
            return;
        }
        List<Integer> sequence = sequence();
        // From no current track (-1) the position is 0, the first track of the sequence. Example:
        // when the last of 5 tracks ends with repeat OFF, the position is 5 and currentTrack
        // becomes -1.
        int position = sequence.indexOf(currentTrack) + 1;
        if (position == sequence.size() && (type == AdvanceType.MANUAL || repeatMode == RepeatMode.ALL_TRACKS)) {
            position = 0;
        }
        currentTrack = position < sequence.size() ? sequence.get(position) : -1;
    }

    // the order playback follows: the shuffled one, or the tracks as listed
    private List<Integer> sequence() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (order.size() != items.size()) {
                shuffle();
            }
            return order;
        }
        List<Integer> listed = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            listed.add(i);
        }
        return listed;
    }

    /**
     * Makes a playlist from a screen's track arrays. On a screen, build() takes the tracks
     * as they are; in a PlaylistManager, toPlaylist() expands them: each podcast feed is
     * fetched and its episodes take its place.
     */
    public static class Expander {
        public String playlistId;
        public UpdateMode updateMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String className;
        public String title;
        public String adsInfo;
        public String description;
        public long timestamp;
        private String[][] tokens;
        /**
         * volatile so that a cancel() from another thread is seen between tracks.
         */
        private volatile Loader.LoaderStatus state = Loader.LoaderStatus.PENDING;

        // on a screen: the id and the tracks are set next
        public Expander(Context context) {
        }

        // in a PlaylistManager: the playlist the screen gave it to expand
        public Expander(String playlistId, String[][] tokens) {
            this.playlistId = playlistId;
            this.tokens = tokens;
        }

        public Expander addTracks(Context context, int files, int titles, int descriptions, int types) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(files), res.getStringArray(titles),
                    res.getStringArray(descriptions), res.getStringArray(types));
        }

        public Expander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // All four arrays are kept by reference; titles, descriptions and types must be at
            // least as long as files.
            tokens = new String[][] {files, titles, descriptions, types};
            return this;
        }

        public Playlist build() {
            List<AudioItem> items = new ArrayList<>();
            // Without tracks the playlist is empty. playlistId must be set first, because the
            // Playlist constructor splits it.
            for (int i = 0; tokens != null && i < tokens[0].length; i++) {
                items.add(new AudioItem(tokens[0][i], tokens[1][i], tokens[2][i], TrackType.fromWord(tokens[3][i])));
            }
            // A built playlist starts with no current track (-1).
            Playlist playlist = new Playlist(playlistId, items);
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            playlist.tokens = tokens;
            playlist.title = title;
            playlist.adsInfo = adsInfo;
            playlist.description = description;
            playlist.timestamp = timestamp;
            return playlist;
        }

        // null when a feed can't be read or the expanding was cancelled
        public Playlist toPlaylist() {
            // The check and RUNNING are set together under the lock that cancel() takes, so a
            // cancel before the start is never overwritten.
            synchronized (this) {
                if (isCancelled()) {
                    return null;
                }
                state = Loader.LoaderStatus.RUNNING;
            }
            // tokens keep the unexpanded arrays; only the items are expanded.
            Playlist playlist = build();
            // Example: [a, feed, b] with a feed of three episodes becomes [a, e1, e2, e3, b].
            List<AudioItem> tracks = new ArrayList<>(playlist.items);
            playlist.items.clear();
            try {
                for (AudioItem track : tracks) {
                    // Checked before every track, so a cancel stops before the next feed fetch.
                    if (isCancelled()) {
                        return null;
                    }
                    if (track.type == TrackType.PODCAST) {
                        playlist.items.addAll(readFeed(track.uri));
                    } else {
                        playlist.items.add(track);
                    }
                }
            } catch (IOException | XmlPullParserException e) {
                // One unreadable feed fails the whole playlist.
                e.printStackTrace();
                state = Loader.LoaderStatus.FAILED;
                return null;
            }
            if (isCancelled()) {
                return null;
            }
            state = Loader.LoaderStatus.FINISHED;
            return playlist;
        }

        public synchronized void cancel() {
            state = Loader.LoaderStatus.CANCELLED;
        }

        public boolean isCancelled() {
            return state == Loader.LoaderStatus.CANCELLED;
        }

        public boolean isPending() {
            return state == Loader.LoaderStatus.PENDING;
        }

        public boolean isRunning() {
            return state == Loader.LoaderStatus.RUNNING;
        }

        // each <item> of an RSS feed with an enclosure is an episode: a remote file with the feed's copyright
        private static List<AudioItem> readFeed(String feedUrl) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            try (InputStream in = connection.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser work it out from the feed.
                parser.setInput(in, null);
                List<AudioItem> episodes = new ArrayList<>();
                AudioItem episode = null;
                String copyright = null;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    // Tags are compared as named, with their prefix, such as itunes:author; events
                    // other than start tags match no tag.
                    String tag = event == XmlPullParser.START_TAG ? parser.getName() : "";
                    if ("item".equals(tag)) {
                        episode = new AudioItem(null, null, null, TrackType.URL);
                        episode.copyright = copyright;
                    } else if ("copyright".equals(tag)) {
                        copyright = parser.nextText();
                    } else if (episode == null) {
                        // Tags before the first item, such as the channel's title, are skipped.
                        continue;
                    } else if ("enclosure".equals(tag) && episode.uri == null) {
                        // an item is an episode once it has a file to play
                        episode.uri = parser.getAttributeValue(null, "url");
                        // Only the first enclosure with a url counts; an item without one is never
                        // added.
                        if (episode.uri != null) {
                            episodes.add(episode);
                        }
                    } else if ("title".equals(tag)) {
                        // The episode may already be in the list; later tags still fill it in.
                        episode.title = parser.nextText();
                    } else if ("description".equals(tag)) {
                        episode.description = parser.nextText();
                    } else if ("author".equals(tag) || "itunes:author".equals(tag)) {
                        episode.author = parser.nextText();
                    }
                }
                return episodes;
            } finally {
                // The try closes the stream first, then the connection is disconnected, also on
                // failure.
                connection.disconnect();
            }
        }
    }

    /**
     * Writes a playlist to a JSON file in the app's files and reads it back;
     * savedTimeMillis is when the file was written.
     */
    public static class Loader {
        public enum LoaderStatus { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Public, so a caller cancels a read by setting CANCELLED.
         */
        public volatile LoaderStatus state = LoaderStatus.PENDING;
        public long savedTimeMillis;
        private Playlist playlist;

        public Loader() {
        }

        public Loader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoaderStatus.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderStatus.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderStatus.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderStatus.FAILED;
        }

        // a missing file throws FileNotFoundException; one that holds no playlist fails
        public void read(Context context, String fileName) throws IOException {
            state = LoaderStatus.RUNNING;
            StringBuilder text = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(fileName), "UTF-8"))) {
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    text.append(line);
                }
            }
            // A read cancelled meanwhile keeps the earlier playlist, and the state stays
            // CANCELLED.
            if (isCancelled()) {
                return;
            }
            try {
                playlist = fromJson(new JSONObject(text.toString()));
                // Milliseconds since the epoch, taken from the file's modification time.
                savedTimeMillis = context.getFileStreamPath(fileName).lastModified();
                state = LoaderStatus.FINISHED;
            } catch (JSONException e) {
                e.printStackTrace();
                state = LoaderStatus.FAILED;
            }
        }

        public Playlist getPlaylist(Context context) {
            // null until a read finishes, unless the playlist was given to the constructor.
            return playlist;
        }

        public void write(Context context, String fileName) throws IOException {
            state = LoaderStatus.RUNNING;
            // MODE_PRIVATE replaces any earlier file of that name.
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                out.write(toJson(playlist).toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                // Wrapped so that callers handle only IOException.
                throw new IOException(e);
            }
            state = LoaderStatus.FINISHED;
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.items) {
                // org.json leaves out keys whose value is null; fromJson reads them back as null
                // through optString.
                tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                        .put("description", item.description).put("author", item.author)
                        .put("composer", item.composer).put("copyright", item.copyright)
                        .put("type", item.type.name()));
            }
            // playerState, tokens and the shuffled order are not saved, so a read playlist has
            // null tokens and reshuffles on first use.
            return new JSONObject().put("id", playlist.id).put("title", playlist.title)
                    .put("adsInfo", playlist.adsInfo).put("description", playlist.description)
                    .put("timestamp", playlist.timestamp).put("repeatMode", playlist.repeatMode.name())
                    .put("shuffleMode", playlist.shuffleMode.name()).put("currentTrack", playlist.currentTrack)
                    .put("tracks", tracks);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            List<AudioItem> items = new ArrayList<>();
            JSONArray tracks = json.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                // uri and type are required, and a type must be one of the TrackType names that
                // toJson wrote.
                AudioItem item = new AudioItem(track.getString("uri"), track.optString("title", null),
                        track.optString("description", null), TrackType.valueOf(track.getString("type")));
                item.author = track.optString("author", null);
                item.composer = track.optString("composer", null);
                item.copyright = track.optString("copyright", null);
                items.add(item);
            }
            Playlist playlist = new Playlist(json.getString("id"), items);
            playlist.title = json.optString("title", null);
            playlist.adsInfo = json.optString("adsInfo", null);
            playlist.description = json.optString("description", null);
            // timestamp, repeatMode, shuffleMode and currentTrack are required; a missing one
            // throws JSONException.
            playlist.timestamp = json.getLong("timestamp");
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.currentTrack = json.getInt("currentTrack");
            return playlist;
        }
    }
}
