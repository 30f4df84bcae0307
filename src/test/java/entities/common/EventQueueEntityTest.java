/*
 * Exercises the stored event queue. Events added in any order come out oldest first, and taken
 * events move into a history set. Queues and histories past their size limits move to archive keys
 * with a ".1" suffix. Further tests check that concurrent adds and takes neither drop nor repeat
 * events, and that the conflict resolver merges sibling copies. Some tests change the static
 * limits MAX_HISTORY_SIZE, MAX_QUEUEU_SIZE and PERIOD and reset them in finally, so they touch
 * state shared by the whole JVM.
 */
package entities.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import identity.Token;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.PriorityQueue;

import org.junit.BeforeClass;
import org.junit.Test;

import riak.RiakCommon;

import scala.concurrent.Future;

import support.Host;

public class EventQueueEntityTest {

    private final Token token = new Token("BAqueue");

    @BeforeClass
    public static void start() throws Exception {
        Host.start();
    }

    private EventVO event(final String code) throws InterruptedException {
        // Sleeps 2 ms so consecutive events differ in creation time, which the oldest-first
        // assertions depend on.
        Thread.sleep(2);
        return new EventVO(code, code, null);
    }

    @Test
    public void takesOldestEventsFirstAndKeepsThemInHistory() throws Exception {
        final EventVO first = event("first");
        final EventVO second = event("second");
        final EventVO third = event("third");
        // Added out of order, second before first, to show the queue orders events itself rather
        // than keeping insertion order.
        Host.await(EventQueueEntity.addEvent("SocialDNAqueue", second, token));
        Host.await(EventQueueEntity.addEvent("SocialDNAqueue", first, token));
        Host.await(EventQueueEntity.addEvent("SocialDNAqueue", third, token));

        // Taking 2 returns the two oldest and leaves third queued.
        assertEquals(Arrays.asList(first, second), Host.await(EventQueueEntity.nextEvents("SocialDNAqueue", 2, token)));
        // Reads the raw stored entity, because nextEvents returns only the taken events, not the
        // history.
        final EventQueueEntity stored = Host.await(RiakCommon.fetchEntityById("SocialDNAqueue", EventQueueEntity.class, token));
        assertEquals(new HashSet<EventVO>(Arrays.asList(first, second)), stored.getHistory());
        // Asking for 5 when one remains returns just that one.
        assertEquals(Arrays.asList(third), Host.await(EventQueueEntity.nextEvents("SocialDNAqueue", 5, token)));
        // A queue key that was never written gives an empty list.
        assertTrue(Host.await(EventQueueEntity.nextEvents("SocialDNAnobody", 1, token)).isEmpty());
    }

    @Test
    public void concurrentWritersNeitherLoseNorRepeatEvents() throws Exception {
        // All 20 adds start before any is awaited, so they race on the same key.
        final List<Future<EventQueueEntity>> adds = new ArrayList<Future<EventQueueEntity>>();
        for (int i = 0; i < 20; i++) {
            adds.add(EventQueueEntity.addEvent("SocialDNAbusy", event("busy" + i), token));
        }
        for (Future<EventQueueEntity> eachAdd : adds) {
            Host.await(eachAdd);
        }
        // The first take of 15 is started but not awaited before the second runs, so the two
        // overlap. Together they must yield exactly 20 events, with the HashSet size proving none
        // repeat.
        final Future<List<EventVO>> first = EventQueueEntity.nextEvents("SocialDNAbusy", 15, token);
        final List<EventVO> taken = new ArrayList<EventVO>(Host.await(EventQueueEntity.nextEvents("SocialDNAbusy", 15, token)));
        taken.addAll(Host.await(first));
        assertEquals(20, taken.size());
        assertEquals(20, new HashSet<EventVO>(taken).size());
    }

    @Test
    public void fullHistoryMovesToAnArchiveKey() throws Exception {
        // With the history limit at 2, taking two events fills the history. It moves to
        // SocialDNAarchive.1, leaving the main key with an empty history and archive index 1.
        EventQueueEntity.MAX_HISTORY_SIZE = 2;
        try {
            Host.await(EventQueueEntity.addEvent("SocialDNAarchive", event("a"), token));
            Host.await(EventQueueEntity.addEvent("SocialDNAarchive", event("b"), token));
            final List<EventVO> taken = Host.await(EventQueueEntity.nextEvents("SocialDNAarchive", 2, token));

            final EventQueueEntity archived = Host.await(RiakCommon.fetchEntityById("SocialDNAarchive.1", EventQueueEntity.class, token));
            assertEquals(new HashSet<EventVO>(taken), archived.getHistory());
            final EventQueueEntity main = Host.await(RiakCommon.fetchEntityById("SocialDNAarchive", EventQueueEntity.class, token));
            assertTrue(main.getHistory().isEmpty());
            assertEquals(1, main.getPreviousArchivedEventQueueIdx());
        } finally {
            // Resets the limit to 10000 so later tests in the same JVM see that value.
            EventQueueEntity.MAX_HISTORY_SIZE = 10000;
        }
    }

    @Test
    public void fullQueueMovesItsOldestEventsToAnArchiveKey() throws Exception {
        // With MAX_QUEUEU_SIZE 3 and PERIOD 2, adding the third event moves the two oldest to
        // SocialDNAfull.1 and leaves only the newest queued.
        EventQueueEntity.MAX_QUEUEU_SIZE = 3;
        EventQueueEntity.PERIOD = 2;
        try {
            final EventVO oldest = event("oldest");
            final EventVO older = event("older");
            final EventVO newest = event("newest");
            for (EventVO eachEvent : Arrays.asList(oldest, older, newest)) {
                Host.await(EventQueueEntity.addEvent("SocialDNAfull", eachEvent, token));
            }
            final EventQueueEntity archived = Host.await(RiakCommon.fetchEntityById("SocialDNAfull.1", EventQueueEntity.class, token));
            // Compared as sets, so the order inside the archived queue is not checked.
            assertEquals(new HashSet<EventVO>(Arrays.asList(oldest, older)), new HashSet<EventVO>(archived.getQueue()));
            assertEquals(Arrays.asList(newest), Host.await(EventQueueEntity.nextEvents("SocialDNAfull", 5, token)));
        } finally {
            EventQueueEntity.MAX_QUEUEU_SIZE = 10000;
            EventQueueEntity.PERIOD = 5000;
        }
    }

    @Test
    public void siblingQueuesAreMerged() throws Exception {
        final EventVO shared = event("shared");
        final EventVO own = event("own");
        // Two sibling versions of key "q" share one event. The merge must union the queues without
        // duplicating shared, and union the histories h1 and h2.
        final PriorityQueue<EventVO> firstQueue = new PriorityQueue<EventVO>(Arrays.asList(shared));
        final PriorityQueue<EventVO> secondQueue = new PriorityQueue<EventVO>(Arrays.asList(shared, own));
        final EventQueueEntity merged = new EventQueueEntityCondlictResolver().resolve(Arrays.asList(
                new EventQueueEntity("q", firstQueue, new HashSet<EventVO>(Arrays.asList(event("h1"))), 0),
                new EventQueueEntity("q", secondQueue, new HashSet<EventVO>(Arrays.asList(event("h2"))), 0)));
        assertEquals(2, merged.getQueue().size());
        // shared was created first, so it is the oldest and is polled first.
        assertEquals(shared, merged.getQueue().poll());
        assertEquals(2, merged.getHistory().size());
    }
}
