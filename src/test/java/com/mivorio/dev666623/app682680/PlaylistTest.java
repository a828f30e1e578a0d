/*
 * Checks Playlist navigation on the three-track station playlist for each repeat mode and for
 * shuffle, starting from a chosen index and stepping with advance(MANUAL) and previous().
 */
package com.mivorio.dev666623.app682680;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Builds the playlist from the station's resource arrays with the given repeat and shuffle
     * modes and starting index.
     */
    private static Playlist radio191239(Playlist.RepeatMode repeat, Playlist.ShuffleMode shuffle, int index) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication())
                .withResources(RuntimeEnvironment.getApplication(), R.array.Radio191239_track_files,
                        R.array.Radio191239_track_titles, R.array.Radio191239_track_descriptions,
                        R.array.Radio191239_track_types);
        expander.repeatMode = repeat;
        expander.shuffleMode = shuffle;
        expander.currentIndex = index;
        return expander.build();
    }

    @Test
    public void nextAndPreviousHonourRepeatAndShuffle() {
        Playlist off = radio191239(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL, 2);
        // Repeat OFF at index 2, the last of three: advance stays at 2, previous goes to 1, and
        // previous at 0 stays at 0.
        off.advance(Playlist.AdvanceMode.MANUAL);
        assertEquals(2, off.getCurrentIndex());
        off.previous();
        assertEquals(1, off.getCurrentIndex());
        off.setCurrentIndex(0);
        off.previous();
        assertEquals(0, off.getCurrentIndex());

        Playlist all = radio191239(Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SEQUENTIAL, 2);
        // ALL_TRACKS wraps in both directions: 2 advances to 0, and previous from 0 goes to 2.
        all.advance(Playlist.AdvanceMode.MANUAL);
        assertEquals(0, all.getCurrentIndex());
        all.previous();
        assertEquals(2, all.getCurrentIndex());

        Playlist one = radio191239(Playlist.RepeatMode.ONE_TRACK, Playlist.ShuffleMode.SEQUENTIAL, 0);
        // ONE_TRACK does not keep a manual advance on the same track: 0 moves to 1.
        one.advance(Playlist.AdvanceMode.MANUAL);
        assertEquals(1, one.getCurrentIndex());

        Playlist shuffle = radio191239(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SHUFFLE, 1);
        // Twenty alternating advance and previous steps, each of which must land on a different
        // valid index.
        for (int i = 0; i < 20; i++) {
            int before = shuffle.getCurrentIndex();
            if (i % 2 == 0) {
                shuffle.advance(Playlist.AdvanceMode.MANUAL);
            } else {
                shuffle.previous();
            }
            assertNotEquals(before, shuffle.getCurrentIndex());
            assertTrue(shuffle.isValidIndex(shuffle.getCurrentIndex()));
        }
    }
}
