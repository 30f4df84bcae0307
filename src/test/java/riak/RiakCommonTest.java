/*
 * Tests RiakCommon's generic storage calls on the entity classes Host.start registers: store,
 * fetch by key, delete, link creation, link walking and secondary-index search by creation day.
 * Each call returns a future that is awaited with Host.await, and fetching a deleted key yields
 * null rather than an error. Links go from a source key and class to a target class, key and tag.
 * linkWalk groups what it reaches into lists under a key: "BA" for level1 accounts, the network
 * name for level2 ones.
 */
package riak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import constants.SocialNetworks;
import constants.Tags;

import entities.common.Level1AccountEntity;
import entities.common.Level2AccountEntity;
import entities.common.Level3DNAAccountEntity;
import entities.interfaces.Level2Account;

import identity.Token;

import java.util.List;
import java.util.Map;

import org.joda.time.LocalDate;
import org.junit.BeforeClass;
import org.junit.Test;

import support.Host;

import util.AccountIdGenerator;

public class RiakCommonTest {

    /**
     * The token's account id is a real level1 id built from a device string, so it can also serve
     * as the key of a stored level1 entity.
     */
    private final Token token = new Token(AccountIdGenerator.createLevel1AccountId("storage-device"));

    @BeforeClass
    public static void start() throws Exception {
        Host.start();
    }

    @Test
    public void storesFetchesAndDeletes() throws Exception {
        // Builds a level1 entity from one holding only the account id, plus the level3 id
        // "SocialDNA1", which the fetch below must return intact.
        final Level1AccountEntity account = new Level1AccountEntity(new Level1AccountEntity(token.getAccountId()), "SocialDNA1");
        Host.await(RiakCommon.storeEntity(account, token));
        final Level1AccountEntity fetched = Host.await(RiakCommon.fetchEntityById(token.getAccountId(), Level1AccountEntity.class, token));
        assertEquals("SocialDNA1", fetched.getLevel3DNAAccountId());
        Host.await(RiakCommon.deleteEntity(account, token));
        // After the delete, fetching the same key resolves to null instead of failing.
        assertNull(Host.await(RiakCommon.fetchEntityById(token.getAccountId(), Level1AccountEntity.class, token)));
    }

    @Test
    public void linksFromALevel3AccountAreWalkedToItsAccounts() throws Exception {
        final Level1AccountEntity level1 = Host.await(Level1AccountEntity.create(token));
        final Level2Account level2 = Host.await(Level2AccountEntity.create("42", "state", SocialNetworks.Facebook, "at", 0, token));
        // The level3 entity is stored with a null links argument, so every link it has comes from
        // the addLinkTo calls below.
        final Level3DNAAccountEntity level3 = new Level3DNAAccountEntity("SocialDNAlinks", "Facebook", "Ann", null, null,
                null, null, true, null, null, null, "2014-01-01", null);
        Host.await(RiakCommon.storeEntity(level3, token));

        Host.await(RiakCommon.addLinkTo("SocialDNAlinks", Level3DNAAccountEntity.class, Level1AccountEntity.class,
                level1.getLevel1AccountId(), Tags.LEVEL_1_ACCOUNTS.name(), token));
        Host.await(RiakCommon.addLinkTo("SocialDNAlinks", Level3DNAAccountEntity.class, Level2AccountEntity.class,
                level2.getLevel2AcountId(), Tags.LEVEL_2_ACCOUNTS.name(), token));

        // A null target class and tag walk every link; level1 results land under "BA" and the
        // Facebook level2 under "Facebook".
        final Map<String, Object> walked = Host.await(RiakCommon.linkWalk("SocialDNAlinks", Level3DNAAccountEntity.class, null, null, token));
        assertEquals(level1, ((List<?>) walked.get("BA")).get(0));
        assertEquals(level2, ((List<?>) walked.get("Facebook")).get(0));
        // Naming the target class and tag restricts the walk, so only one group comes back.
        assertEquals(1, Host.await(RiakCommon.linkWalk("SocialDNAlinks", Level3DNAAccountEntity.class, Level2AccountEntity.class,
                Tags.LEVEL_2_ACCOUNTS.name(), token)).size());

        // a class without a conflict resolver links and walks as well
        Host.await(RiakCommon.addLinkTo(level2.getLevel2AcountId(), Level2AccountEntity.class, Level1AccountEntity.class,
                level1.getLevel1AccountId(), Tags.LEVEL_1_ACCOUNTS.name(), token));
        // Walking from the level2 account reaches the level1 account under "BA", just as walking
        // from the level3 account did.
        assertEquals(level1, ((List<?>) Host.await(RiakCommon.linkWalk(level2.getLevel2AcountId(), Level2AccountEntity.class,
                null, null, token)).get("BA")).get(0));
    }

    @Test
    public void accountsAreFoundByCreationDay() throws Exception {
        final Level1AccountEntity level1 = Host.await(Level1AccountEntity.create(token));
        final Level2Account level2 = Host.await(Level2AccountEntity.create("43", "state", SocialNetworks.Facebook, "at", 0, token));

        // Level1 entities are indexed by creation day as LocalDate.toString text (yyyy-MM-dd), so
        // today's search must contain the new account.
        assertTrue(Host.await(RiakCommon.binaryIndexSearch(Level1AccountEntity.class, Level1AccountEntity.CREATION_TIME_INDEX_NAME,
                LocalDate.now().toString(), token)).contains(level1.getLevel1AccountId()));
        // Accounts created in this run carry today's date, so searching yesterday must find none.
        assertTrue(Host.await(Level1AccountEntity.grabAllKeysByDate(LocalDate.now().minusDays(1), token)).isEmpty());
        assertTrue(Host.await(Level2AccountEntity.grabAllKeysByDate(LocalDate.now(), token)).contains(level2.getLevel2AcountId()));

        // The test relies on one key list per day, in day order and ending with today, so only the
        // last list is kept and checked.
        final Iterable<List<String>> level1Days = Host.await(Level1AccountEntity.grabAllKeysFromBeginningOfTime(token));
        List<String> lastDay = null;
        for (List<String> eachDay : level1Days) {
            lastDay = eachDay;
        }
        assertTrue(lastDay.contains(level1.getLevel1AccountId()));
        // The same last-day check, reusing lastDay, for level2 accounts.
        for (List<String> eachDay : Host.await(Level2AccountEntity.grabAllKeysFromBeginningOfTime(token))) {
            lastDay = eachDay;
        }
        assertTrue(lastDay.contains(level2.getLevel2AcountId()));
    }
}
