/*
 * Checks the per-day record of user state ids. Ids added through the async and sync calls land
 * under today's date and their network, other networks and days stay empty, and the full history
 * ends with today's set. It also checks that two writes to one day made without a vector clock
 * become siblings whose sets are united on read.
 */
package entities.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import constants.SocialNetworks;

import identity.Token;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.joda.time.LocalDate;
import org.junit.BeforeClass;
import org.junit.Test;

import support.Host;

public class StateHistoryEntityTest {

    private final Token token = new Token("BAhistory");

    @BeforeClass
    public static void start() throws Exception {
        Host.start();
    }

    @Test
    public void stateIdsAreKeptPerDayAndNetwork() throws Exception {
        Host.await(StateHistoryEntity.addUserStateIdToHistory("state-1", SocialNetworks.Facebook, token));
        StateHistoryEntity.addUserStateIdToHistorySync("state-2", SocialNetworks.Facebook, token);

        final Set<String> today = Host.await(StateHistoryEntity.grabAllKeysByDate(LocalDate.now(), SocialNetworks.Facebook, token));
        assertEquals(new HashSet<String>(Arrays.asList("state-1", "state-2")), today);
        // Ids are kept per network, so SocialDNA has none today even though Facebook does.
        assertTrue(Host.await(StateHistoryEntity.grabAllKeysByDate(LocalDate.now(), SocialNetworks.SocialDNA, token)).isEmpty());
        assertTrue(Host.await(StateHistoryEntity.grabAllKeysByDate(LocalDate.now().minusDays(1), SocialNetworks.Facebook, token)).isEmpty());

        Set<String> lastDay = null;
        // Walks to the end so lastDay is the final element; the test expects days in order, ending
        // with today.
        for (Set<String> eachDay : Host.await(StateHistoryEntity.grabAllKeysFromBeginningOfTime(SocialNetworks.Facebook, token))) {
            lastDay = eachDay;
        }
        assertEquals(today, lastDay);
    }

    @Test
    public void concurrentWritersMakeSiblingsThatAreUnited() throws Exception {
        final String yesterday = LocalDate.now().minusDays(1).toString();
        final Map<String, Set<String>> first = new HashMap<String, Set<String>>();
        first.put("Facebook", new HashSet<String>(Arrays.asList("first")));
        final Map<String, Set<String>> second = new HashMap<String, Set<String>>();
        second.put("Facebook", new HashSet<String>(Arrays.asList("second")));
        // Storing twice without a vector clock leaves two conflicting versions of yesterday's key.
        // Reading must return the union of first and second.
        Host.storeWithoutVectorClock(new StateHistoryEntity(yesterday, first));
        Host.storeWithoutVectorClock(new StateHistoryEntity(yesterday, second));

        assertEquals(new HashSet<String>(Arrays.asList("first", "second")), Host.await(StateHistoryEntity.grabAllKeysByDate(
                LocalDate.now().minusDays(1), SocialNetworks.Facebook, token)));
    }
}
