/*
 * Registers Facebook users through SocialNetworkService.registerSocialNetwork against the services
 * Host starts, and checks how device (level1), Facebook (level2) and level3 accounts get linked.
 * The main test is one ordered scenario. Each numbered step relies on the accounts the earlier
 * steps left behind, so steps cannot be reordered or run alone. Helpers build device tokens,
 * register with a fixed expiry of "3600", build Facebook level2 ids and read back a device's
 * level3 id.
 */
package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import constants.EventCollection;
import constants.SocialNetworks;

import entities.common.EventQueueEntity;
import entities.common.EventVO;
import entities.common.Level1AccountEntity;
import entities.common.Level2AccountEntity;
import entities.common.Level3DNAAccountEntity;

import identity.Token;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import support.Host;

public class SocialNetworkServiceTest {

    /**
     * Runs once for the whole class, so both tests share the started services and any accounts
     * stored earlier; each test uses its own device names.
     */
    @BeforeClass
    public static void start() throws Exception {
        Host.startFacebook();
        Host.start();
    }

    private static Token device(final String deviceId) {
        return new Token(AccountIdGenerator.createLevel1AccountId(deviceId));
    }

    private static Level3DNAAccountEntity register(final String accessToken, final Token device) throws Exception {
        // The expiry travels as a string of seconds; nonNumericExpiryFailsTheRegistration shows
        // that a non-numeric one fails the call.
        return Host.await(SocialNetworkService.registerSocialNetwork(accessToken, "3600", SocialNetworks.Facebook, device));
    }

    private static String level2Id(final String facebookUserId) {
        return AccountIdGenerator.createIdBasedOnSocialNetwork(facebookUserId, SocialNetworks.Facebook);
    }

    private static String level3Of(final Token device) {
        return Level1AccountEntity.fetchSync(device.getAccountId(), device).getLevel3DNAAccountId();
    }

    @Test
    public void registersThroughAllFiveCases() throws Exception {
        final Token firstDevice = device("first"), secondDevice = device("second"), thirdDevice = device("third");

        // 1. a new user on a new device
        final Level3DNAAccountEntity created = register("ann-token", firstDevice);
        final String annId = created.getLevel3DNAAccountId();
        final Level3DNAAccountEntity stored = Host.await(Level3DNAAccountEntity.fetch(annId, firstDevice));
        assertEquals("Ann Smith", stored.getName());
        // A delta of 0 requires the stored score to equal exactly the score the registration
        // returned for the first DNA context.
        assertEquals(created.getDnaContexts().iterator().next().getScore(), stored.getDnaContexts().iterator().next().getScore(), 0);
        assertEquals(annId, level3Of(firstDevice));
        assertEquals(annId, Level2AccountEntity.fetchSync(level2Id("1001"), firstDevice).getLevel3DNAAccountId());
        // The new level3 account links exactly the first device's account and Ann's level2
        // account, and nothing else.
        assertEquals(new HashSet<String>(Arrays.asList(firstDevice.getAccountId(), level2Id("1001"))), Host.linkedKeys(stored));

        // 2. that user on a second device
        assertEquals(annId, register("ann-token", secondDevice).getLevel3DNAAccountId());
        assertEquals(annId, level3Of(secondDevice));

        // 3. another user on a device that has a level3 account
        final Level3DNAAccountEntity updated = register("bob-token", firstDevice);
        assertEquals(annId, updated.getLevel3DNAAccountId());
        assertEquals(annId, Level2AccountEntity.fetchSync(level2Id("1002"), firstDevice).getLevel3DNAAccountId());
        // Up to 10 events are read, so a stray extra event would fail the size check rather than
        // be cut off.
        final List<EventVO> events = Host.await(EventQueueEntity.nextEvents(annId, 10, firstDevice));
        // Bob's network scores lower than Ann's did, so the level3 account's score falls.
        assertEquals(1, events.size());
        assertEquals(EventCollection.DECREASE_OWN_SCORE.getEventCode(), events.get(0).getEventCode());

        // 4. the same user on the same device again
        assertEquals(Host.linkedKeys(Host.await(Level3DNAAccountEntity.fetch(annId, firstDevice))),
                Host.linkedKeys(register("ann-token", firstDevice)));

        // 5. a network of one level3 account on a device of another: merged under a new id
        final String cidId = register("cid-token", thirdDevice).getLevel3DNAAccountId();
        final Level3DNAAccountEntity merged = register("ann-token", thirdDevice);
        final String mergedId = merged.getLevel3DNAAccountId();
        // The merge takes a fresh level3 id, and both old level3 accounts are removed, so fetching
        // either gives null.
        assertNotEquals(annId, mergedId);
        assertNotEquals(cidId, mergedId);
        assertNull(Host.await(Level3DNAAccountEntity.fetch(annId, thirdDevice)));
        assertNull(Host.await(Level3DNAAccountEntity.fetch(cidId, thirdDevice)));
        // Every device linked to either old account now points at the merged account, including
        // the first and second devices, which never registered Cid.
        for (Token eachDevice : new Token[]{firstDevice, secondDevice, thirdDevice}) {
            assertEquals(mergedId, level3Of(eachDevice));
        }
        // Cid's network account was added last, so it stays; Ann's and Bob's are detached.
        assertEquals(mergedId, Level2AccountEntity.fetchSync(level2Id("1003"), thirdDevice).getLevel3DNAAccountId());
        assertNull(Level2AccountEntity.fetchSync(level2Id("1001"), thirdDevice).getLevel3DNAAccountId());
        assertNull(Level2AccountEntity.fetchSync(level2Id("1002"), thirdDevice).getLevel3DNAAccountId());
        // The merged account's links are the three devices plus Cid's level2 account only.
        assertEquals(new HashSet<String>(Arrays.asList(firstDevice.getAccountId(), secondDevice.getAccountId(),
                thirdDevice.getAccountId(), level2Id("1003"))), Host.linkedKeys(Host.await(Level3DNAAccountEntity.fetch(mergedId, thirdDevice))));
    }

    @Test(expected = NumberFormatException.class)
    public void nonNumericExpiryFailsTheRegistration() throws Exception {
        // Passes only if NumberFormatException escapes this call, whether registerSocialNetwork
        // throws it or Host.await rethrows it; no other registration uses the device name fourth.
        Host.await(SocialNetworkService.registerSocialNetwork("ann-token", "soon", SocialNetworks.Facebook, device("fourth")));
    }
}
