/*
 * Tests how Playlist moves its current index through its items under each repeat mode and under
 * shuffle, how it compares two playlists' items, and how AudioItem comes back from a Parcel. Each
 * playlist is built by the list helper, so its items differ only by file name. Each test then
 * drives the index with next, previous and setCurrentIndex and checks where it lands. The
 * Robolectric runner supplies the application context the builder needs, and the Parcel.
 */
package com.Valremex.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The playlist's rules for moving through its items, and AudioItem's parcel form.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Passes each file name as all three of the first arrays to setTracks, with an equal-length
     * array of "ASSET" types. With no arguments it builds an empty playlist, which the last check
     * of the repeat test uses.
     */
    private static Playlist list(String... files) {
        String[] types = new String[files.length];
        Arrays.fill(types, "ASSET");
        Playlist.Builder builder = new Playlist.Builder(RuntimeEnvironment.getApplication());
        builder.path = "folder";
        builder.setTracks(files, files, files, types);
        return builder.build();
    }

    @Test
    public void nextAndPreviousFollowEachRepeatMode() {
        Playlist list = list("a", "b", "c");
        // Before any repeat mode is set, a new playlist has no current item, and the first MANUAL
        // next selects index 0.
        assertNull(list.getCurrentItem());
        assertTrue(list.next(Playlist.AdvanceType.MANUAL));
        assertEquals(0, list.getCurrentIndex());
        // previous at the first item stays at 0 rather than wrapping.
        list.previous();
        assertEquals(0, list.getCurrentIndex());
        // At the last item, a MANUAL next reports true but stays at 2, while an AUTOMATIC next
        // reports false and also stays put.
        list.setCurrentIndex(2);
        assertTrue(list.next(Playlist.AdvanceType.MANUAL));
        assertEquals(2, list.getCurrentIndex());
        assertFalse(list.next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(2, list.getCurrentIndex());

        // ONE_TRACK only changes automatic advance: AUTOMATIC next replays index 2, while previous
        // and MANUAL next still step, 2 to 1 and back to 2.
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(list.next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(2, list.getCurrentIndex());
        list.previous();
        assertEquals(1, list.getCurrentIndex());
        list.next(Playlist.AdvanceType.MANUAL);
        assertEquals(2, list.getCurrentIndex());

        // ALL_TRACKS wraps both ways: AUTOMATIC next from 2 goes to 0, and previous from 0 goes
        // back to 2.
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(list.next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(0, list.getCurrentIndex());
        list.previous();
        assertEquals(2, list.getCurrentIndex());
        // An empty playlist's next returns false even for a MANUAL advance.
        assertFalse(list().next(Playlist.AdvanceType.MANUAL));
    }

    @Test
    public void shuffleWalksAllItemsInShuffledOrder() {
        // shuffle() must produce an order that holds each of the five indexes exactly once.
        // Walking it with AUTOMATIC next from no current item must visit them in that order and
        // then return false, which ends the loop.
        Playlist list = list("a", "b", "c", "d", "e");
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.shuffle();
        // Copied before walking so the comparison uses the order as it stood right after
        // shuffle().
        List<Integer> order = new ArrayList<>(list.shuffleOrder);
        List<Integer> sorted = new ArrayList<>(order);
        java.util.Collections.sort(sorted);
        assertEquals(Arrays.asList(0, 1, 2, 3, 4), sorted);

        List<Integer> walked = new ArrayList<>();
        while (list.next(Playlist.AdvanceType.AUTOMATIC)) {
            walked.add(list.getCurrentIndex());
        }
        assertEquals(order, walked);
        // In shuffle mode previous follows the shuffle order backwards, from order[4] to order[3],
        // not to the neighbouring index.
        list.previous();
        assertEquals(order.get(3), Integer.valueOf(list.getCurrentIndex()));
        // With ALL_TRACKS, an AUTOMATIC next from the last shuffled item wraps to order[0].
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        list.setCurrentIndex(order.get(4));
        list.next(Playlist.AdvanceType.AUTOMATIC);
        assertEquals(order.get(0), Integer.valueOf(list.getCurrentIndex()));
    }

    @Test
    public void shuffleModeWithoutAnOrderMakesOneBeforeStepping() {
        // No shuffle() call here, so the first next in SHUFFLE mode has to create shuffleOrder
        // itself before stepping.
        Playlist list = list("a", "b", "c", "d", "e");
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        List<Integer> walked = new ArrayList<>();
        while (list.next(Playlist.AdvanceType.AUTOMATIC)) {
            walked.add(list.getCurrentIndex());
        }
        // Read after the walk, shuffleOrder must equal the path taken, and the path must cover all
        // five indexes once.
        assertEquals(list.shuffleOrder, walked);
        List<Integer> sorted = new ArrayList<>(walked);
        java.util.Collections.sort(sorted);
        assertEquals(Arrays.asList(0, 1, 2, 3, 4), sorted);
    }

    @Test
    public void hasSameItemsComparesItemsInOrder() {
        // hasSameItems compares the items and their order, not the current index. Reversed items,
        // a shorter list and null all give false, and null must not throw.
        Playlist list = list("a", "b");
        Playlist same = list("a", "b");
        same.setCurrentIndex(1);
        assertTrue(list.hasSameItems(same));
        assertFalse(list.hasSameItems(list("b", "a")));
        assertFalse(list.hasSameItems(list("a")));
        assertFalse(list.hasSameItems(null));
    }

    @Test
    public void audioItemSurvivesAParcel() {
        AudioItem item = new AudioItem(AudioItem.Type.LIVE_STREAM, "http://host/live", "Live", null);
        item.artist = "Artist";
        item.album = "Album";
        item.year = "2021";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Reading starts at the parcel's current position, which after writing is the end, so it
        // must be rewound to 0 first.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        assertEquals(item, copy);
        assertEquals(AudioItem.Type.LIVE_STREAM, copy.type);
        assertEquals("2021", copy.year);
        // A null description must come back as null, not as an empty string.
        assertNull(copy.description);
    }
}
