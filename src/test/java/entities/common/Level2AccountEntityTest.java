/*
 * Checks the level2 account of one social network user. It covers creation under an id derived
 * from user id and network, and fetchOrCreate returning the existing record. It also covers
 * attaching and detaching a level3 account in async and sync forms, and state id changes that send
 * old ids to the day's state history. Finally it checks access token replacement with a computed
 * expiry, and that a stored creation day and level3 link survive a fetch. All tests share one
 * token built from a generated level1 account id.
 */
package entities.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import constants.SocialNetworks;

import entities.interfaces.Level2Account;

import identity.Token;

import java.util.Arrays;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.junit.BeforeClass;
import org.junit.Test;

import riak.RiakCommon;

import support.Host;

import util.AccountIdGenerator;

public class Level2AccountEntityTest {

    private final Token token = new Token(AccountIdGenerator.createLevel1AccountId("level2-device"));

    @BeforeClass
    public static void start() throws Exception {
        Host.start();
    }

    @Test
    public void networkAccountIsCreatedOnceAttachedAndDetached() throws Exception {
        // The account id depends only on the user id "100" and the network, as the next assertion
        // compares it with createIdBasedOnSocialNetwork.
        final Level2Account created = Host.await(Level2AccountEntity.create("100", "state-1", SocialNetworks.Facebook, "at-1", 5L, token));
        assertEquals(AccountIdGenerator.createIdBasedOnSocialNetwork("100", SocialNetworks.Facebook), created.getLevel2AcountId());
        // fetchOrCreate with a different state id, token and long value finds the existing
        // account. deepEquals against created shows none of those new values were written.
        final Level2Account again = Host.await(Level2AccountEntity.fetchOrCreate("100", "state-2", SocialNetworks.Facebook, "at-2", 6L, token));
        assertTrue(created.deepEquals(again));

        Host.await(created.attachLevel3DNAAccount("SocialDNA1", token));
        assertEquals("SocialDNA1", Level2AccountEntity.fetchSync(created.getLevel2AcountId(), token).getLevel3DNAAccountId());
        Host.await(created.detachFromLevel3DNAAccount(token));
        assertNull(Host.await(Level2AccountEntity.fetch(created.getLevel2AcountId(), token)).getLevel3DNAAccountId());

        // The same account is attached again, then detached through a freshly fetched copy with
        // the sync call, covering that path too.
        Host.await(created.attachLevel3DNAAccount("SocialDNA2", token));
        Level2AccountEntity.fetchSync(created.getLevel2AcountId(), token).detachFromLevel3DNAAccountSync(token);
        assertNull(Level2AccountEntity.fetchSync(created.getLevel2AcountId(), token).getLevel3DNAAccountId());
        // An id that was never stored gives null.
        assertNull(Host.await(Level2AccountEntity.fetch("Facebooknobody", token)));
    }

    @Test
    public void newStateIdSendsThePreviousOneToHistory() throws Exception {
        final Level2Account account = Host.await(Level2AccountEntity.fetchOrCreate("200", "state-a", SocialNetworks.Facebook, "at", 0L, token));
        // The state id goes from a to b asynchronously, then from b to c synchronously. The
        // current id ends as state-c, and both replaced ids land in today's Facebook history.
        Host.await(account.updateUserStateId("state-b", token));
        Level2AccountEntity.fetchSync(account.getLevel2AcountId(), token).updateUserStateIdSync("state-c", token);

        assertEquals("state-c", Level2AccountEntity.fetchSync(account.getLevel2AcountId(), token).getUserStateId());
        // containsAll rather than equals, because other tests also add ids to the same day's
        // history.
        assertTrue(Host.await(StateHistoryEntity.grabAllKeysByDate(LocalDate.now(), SocialNetworks.Facebook, token))
                .containsAll(Arrays.asList("state-a", "state-b")));
    }

    @Test
    public void accessTokenIsReplacedWithItsExpiry() throws Exception {
        final Level2Account account = Host.await(Level2AccountEntity.create("300", "state", SocialNetworks.Facebook, "old", 0L, token));
        // The expiry is passed as seconds in text: "3600" puts it about one hour from now, checked
        // to within one minute.
        final Level2Account updated = Host.await(account.updateAccessToken("new", "3600", token));
        final Level2Account stored = Level2AccountEntity.fetchSync(account.getLevel2AcountId(), token);
        assertEquals("new", stored.getAccessToken());
        // The returned account and the stored one carry the same expiry.
        assertEquals(updated.getTimeWhenTokenWillBeExpiredMillis(), stored.getTimeWhenTokenWillBeExpiredMillis());
        assertTrue(Math.abs(stored.getTimeWhenTokenWillBeExpiredMillis() - DateTime.now().plusHours(1).getMillis()) < 60000);
    }

    @Test
    public void storedAccountKeepsItsCreationDayAndLevel3Link() throws Exception {
        // The JSON uses the entity's own property spellings, such as level2AcountId, and a fixed
        // past creationTime.
        final Level2AccountEntity old = new ObjectMapper().readValue("{\"level2AcountId\":\"Facebookold\",\"socialNetworkUserId\":\"9\","
                + "\"userStateId\":\"s\",\"level3DNAAccountId\":\"SocialDNA3\",\"socialNetworkName\":\"Facebook\",\"accessToken\":\"at\","
                + "\"timeWhenTokenWillBeExpiredMillis\":1,\"creationTime\":\"2014-03-07\"}", Level2AccountEntity.class);
        RiakCommon.storeEntitySync(old, token);

        final Level2Account fetched = Level2AccountEntity.fetchSync("Facebookold", token);
        assertEquals("2014-03-07", fetched.getCreationTime());
        assertEquals("SocialDNA3", fetched.getLevel3DNAAccountId());
    }
}
