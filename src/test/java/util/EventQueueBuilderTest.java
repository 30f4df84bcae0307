/*
 * Tests that EventQueueBuilder.compare, given an old and a new level3 account, returns the new
 * account and queues score-change events that EventQueueEntity.nextEvents reads back. An account's
 * total is the sum of its networks' MAIN scores, and a change of at least one point queues an
 * increase or decrease event; a smaller change queues nothing.
 */
package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import constants.EventCollection;

import entities.common.ContextVO;
import entities.common.EventQueueEntity;
import entities.common.EventVO;
import entities.common.Level3DNAAccountEntity;
import entities.common.Level3DNAAccountEntity.ContextBundle;

import identity.Token;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import support.Host;

public class EventQueueBuilderTest {

    private final Token token = new Token("BAevents");

    @BeforeClass
    public static void start() throws Exception {
        Host.start();
    }

    /**
     * An account with one MAIN context per network, one network per score.
     */
    private static Level3DNAAccountEntity withScores(final String id, final double... scores) {
        // Each score gets its own network key, network0, network1 and so on, with a single MAIN
        // context, so several scores mean several networks to sum.
        final Map<String, ContextBundle> contexts = new HashMap<String, ContextBundle>();
        for (int i = 0; i < scores.length; i++) {
            contexts.put("network" + i, new ContextBundle("level2-" + i, Collections.singleton(new ContextVO("MAIN", "1", scores[i])), 1));
        }
        return new Level3DNAAccountEntity(id, "Facebook", "Ann", null, null, null, null, true, null, contexts, null, "2014-01-01", null);
    }

    /**
     * Each test case passes its own id, so each event queue is separate and earlier events never
     * show in later reads; up to 10 events are read back.
     */
    private List<EventVO> compare(final String id, final double oldScore, final double... newScores) throws Exception {
        final Level3DNAAccountEntity newOne = withScores(id, newScores);
        assertEquals(newOne, Host.await(EventQueueBuilder.compare(withScores(id, oldScore), newOne, token)));
        return Host.await(EventQueueEntity.nextEvents(id, 10, token));
    }

    @Test
    public void scoreChangesOfAPointOrMoreQueueEvents() throws Exception {
        // The networks' MAIN scores are summed: 5 + 6 rises a point above 10.
        final List<EventVO> rise = compare("SocialDNArise", 10, 5, 6);
        assertEquals(EventCollection.INCREASE_OWN_SCORE.getEventCode(), rise.get(0).getEventCode());
        // The description is built from the new total: 5 + 6 = 11.
        assertEquals(EventCollection.INCREASE_OWN_SCORE.getDescription(11), rise.get(0).getDescription());

        // 8.5 is 1.5 below 10, so a decrease event is queued.
        assertEquals(EventCollection.DECREASE_OWN_SCORE.getEventCode(), compare("SocialDNAfall", 10, 8.5).get(0).getEventCode());
        // 10.9 is only 0.9 above 10, under one point, so nothing is queued.
        assertTrue(compare("SocialDNAsame", 10, 10.9).isEmpty());
    }
}
