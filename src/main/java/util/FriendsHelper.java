/*
 * Splits a user's friends into those who already have a level-3 DNA account and those known only
 * from the social network, returning both in a FriendBundle. divideFriends derives each friend's
 * level-2 account key, fetches all of them in parallel, and keeps the accounts that link to a
 * level-3 id. It then uses those accounts to separate the friend profiles. futureMap fetches the
 * linked level-3 entities and passes both groups on in a string-keyed map, which the last step
 * unpacks into SocialDnaProfile values. Every step runs on the Riak execution context, and JAMon
 * monitors time divideFriends and futureMap separately.
 */
package util;

import akka.dispatch.Futures;
import akka.dispatch.Mapper;
import akka.dispatch.OnComplete;

import com.jamonapi.Monitor;
import com.jamonapi.MonitorFactory;

import constants.SocialNetworks;

import entities.common.Level2AccountEntity;
import entities.common.Level3DNAAccountEntity;
import entities.common.UserProfileVO;
import entities.interfaces.Level2Account;
import entities.interfaces.UserProfile;
import entities.interfaces.UserState;

import identity.Token;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import riak.Riak;

import scala.concurrent.Future;

public class FriendsHelper {

    /**
     * These are the keys of the map built by futureMap and read back in divideFriends; both sides
     * must use these same constants.
     */
    private static final String FRIENDS = "friends";
    private static final String DNA_FRIENDS = "dna-friends";

    public static Future<Level3DNAAccountEntity.FriendBundle> divideFriends(final String sourceLevel2AccountId,
                                                                            final UserState userState,
                                                                            final Token token) {
        final Monitor monitor = MonitorFactory.start("DATA: FriendsHelper.divideFriends");
        // The friend set is captured here and read again later by filterById, after all fetches
        // have completed.
        final Set<? extends UserProfile> friends = userState.getFriends();
        List<Future<Level2Account>> futureList = new ArrayList<>();
        // This loop runs synchronously, before any future exists. SocialNetworks.valueOf throws
        // IllegalArgumentException if a profile's network name matches no constant, so
        // divideFriends itself throws instead of returning a failed future. One lookup is issued
        // per friend, all in parallel.
        for (UserProfile eachUserProfile : friends) {

            // calculate ID (key) for Riak Level2Account
            String userLevel2Id =
                    AccountIdGenerator.createIdBasedOnSocialNetwork(eachUserProfile.getId(), SocialNetworks.valueOf(eachUserProfile.getSocialNetworkName()));

            // trying to find level2AccountEntity in Riak
            futureList.add(Level2AccountEntity.fetch(userLevel2Id, token));
        }

        // Futures.sequence completes only when every fetch has completed, and fails if any one of
        // them fails; the result keeps the order of futureList.
        Future<Iterable<Level2Account>> sequence =
                Futures.sequence(futureList, Riak.getExecutionContext());


        Future<List<Level2Account>> level2accountListMapedToLevel3Future =
                sequence.flatMap(new Mapper<Iterable<Level2Account>, Future<List<Level2Account>>>() {
                    @Override
                    public Future<List<Level2Account>> apply(final Iterable<Level2Account> level2AccountIterable) {
                        // Filtering runs in its own future on the Riak context rather than inside
                        // the mapper.
                        return Futures.future(new Callable<List<Level2Account>>() {

                            @Override
                            public List<Level2Account> call() throws Exception {
                                List<Level2Account> resultList = new ArrayList<>();

                                if (level2AccountIterable != null) {
                                    for (Level2Account eachLevel2AccountFromIterable : level2AccountIterable) {
                                        // Keeps only accounts that were found and that point to a
                                        // level-3 account. For friends A, B and C, where A and C
                                        // have level-2 accounts but only A links to level 3, the
                                        // list becomes [A].
                                        if (eachLevel2AccountFromIterable != null &&
                                                eachLevel2AccountFromIterable.getLevel3DNAAccountId() != null) {
                                            resultList.add(eachLevel2AccountFromIterable);
                                        }
                                    }
                                }
                                return resultList;

                            }
                        }, Riak.getExecutionContext());

                    }
                }, Riak.getExecutionContext());

        Future<Map<String, Object>> twoSetsFuture =
                level2accountListMapedToLevel3Future.flatMap(new Mapper<List<Level2Account>, Future<Map<String, Object>>>() {
                    @Override
                    public Future<Map<String, Object>> apply(List<Level2Account> level2AccountList) {
                        // Continuing the example, filterById keeps B and C as plain social
                        // friends, and futureMap fetches A's level-3 entity.
                        Set<UserProfile> socialFriends = filterById(friends, level2AccountList);
                        return futureMap(socialFriends, level2AccountList, token);
                    }
                }, Riak.getExecutionContext());

        return twoSetsFuture.flatMap(new Mapper<Map<String, Object>, Future<Level3DNAAccountEntity.FriendBundle>>() {
            @Override
            public Future<Level3DNAAccountEntity.FriendBundle> apply(final Map<String, Object> map) {
                return Futures.future(new Callable<Level3DNAAccountEntity.FriendBundle>() {

                    @Override
                    public Level3DNAAccountEntity.FriendBundle call() throws Exception {
                        // Generic casts are not checked at runtime because of erasure, so these
                        // keys must match what futureMap stored.
                        Set<UserProfileVO> socialFriends = (Set<UserProfileVO>) map.get(FRIENDS);
                        Set<Level3DNAAccountEntity> level3Hash = (Set<Level3DNAAccountEntity>) map.get(DNA_FRIENDS);

                        Set<Level3DNAAccountEntity.SocialDnaProfile> socialDnaSet = new HashSet<>();
                        for (Level3DNAAccountEntity eachL3 : level3Hash) {
                            Level3DNAAccountEntity.SocialDnaProfile socialDnaProfile = new Level3DNAAccountEntity.SocialDnaProfile(
                                    eachL3.getLevel3DNAAccountId(), eachL3.getName(), eachL3.getGender(), eachL3.getLocale(),
                                    eachL3.getEmail(),
                                    eachL3.getPictureUrl(), eachL3.getContextBundleForEachNetworkMap());
                            socialDnaSet.add(socialDnaProfile);
                        }
                        // The bundle pairs the source level-2 account id with the friends lacking
                        // a DNA account and the profiles of those who have one.
                        return new Level3DNAAccountEntity.FriendBundle(
                                sourceLevel2AccountId,
                                socialFriends,
                                socialDnaSet
                        );
                    }
                }, Riak.getExecutionContext());

            }
        }, Riak.getExecutionContext())
                .andThen(new OnComplete<Level3DNAAccountEntity.FriendBundle>() {
                    @Override
                    public void onComplete(Throwable throwable, Level3DNAAccountEntity.FriendBundle friendBundle) throws Throwable {
                        // Stops the divideFriends monitor whether the chain succeeded or failed.
                        monitor.stop();
                    }
                }, Riak.getExecutionContext());
    }

    /**
     * Fetches one level-3 entity per linked level-2 account, in parallel. It wraps the results
     * together with the already filtered social friends into a two-entry map; an empty account
     * list yields an empty DNA set.
     */
    private static Future<Map<String, Object>> futureMap(final Set<UserProfile> socialFriends,
                                                         List<Level2Account> level2AccountList,
                                                         final Token token) {
        final Monitor monitor = MonitorFactory.start("DATA: FriendsHelper.futureMap");
        List<Future<Level3DNAAccountEntity>> dnaAccountEntityListFuture =
                new ArrayList<>();
        for (Level2Account eachLevel2 : level2AccountList) {
            dnaAccountEntityListFuture.add(
                    Level3DNAAccountEntity.fetch(eachLevel2.getLevel3DNAAccountId(), token));
        }
        Future<Iterable<Level3DNAAccountEntity>> sequenceList = Futures.
                sequence(dnaAccountEntityListFuture, Riak.getExecutionContext());
        return sequenceList
                .flatMap(new Mapper<Iterable<Level3DNAAccountEntity>,
                        Future<Map<String, Object>>>() {
                    @Override
                    public Future<Map<String, Object>> apply(final Iterable<Level3DNAAccountEntity> level3DNAAccountEntityIterable) {
                        return Futures.future(new Callable<Map<String, Object>>() {
                            @Override
                            public Map<String, Object> call() throws Exception {
                                Map<String, Object> result = new HashMap<>();
                                // The entities go into a HashSet, so any that compare equal
                                // collapse into one entry.
                                Set<Level3DNAAccountEntity> level3Hash = new HashSet<>();
                                // A null iterable is treated as no entities rather than as an
                                // error.
                                if (level3DNAAccountEntityIterable != null) {
                                    for (Level3DNAAccountEntity each : level3DNAAccountEntityIterable) {
                                        level3Hash.add(each);
                                    }
                                }
                                result.put(FRIENDS, socialFriends);
                                result.put(DNA_FRIENDS, level3Hash);
                                return result;
                            }
                        }, Riak.getExecutionContext());

                    }
                }, Riak.getExecutionContext())
                .andThen(new OnComplete<Map<String, Object>>() {
                    @Override
                    public void onComplete(Throwable throwable, Map<String, Object> stringObjectMap) throws Throwable {
                        monitor.stop();
                    }
                }, Riak.getExecutionContext());
    }

    /**
     * Returns the friends whose id matches no kept account's social-network user id, that is,
     * friends without a linked DNA account. It costs friends times accounts comparisons.
     */
    private static Set<UserProfile> filterById(Set<? extends UserProfile> friends, List<Level2Account> level2AccountList) {
        Set<UserProfile> socialFriends = new HashSet<>();
        for (UserProfile eachUserProfile : friends) {
            if (!existIntoList(level2AccountList, eachUserProfile.getId())) {
                socialFriends.add(eachUserProfile);
            }
        }
        return socialFriends;
    }

    private static boolean existIntoList(List<Level2Account> level2AccountList, String socialNetworkUserId) {
        for (Level2Account eachLevel2Account : level2AccountList) {
            // Matches on the social-network user id alone, without comparing the network.
            if (eachLevel2Account.getSocialNetworkUserId().equals(socialNetworkUserId)) {
                return true;
            }
        }
        return false;
    }
}
