/*
 * Robolectric tests of Playlist navigation, shuffling and expansion. Each test builds its playlist
 * through a helper that uses every file string as its own file, title and description, with a type
 * taken from the string's suffix.
 */
package com.zalnovik.rachid.androapp2020;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private static Playlist.PlaylistBuilder builder(String... files) {
        String[] types = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            // ".m3u" gives playlist and a trailing "live" gives stream, so for example "a.mp3" is
            // audio.
            types[i] = files[i].endsWith(".m3u") ? "playlist" : files[i].endsWith("live") ? "stream" : "audio";
        }
        return new Playlist.PlaylistBuilder("id", "Title").expand(files, files, files, types);
    }

    private static void move(Playlist playlist, boolean moved, boolean next, int index) {
        // moved is the expected return value of the move and index the expected position
        // afterwards.
        assertEquals(moved, next ? playlist.moveToNext(Playlist.AdvanceReason.COMPLETED) : playlist.moveToPrevious());
        assertEquals(index, playlist.getCurrentIndex());
    }

    @Test
    public void nextAndPreviousFollowRepeatMode() {
        Playlist playlist = builder("a", "b", "c").build();
        // The first COMPLETED advance on a new playlist succeeds and lands on 0.
        move(playlist, true, true, 0);
        playlist.setCurrentIndex(2);
        // With repeat off, next at the end and previous at the start both fail and keep the index.
        move(playlist, false, true, 2);
        move(playlist, true, false, 1);
        playlist.setCurrentIndex(0);
        move(playlist, false, false, 0);
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps both ways: previous from 0 goes to 2 and next from 2 goes to 0.
        move(playlist, true, false, 2);
        move(playlist, true, true, 0);
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats the same index on COMPLETED, but a MANUAL advance still moves on.
        move(playlist, true, true, 0);
        assertTrue(playlist.moveToNext(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceFromTheCurrentOne() {
        Playlist playlist = builder("a", "b", "c", "d", "e", "f").build();
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(3);
        // The shuffle starts from index 3, so that track is counted first, before any advance.
        playlist.shuffle();
        Set<Integer> played = new HashSet<>();
        do {
            // add returns false on a repeat, so a track played twice fails here; the loop ends
            // when moveToNext reports no further track.
            assertTrue(played.add(playlist.getCurrentIndex()));
        } while (playlist.moveToNext(Playlist.AdvanceReason.COMPLETED));
        assertEquals(6, played.size());
    }

    @Test
    public void expandReplacesPlaylistEntriesWithTheirTracks() throws Exception {
        TestServer.start();
        try {
            // One absolute entry titled by EXTINF and one relative entry with no title line.
            TestServer.put("/list.m3u", "audio/x-mpegurl", "#EXTINF:5,One\nhttp://localhost:8765/one.mp3\n\ntwo.mp3\n");
            Playlist playlist = builder("a.mp3", "http://localhost:8765/list.m3u", "http://localhost:8765/absent.m3u",
                "http://localhost:8765/live").build();
            // list.m3u becomes two tracks, absent.m3u returns 404 and adds none, so the four items
            // are a.mp3, One, two.mp3 and the live entry.
            assertEquals(4, playlist.size());
            assertEquals("One", playlist.getItem(1).title);
            assertEquals("two.mp3", playlist.getItem(2).title);
            // The relative entry is resolved against the playlist's URL and titled by its own
            // line.
            assertEquals(2, playlist.indexOfUri("http://localhost:8765/two.mp3"));
            assertTrue(playlist.getItem(3).trackType.isLiveStream());
        } finally {
            TestServer.stop();
        }
    }
}
