/*
 * Checks Playlist and its helpers without any service running. It covers building from parallel
 * arrays, the identity and content comparisons, track stepping under the repeat and shuffle modes,
 * saving and reading through PlaylistFile, and passing an AudioItem through a Parcel.
 * addFourTracks gives each test the same four tracks, one per type, so results can be checked by
 * index.
 */
package com.miritix.hlengiwemhlaba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** One track of each type: asset, local file, remote file, live stream. */
    private static Playlist.PlaylistBuilder addFourTracks(Playlist.PlaylistBuilder builder) {
        // The four arrays run in parallel: index i holds the file, title, description and type of
        // track i.
        return builder.addTracks(
                new String[] {"a.mp3", "/sdcard/b.mp3", "http://localhost:8000/c.mp3", "http://localhost:8000/live"},
                new String[] {"A", "B", "C", "D"}, new String[] {"a", "b", "c", "d"},
                new String[] {"ASSET", "LOCAL", "REMOTE", "STREAM"});
    }

    @Test
    public void buildsEachTrackTypeAndARebuiltPlaylistIsTheSame() {
        // A builder made from a context takes the playlist's folder from path, as the assertion
        // below shows.
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.path = "Audio545788/playlist_1";
        builder.playlistId = "com.miritix.hlengiwemhlaba.Audio545788";
        final Playlist playlist = addFourTracks(builder).build();
        assertEquals("Audio545788/playlist_1", playlist.folder);
        final AudioItem asset = playlist.getItem(0), local = playlist.getItem(1);
        final AudioItem remote = playlist.getItem(2), stream = playlist.getItem(3);
        // Only the two http tracks are shareable, only the remote file is downloadable, and only
        // the stream is live.
        assertTrue(asset.isAsset() && !asset.isShareable() && !asset.isDownloadable() && !asset.mediaType.isLive());
        assertTrue(!local.isAsset() && !local.isShareable() && !local.isDownloadable() && !local.mediaType.isLive());
        assertTrue(remote.isShareable() && remote.isDownloadable() && !remote.mediaType.isLive());
        assertTrue(stream.isShareable() && !stream.isDownloadable() && stream.mediaType.isLive());
        // indexOfUri finds the remote track by its uri at position 2.
        assertEquals(2, playlist.indexOfUri(remote.uri));

        // A manager rebuilds it from its id and name: the screens see the same playlist.
        final Playlist rebuilt = addFourTracks(new Playlist.PlaylistBuilder(playlist.id, playlist.name)).build();
        assertEquals("com.miritix.hlengiwemhlaba.Audio545788", rebuilt.id);
        assertTrue(rebuilt.isSameAs(playlist) && playlist.isSameAs(rebuilt) && rebuilt.sameContent(playlist));
        // isEqualTo is stricter than the other checks: the rebuilt playlist is the same one and
        // has the same content, yet it is not equal.
        assertFalse(playlist.isSameAs(null) || playlist.isEqualTo(rebuilt) || playlist.sameContent(null));
        // A different id alone makes two playlists not the same.
        assertFalse(playlist.isSameAs(new Playlist.PlaylistBuilder("other", playlist.name).build()));

        final Playlist.PlaylistBuilder cancelled = new Playlist.PlaylistBuilder("id", "name");
        // Cancelling before the tracks are added makes build return null, and the builder stays
        // cancelled.
        cancelled.cancel();
        assertNull(addFourTracks(cancelled).build());
        assertTrue(cancelled.isCancelled());
    }

    @Test
    public void advanceAndPreviousFollowRepeatAndShuffle() {
        final Playlist playlist = addFourTracks(new Playlist.PlaylistBuilder("id", "name")).build();
        // A new playlist has no track chosen yet, so the first manual advance lands on index 0.
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.currentIndex());
        // OFF: the last track stays after the end, the first before the start.
        playlist.setCurrentIndex(3);
        // Past the end with repeat OFF, advance returns false and the index stays on the last
        // track.
        assertFalse(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(3, playlist.currentIndex());
        playlist.setCurrentIndex(0);
        // previous at the first track still returns true and stays on index 0.
        assertTrue(playlist.previous());
        assertEquals(0, playlist.currentIndex());
        // ONE_TRACK: a completed track plays again, a manual advance moves on.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, playlist.currentIndex());
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, playlist.currentIndex());
        // ALL_TRACKS wraps both ways.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(3);
        assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, playlist.currentIndex());
        assertTrue(playlist.previous());
        assertEquals(3, playlist.currentIndex());
        // SHUFFLE: from the current track, every other track once, then back the same way.
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(2);
        // Shuffled after the index is set, so the shuffled order starts at track 2.
        playlist.shuffle();
        final List<Integer> played = new ArrayList<Integer>();
        played.add(2);
        // Collects the play order until advance refuses to go past the end.
        while (playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            played.add(playlist.currentIndex());
        }
        assertEquals(4, played.size());
        // Four distinct indexes from four tracks means each track played exactly once.
        assertEquals(4, new HashSet<Integer>(played).size());
        // Stepping back retraces the list: i runs 2, 1, 0, so the third previous returns to track
        // 2.
        for (int i = 2; i >= 0; i--) {
            playlist.previous();
            assertEquals(played.get(i).intValue(), playlist.currentIndex());
        }
    }

    @Test
    public void playlistFileKeepsItsSaveTimeAndReportsMissingFailedAndCancelledReads() throws Exception {
        final Playlist playlist = addFourTracks(new Playlist.PlaylistBuilder("id", "Audio545788/playlist_1")).build();
        // Set after building to check that the file keeps the category too.
        playlist.category = "music";
        final Playlist.PlaylistFile writer = new Playlist.PlaylistFile(playlist);
        writer.save(context, "Audio545788_playlist.json");
        final Playlist.PlaylistFile reader = new Playlist.PlaylistFile();
        reader.load(context, "Audio545788_playlist.json");
        // After a finished load, none of the state flags is set.
        assertFalse(reader.isCancelled() || reader.hasFailed() || reader.isRunning() || reader.isPending());
        // The reader takes the save time from the file, so both timestamps match.
        assertEquals(writer.timestamp, reader.timestamp);
        final Playlist read = reader.read(context);
        assertTrue(read.isSameAs(playlist) && read.sameContent(playlist) && read.getItem(3).mediaType.isLive());
        assertEquals("music", read.category);

        try {
            // A missing file throws from load rather than setting a state.
            new Playlist.PlaylistFile().load(context, "missing.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
        final Playlist.PlaylistFile cancelled = new Playlist.PlaylistFile();
        // The state is set to CANCELLED before load; load leaves it so, and read then returns
        // null.
        cancelled.state = Playlist.PlaylistFile.PlaylistTaskState.CANCELLED;
        cancelled.load(context, "Audio545788_playlist.json");
        assertTrue(cancelled.isCancelled());
        assertNull(cancelled.read(context));

        final OutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE);
        out.write("not a playlist".getBytes("UTF-8"));
        out.close();
        final Playlist.PlaylistFile failed = new Playlist.PlaylistFile();
        // Content that is not a playlist does not throw from load; it sets the failed state
        // instead.
        failed.load(context, "bad.json");
        assertTrue(failed.hasFailed());
    }

    @Test
    public void audioItemGoesThroughAParcel() {
        final AudioItem item = addFourTracks(new Playlist.PlaylistBuilder("id", "name")).build().getItem(2);
        // Set after building to check that a field outside the arrays survives the parcel too.
        item.artist = "Artist";
        final Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Rewinds the parcel so the copy is read from the start of what was written.
        parcel.setDataPosition(0);
        final AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals("C", copy.title);
        assertEquals("Artist", copy.artist);
        assertTrue(copy.isDownloadable() && copy.isSameAs(item) && AudioItem.isSameTrack(item, copy));
        // A null item matches nothing, and two empty items are not the same as each other.
        assertFalse(AudioItem.isSameTrack(null, item) || item.isSameAs(null) || AudioItem.empty().isSameAs(AudioItem.empty()));
    }
}
