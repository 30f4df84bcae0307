/*
 * Tests how DNAAccountConflictResolver settles conflicting level3 DNA accounts. resolve takes
 * sibling versions and a boolean flag: if every sibling is disabled, or only one is active, that
 * object is returned as it is. Several active siblings are merged: all transactions and all device
 * links are kept, but only the level2 account with the latest add that was not removed stays
 * linked and supplies the context score. Level2 accounts left out lose their level3 id in storage.
 * mergeTwoConflictsAccounts joins two different accounts, keeps the active one stored and deletes
 * the inactive one.
 */
package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.basho.riak.client.RiakLink;

import constants.SocialNetworks;
import constants.Tags;

import entities.common.ContextVO;
import entities.common.Level1AccountEntity;
import entities.common.Level2AccountEntity;
import entities.common.Level3DNAAccountEntity;
import entities.common.Level3DNAAccountEntity.ContextBundle;
import entities.common.Level3DNAAccountEntity.Transaction;
import entities.interfaces.Level2Account;

import identity.Token;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.BeforeClass;
import org.junit.Test;

import riak.Riak;
import riak.RiakCommon;

import support.Host;

public class DNAAccountConflictResolverTest {

    private final Token token = new Token("BAresolver");

    @BeforeClass
    public static void start() throws Exception {
        Host.start();
    }

    /**
     * A sibling with one level1 and one level2 link, the level2 account's MAIN score, and the
     * given Facebook transactions.
     */
    private static Level3DNAAccountEntity sibling(final String id, final boolean active, final String level1Id, final String level2Id,
                                                  final double score, final Transaction... transactions) {
        // The TreeSet orders transactions by Transaction's own ordering; at least one transaction
        // must be passed, because transactions[0] is read below.
        final Map<String, TreeSet<Transaction>> history = new HashMap<String, TreeSet<Transaction>>();
        history.put("Facebook", new TreeSet<Transaction>(Arrays.asList(transactions)));
        final Map<String, ContextBundle> contexts = new HashMap<String, ContextBundle>();
        // The bundle is tied to the level2 id and stamped with the first transaction's time; its
        // single MAIN score lets each test tell which sibling's context won.
        contexts.put("Facebook", new ContextBundle(level2Id, Collections.singleton(new ContextVO("MAIN", "1", score)),
                transactions[0].getTimestamp()));
        // Links use final bucket names, so this helper needs Riak initialized by Host.start with
        // the same prefix.
        final Set<RiakLink> links = new HashSet<RiakLink>(Arrays.asList(
                new RiakLink(Riak.getFinalBucketName(Level1AccountEntity.class), level1Id, Tags.LEVEL_1_ACCOUNTS.name()),
                new RiakLink(Riak.getFinalBucketName(Level2AccountEntity.class), level2Id, Tags.LEVEL_2_ACCOUNTS.name())));
        return new Level3DNAAccountEntity(id, "Facebook", "Ann", null, null, null, null, active, history, contexts, null,
                "2014-01-01", links);
    }

    /**
     * Creates a level2 account for a Facebook user and attaches it to the level3 id, so that a
     * later detach by the resolver shows in storage as a null level3 id.
     */
    private Level2Account level2(final String facebookUserId, final String level3Id) throws Exception {
        final Level2Account account = Host.await(Level2AccountEntity.create(facebookUserId, "state", SocialNetworks.Facebook, "at", 0L, token));
        Host.await(account.attachLevel3DNAAccount(level3Id, token));
        return account;
    }

    @Test
    public void disabledOrSingleActiveSiblingsAreTakenAsTheyAre() {
        final Level3DNAAccountEntity disabled = sibling("SocialDNAa", false, "BA1", "Facebook1", 1, new Transaction("Facebook1", "add", 1));
        final Level3DNAAccountEntity alsoDisabled = sibling("SocialDNAa", false, "BA2", "Facebook2", 2, new Transaction("Facebook2", "add", 2));
        final Level3DNAAccountEntity active = sibling("SocialDNAa", true, "BA3", "Facebook3", 3, new Transaction("Facebook3", "add", 3));
        // With every sibling disabled, the first one in the list is returned as the same object,
        // not a copy.
        assertSame(disabled, DNAAccountConflictResolver.resolve(Arrays.asList(disabled, alsoDisabled), true));
        // With one active sibling, that object itself wins over the disabled one.
        assertSame(active, DNAAccountConflictResolver.resolve(Arrays.asList(disabled, active), true));
    }

    @Test
    public void mergingWithAnInactiveAccountKeepsTheActiveOneStored() throws Exception {
        final Level2Account network = level2("505", "SocialDNAactive");
        final Level1AccountEntity device = Host.await(Level1AccountEntity.create(new Token("BAmerge")));
        final Level3DNAAccountEntity active = sibling("SocialDNAactive", true, device.getLevel1AccountId(), network.getLevel2AcountId(), 5,
                new Transaction(network.getLevel2AcountId(), "add", 100));
        final Level3DNAAccountEntity inactive = sibling("SocialDNAinactive", false, "BAold", "Facebookold", 1, new Transaction("Facebookold", "add", 50));
        // Both accounts are stored first so that the merge has a stored inactive account to
        // delete.
        RiakCommon.storeEntitySync(active, token);
        RiakCommon.storeEntitySync(inactive, token);

        // The inactive account is passed first, yet the result keeps the active account's id, and
        // the inactive key then fetches as null.
        final Level3DNAAccountEntity merged = Host.await(DNAAccountConflictResolver.mergeTwoConflictsAccounts(inactive, active, token));
        assertEquals("SocialDNAactive", Host.await(Level3DNAAccountEntity.fetch(merged.getLevel3DNAAccountId(), token)).getLevel3DNAAccountId());
        assertNull(Host.await(Level3DNAAccountEntity.fetch("SocialDNAinactive", token)));
    }

    @Test
    public void siblingsKeepTheLatestAddedNetworkAccountAndAllDevices() throws Exception {
        final Level2Account older = level2("501", "SocialDNAsiblings");
        final Level2Account newer = level2("502", "SocialDNAsiblings");
        // Written without vector clocks, so Riak keeps both versions as siblings of one key, and
        // the fetch below runs the resolver on them.
        Host.storeWithoutVectorClock(sibling("SocialDNAsiblings", true, "BAone", older.getLevel2AcountId(), 10,
                new Transaction(older.getLevel2AcountId(), "add", 100)));
        Host.storeWithoutVectorClock(sibling("SocialDNAsiblings", true, "BAtwo", newer.getLevel2AcountId(), 20,
                new Transaction(newer.getLevel2AcountId(), "add", 200)));

        final Level3DNAAccountEntity resolved = Host.await(Level3DNAAccountEntity.fetch("SocialDNAsiblings", token));
        assertEquals("SocialDNAsiblings", resolved.getLevel3DNAAccountId());
        // Both add transactions, at 100 and 200, survive the merge.
        assertEquals(2, resolved.getTransactionSetForEachNetwork().get("Facebook").size());
        // The score 20 comes from the sibling whose add is later (200 > 100); it is neither a sum
        // (30) nor the older sibling's 10.
        assertEquals(20, resolved.getDnaContexts().iterator().next().getScore(), 0);
        // Both device links, BAone and BAtwo, are kept, but only the newer level2 link.
        assertEquals(new HashSet<String>(Arrays.asList("BAone", "BAtwo", newer.getLevel2AcountId())), Host.linkedKeys(resolved));
        // The older level2 account is detached in storage as well as unlinked.
        assertNull(Level2AccountEntity.fetchSync(older.getLevel2AcountId(), token).getLevel3DNAAccountId());
    }

    @Test
    public void removedNetworkAccountIsDropped() throws Exception {
        final Level2Account kept = level2("503", "SocialDNAremove");
        final Level2Account removed = level2("504", "SocialDNAremove");
        // resolve is called directly, with the flag false; the second sibling adds its account at
        // 200 and removes it at 300.
        final Level3DNAAccountEntity resolved = DNAAccountConflictResolver.resolve(Arrays.asList(
                sibling("SocialDNAremove", true, "BAone", kept.getLevel2AcountId(), 10, new Transaction(kept.getLevel2AcountId(), "add", 100)),
                sibling("SocialDNAremove", true, "BAtwo", removed.getLevel2AcountId(), 20, new Transaction(removed.getLevel2AcountId(), "add", 200),
                        new Transaction(removed.getLevel2AcountId(), "remove", 300))), false);

        // The score is 10: the removed account is dropped even though its add (200) came later
        // than the kept one's (100).
        assertEquals(10, resolved.getDnaContexts().iterator().next().getScore(), 0);
        assertEquals(new HashSet<String>(Arrays.asList("BAone", "BAtwo", kept.getLevel2AcountId())), Host.linkedKeys(resolved));
        // The removed level2 account is detached in storage, while both device links stay.
        assertNull(Level2AccountEntity.fetchSync(removed.getLevel2AcountId(), token).getLevel3DNAAccountId());
    }
}
