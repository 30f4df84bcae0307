/*
 * Tests FriendsHelper.divideFriends, which splits a Facebook user state's friend set in two.
 * Friends whose level2 account is attached to a level3 DNA account come back as SocialDnaProfile
 * values carrying the level3 id and its per-network context bundles. Every other friend stays a
 * UserProfileVO among the social friends; that includes one who has a level2 account but no level3
 * account, and one with no account.
 */
package util;

import static org.junit.Assert.assertEquals;

import entities.common.ContextVO;
import entities.common.Level2AccountEntity;
import entities.common.Level3DNAAccountEntity;
import entities.common.Level3DNAAccountEntity.ContextBundle;
import entities.common.Level3DNAAccountEntity.FriendBundle;
import entities.common.Level3DNAAccountEntity.SocialDnaProfile;
import entities.common.UserProfileVO;
import entities.fb.FbUserStateEntity;
import entities.interfaces.Level2Account;

import constants.SocialNetworks;

import identity.Token;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

import riak.RiakCommon;

import support.Host;

public class FriendsHelperTest {

    private final Token token = new Token("BAfriends");

    @BeforeClass
    public static void start() throws Exception {
        Host.start();
    }

    /**
     * The same id always gives an equal-looking profile, so the expected sets can be rebuilt and
     * compared.
     */
    private static UserProfileVO friend(final String id) {
        return new UserProfileVO(id, "friend " + id, null, null, null, null, 0, "Facebook");
    }

    @Test
    public void friendsWithALinkedLevel3AccountBecomeDnaProfiles() throws Exception {
        // Friend 1002 gets a level2 account, a stored level3 account with a MAIN score of 30, and
        // an attach that links the two, which makes it the only DNA friend.
        final Level2Account linked = Host.await(Level2AccountEntity.create("1002", "state", SocialNetworks.Facebook, "at", 0L, token));
        final Map<String, ContextBundle> contexts = new HashMap<String, ContextBundle>();
        contexts.put("Facebook", new ContextBundle(linked.getLevel2AcountId(), Collections.singleton(new ContextVO("MAIN", "1", 30)), 1));
        RiakCommon.storeEntitySync(new Level3DNAAccountEntity("SocialDNAfriend", "Facebook", "Bob", null, null, null, null, true,
                null, contexts, null, "2014-01-01", null), token);
        Host.await(linked.attachLevel3DNAAccount("SocialDNAfriend", token));
        // Friend 1003 has a level2 account but no level3 account, and friend 1005 has no account;
        // both must stay social friends.
        Host.await(Level2AccountEntity.create("1003", "state", SocialNetworks.Facebook, "at", 0L, token));

        // The user's own profile, 1001, is passed separately and is not in the friend set.
        final FbUserStateEntity userState = new FbUserStateEntity("state", "1001", "Facebook", friend("1001"),
                new HashSet<UserProfileVO>(Arrays.asList(friend("1002"), friend("1003"), friend("1005"))), null, null, null, null);
        final FriendBundle bundle = Host.await(FriendsHelper.divideFriends("Facebookann", userState, token));

        // The level2 id passed to divideFriends comes back unchanged in the bundle.
        assertEquals("Facebookann", bundle.getLevel2AccountId());
        assertEquals(new HashSet<UserProfileVO>(Arrays.asList(friend("1003"), friend("1005"))), bundle.getSocialFriends());
        final Set<SocialDnaProfile> dnaFriends = bundle.getDnaFriends();
        assertEquals(1, dnaFriends.size());
        final SocialDnaProfile dnaFriend = dnaFriends.iterator().next();
        assertEquals("SocialDNAfriend", dnaFriend.getLevel3DNAAccountId());
        // The DNA friend's Facebook context carries the stored score of 30, so the profile is
        // filled from the level3 account.
        assertEquals(30, dnaFriend.getContextBundleForEachNetworkMap().get("Facebook").getContexts().iterator().next().getScore(), 0);
    }
}
