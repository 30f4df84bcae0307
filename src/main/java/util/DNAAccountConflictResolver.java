/*
 * Resolves conflicting copies of a level-3 account. resolve returns the lone active copy, or the
 * first copy when none is active. Otherwise it builds a new entity from the first active copy's
 * profile fields, the combined transaction history, one context and friend bundle per network, and
 * links kept for level-1 and active level-2 accounts. mergeTwoConflictsAccounts runs resolve off
 * the caller's thread, then in order stores the result, repoints linked level-2 and then level-1
 * accounts to its id, and deletes each input whose id differs. Links to level-2 accounts no longer
 * active are detached during resolve through blocking storage calls.
 */
package util;

import akka.dispatch.Futures;
import akka.dispatch.Mapper;
import akka.dispatch.OnComplete;

import com.basho.riak.client.RiakLink;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.jamonapi.Monitor;
import com.jamonapi.MonitorFactory;

import constants.SocialNetworks;
import constants.Tags;

import entities.common.Level1AccountEntity;
import entities.common.Level2AccountEntity;
import entities.common.Level3DNAAccountEntity;
import entities.interfaces.Level2Account;

import exceptions.ServiceException;

import identity.Token;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;

import riak.Riak;
import riak.RiakCommon;

import scala.concurrent.Future;

/**
 * Has no fields and every method is static, so calls share no state besides the storage they
 * reach.
 */
public class DNAAccountConflictResolver {
    /**
     * Merges two conflicting accounts into one account with a new id, points all linked level1 and level2
     * accounts to it and deletes both original accounts, but for one that resolve returns as it is
     * (with no other active account), which stays stored as the merged account.
     *
     * @param firstLevel3Account  first possible conflicts
     * @param secondLevel3Account second possible conflicts
     * @param token               access token used for all storage operations
     * @return the merged account
     */

    public static Future<Level3DNAAccountEntity> mergeTwoConflictsAccounts(final Level3DNAAccountEntity firstLevel3Account,
                                                                           final Level3DNAAccountEntity secondLevel3Account,
                                                                           final Token token) {
        // The monitor times the whole chain and is stopped only in the final andThen, which runs
        // whether every step succeeds or any step fails.
        final Monitor monitor =MonitorFactory.start("DATA: DNAAccountConflictResolver.mergeTwoConflictsAccounts");

        // Passing true gives a merged result a fresh random id. When only one input is active, or
        // neither is, resolve returns an input unchanged and its id is kept, which the delete
        // steps below rely on.
        Future<Level3DNAAccountEntity> level3DNAAccountEntityFuture
                = Futures.future(new Callable<Level3DNAAccountEntity>() {
            public Level3DNAAccountEntity call() throws Exception {
                return resolve(Lists.newArrayList(firstLevel3Account, secondLevel3Account), true);
            }
        }, Riak.getExecutionContext());

        //firstly save resolved account to the riak
        Future<Level3DNAAccountEntity> storeNewLevel3Future = level3DNAAccountEntityFuture.flatMap(new Mapper<Level3DNAAccountEntity, Future<Level3DNAAccountEntity>>() {
            @Override
            public Future<Level3DNAAccountEntity> apply(final Level3DNAAccountEntity mergedLevel3account) {

                // The merged account is stored before any level-2 or level-1 account is pointed at
                // its id. A failed store fails the returned future and skips every later step.
                return RiakCommon.storeEntity(mergedLevel3account, token).
                        flatMap(new Mapper<Void, Future<Level3DNAAccountEntity>>() {
                            @Override
                            public Future<Level3DNAAccountEntity> apply(Void parameter) {
                                return Futures.successful(mergedLevel3account);
                            }
                        }, Riak.getExecutionContext());
            }
        }, Riak.getExecutionContext());

        //now edit all level2 accounts linked to this level3 and point to new id
        Future<Level3DNAAccountEntity> reatachAllLevel2AccountsFuture = storeNewLevel3Future.flatMap(new Mapper<Level3DNAAccountEntity, Future<Level3DNAAccountEntity>>() {
            @Override
            public Future<Level3DNAAccountEntity> apply(final Level3DNAAccountEntity mergedLevel3Account) {
                List<Future<Void>> reatachLevel2FutureList = new ArrayList<>();
                // Links come from the resolved account, so for a merge they are already reduced to
                // level-1 links and active level-2 accounts. Only links whose bucket is the
                // level-2 bucket are followed here.
                for (RiakLink eachLink : mergedLevel3Account.getRiakLinks()) {
                    if (eachLink.getBucket().equals(Riak.getFinalBucketName(Level2AccountEntity.class))) {
                        Future<Level2Account> level2AccountFuture = Level2AccountEntity.fetch(eachLink.getKey(), token);
                        Future<Void> attachLevel3Future
                                = level2AccountFuture.flatMap(new Mapper<Level2Account, Future<Void>>() {
                            @Override
                            public Future<Void> apply(Level2Account fetchedLevel2account) {
                                // Uses the caller's token, unlike the detach path in resolve,
                                // which uses the background token.
                                return fetchedLevel2account.attachLevel3DNAAccount(mergedLevel3Account.getLevel3DNAAccountId(), token);
                            }
                        }, Riak.getExecutionContext());
                        reatachLevel2FutureList.add(attachLevel3Future);
                    }
                }

                // Futures.sequence waits for every attach and fails if any one fails. With no
                // matching links the list is empty and it completes at once.
                return Futures.sequence(reatachLevel2FutureList, Riak.getExecutionContext()).
                        flatMap(new Mapper<Iterable<Void>, Future<Level3DNAAccountEntity>>() {
                            @Override
                            public Future<Level3DNAAccountEntity> apply(Iterable<Void> parameter) {
                                return Futures.successful(mergedLevel3Account);
                            }
                        }, Riak.getExecutionContext());
            }
        }, Riak.getExecutionContext());

        //now edit all level1 accounts linked to this level3 and point to new id
        Future<Level3DNAAccountEntity> reatachAllLevel1Future = reatachAllLevel2AccountsFuture.flatMap(new Mapper<Level3DNAAccountEntity, Future<Level3DNAAccountEntity>>() {
            @Override
            public Future<Level3DNAAccountEntity> apply(final Level3DNAAccountEntity mergedLevel3Account) {
                List<Future<Void>> reatachLevel1FutureList = new ArrayList<>();
                // Same pattern as the level-2 step, run only after every level-2 attach has
                // finished, and applied to links in the level-1 bucket.
                for (RiakLink eachLink : mergedLevel3Account.getRiakLinks()) {
                    if (eachLink.getBucket().equals(Riak.getFinalBucketName(Level1AccountEntity.class))) {
                        Future<Level1AccountEntity> level1AccountFuture = Level1AccountEntity.fetch(eachLink.getKey(), token);
                        Future<Void> attachLevel3Future =
                                level1AccountFuture.flatMap(new Mapper<Level1AccountEntity, Future<Void>>() {
                                    @Override
                                    public Future<Void> apply(Level1AccountEntity fetchedLevel1account) {
                                        return fetchedLevel1account.attachLevel3DNAAccount
                                                (mergedLevel3Account.getLevel3DNAAccountId(), token);
                                    }
                                }, Riak.getExecutionContext());
                        reatachLevel1FutureList.add(attachLevel3Future);
                    }
                }

                return Futures.sequence(reatachLevel1FutureList, Riak.getExecutionContext()).
                        flatMap(new Mapper<Iterable<Void>, Future<Level3DNAAccountEntity>>() {
                            @Override
                            public Future<Level3DNAAccountEntity> apply(Iterable<Void> parameter) {
                                return Futures.successful(mergedLevel3Account);
                            }
                        }, Riak.getExecutionContext());
            }
        }, Riak.getExecutionContext());

        //now delete old existing account from riak
        Future<Level3DNAAccountEntity> deleteFirstAccount = reatachAllLevel1Future.flatMap(new Mapper<Level3DNAAccountEntity, Future<Level3DNAAccountEntity>>() {
            @Override
            public Future<Level3DNAAccountEntity> apply(final Level3DNAAccountEntity mergedLevel3account) {
                // Skips deletion when this input is the stored result, for example when both
                // inputs are inactive and resolve returned the first one. Deleting it would remove
                // the account just stored.
                if (firstLevel3Account.getLevel3DNAAccountId().equals(mergedLevel3account.getLevel3DNAAccountId())) {
                    return Futures.successful(mergedLevel3account);
                }
                return RiakCommon.deleteEntity(firstLevel3Account, token).
                        flatMap(new Mapper<Void, Future<Level3DNAAccountEntity>>() {
                            @Override
                            public Future<Level3DNAAccountEntity> apply(Void parameter) {
                                return Futures.successful(mergedLevel3account);
                            }
                        }, Riak.getExecutionContext());
            }
        }, Riak.getExecutionContext());

        //deleted second account

        Future<Level3DNAAccountEntity> deleteSecondAccount = deleteFirstAccount.flatMap(new Mapper<Level3DNAAccountEntity, Future<Level3DNAAccountEntity>>() {
            @Override
            public Future<Level3DNAAccountEntity> apply(final Level3DNAAccountEntity mergedLevel3account) {
                // Runs after the first delete. If only the second input was active, resolve
                // returned it, so it is kept here while the first was deleted above.
                if (secondLevel3Account.getLevel3DNAAccountId().equals(mergedLevel3account.getLevel3DNAAccountId())) {
                    return Futures.successful(mergedLevel3account);
                }
                return RiakCommon.deleteEntity(secondLevel3Account, token).
                        flatMap(new Mapper<Void, Future<Level3DNAAccountEntity>>() {
                            @Override
                            public Future<Level3DNAAccountEntity> apply(Void parameter) {
                                return Futures.successful(mergedLevel3account);
                            }
                        }, Riak.getExecutionContext());
            }
        }, Riak.getExecutionContext());


        // andThen passes the original result or failure through unchanged; the callback only stops
        // the monitor.
        return deleteSecondAccount.andThen(new OnComplete<Level3DNAAccountEntity>() {
            @Override
            public void onComplete(Throwable failure, Level3DNAAccountEntity success) throws Throwable {
               monitor.stop();
            }
        }, Riak.getExecutionContext());
    }


    /**
     * Inactive siblings contribute nothing when at least one is active. The new-id flag matters
     * only in the merge branch. The other branches return an element of siblings unchanged, or
     * null for an empty list.
     */
    public static Level3DNAAccountEntity resolve(List<Level3DNAAccountEntity> siblings, boolean shouldWeCreateNewIdForAccount) {
        List<Level3DNAAccountEntity> activeSiblings = new ArrayList<>();

        for (Level3DNAAccountEntity eachSibling : siblings) {
            if (eachSibling.getActive()) {
                activeSiblings.add(eachSibling);
            }
        }

        if (activeSiblings.isEmpty()) {
            return mergeDisabledOnlyAccounts(siblings);
        } else if (activeSiblings.size() == 1) {
            return activeSiblings.get(0);
        } else {
            // Profile fields and creation time are copied from the first active sibling in list
            // order, so reordering the input changes which copy wins. Active is forced to true.
            Level3DNAAccountEntity firstSibling = activeSiblings.get(0);

            //level3accountId

            String level3DNAAccountId = firstSibling.getLevel3DNAAccountId();
            if (shouldWeCreateNewIdForAccount) {
                // Hashes a random UUID, so repeated merges of the same pair yield different ids.
                level3DNAAccountId = AccountIdGenerator.createRandomIdWithSocialNetworkPrefix(SocialNetworks.SocialDNA);
            }

            //socialNetworkName
            String socialNetworkName = firstSibling.getSocialNetworkName();
            //name
            String name = firstSibling.getName();
            //gender
            String gender = firstSibling.getGender();
            //locale
            String locale = firstSibling.getLocale();
            //email
            String email = firstSibling.getEmail();
            //pictureUrl
            String pictureUrl = firstSibling.getPictureUrl();
            //active
            boolean active = true;
            //creationTime
            String creationTime = firstSibling.getCreationTime();

            //get transaction history - sure to apply the latest one based on its time
            Map<String, TreeSet<Level3DNAAccountEntity.Transaction>> combinedTransactionHistory = collectTransactionHistoryFromAllSiblingsInOnePlace(activeSiblings);

            //get context bundle - IMPORTANT
            //contextBundle
            Map<String, TreeSet<Level3DNAAccountEntity.ContextBundle>> combinedContextBundledFromAllSiblings = collectContextBundlesFromAllSiblingsInOnePlace(activeSiblings);

            // Maps each network name to the single level-2 account id still active there. Networks
            // with no active account are absent, and the next lookups use this map to choose
            // bundles.
            Map<String, String> activeLevel2AccountIds = filterLevel2AccountsUsingTransactionHistory(combinedTransactionHistory);

            // Bundle sets are keyed "network.level2Id", so only bundles recorded for the account
            // chosen above can be picked. Networks without one get no context entry.
            Map<String, Level3DNAAccountEntity.ContextBundle> finalContextBundleMap = findLatestContextsForEachNetwork(activeLevel2AccountIds, combinedContextBundledFromAllSiblings);


            //friendBundle
            Map<String, TreeSet<Level3DNAAccountEntity.FriendBundle>> combinedFriendBundle = collectFriendBundlesFromAllSiblingsInOnePlace(activeSiblings);


            Map<String, Level3DNAAccountEntity.FriendBundle> finalFriendBundle = findLatestFriendForEachNetwork(activeLevel2AccountIds, combinedFriendBundle);

            // Links come only from active siblings, so links held solely by inactive copies are
            // dropped.
            Collection<RiakLink> allRiakLinks = collectRiakLinksFromAllSiblingsInOnePlace(activeSiblings);
            HashSet<RiakLink> riakLinks = filterRiakLinksUsingActiveLevel2AccountsOnly(activeLevel2AccountIds, allRiakLinks);

            return new Level3DNAAccountEntity(level3DNAAccountId, socialNetworkName, name,
                    gender, locale, email, pictureUrl, active, combinedTransactionHistory, finalContextBundleMap, finalFriendBundle, creationTime, riakLinks);
        }
    }

    /**
     * A link is kept when its tag is LEVEL_1_ACCOUNTS, or when its key is one of the active
     * level-2 ids regardless of bucket or tag. Every other link is detached as a level-2 link,
     * which issues blocking storage calls. Kept links are copied into new RiakLink objects.
     */
    private static HashSet<RiakLink> filterRiakLinksUsingActiveLevel2AccountsOnly(Map<String, String> activeLevel2Accounts,
                                                                                  Collection<RiakLink> sourceRiakLinks) {
        // Only the ids matter here; the network names are dropped.
        Set<String> activeLevel2AccountIds = new HashSet<>(activeLevel2Accounts.values());
        HashSet<RiakLink> result = new HashSet<>();
        for (RiakLink eachRiakLink : sourceRiakLinks) {

            if (eachRiakLink.getTag().equals(Tags.LEVEL_1_ACCOUNTS.name())) {
                System.out.println();
                result.add(new RiakLink(eachRiakLink.getBucket(), eachRiakLink.getKey(), eachRiakLink.getTag()));
            } else if (activeLevel2AccountIds.contains(eachRiakLink.getKey())) {
                result.add(new RiakLink(eachRiakLink.getBucket(), eachRiakLink.getKey(), eachRiakLink.getTag()));
            } else {
                //level2 account should be detach from the level3
                detachLevel2Account(eachRiakLink);
            }
        }
        return result;
    }

    /**
     * Requires the link's bucket to map to a class implementing Level2Account, since the fetched
     * entity is cast to it. The fetch and the detach block the calling thread and use the
     * background token, not the caller's.
     */
    private static void detachLevel2Account(RiakLink linkOnLevel2Account) {
        Class clazz = Riak.getClassByFinalBucketName(linkOnLevel2Account.getBucket());

        Level2Account level2Account = (Level2Account) RiakCommon.fetchEntityByIdSync(linkOnLevel2Account.getKey(), clazz, Token.backGroundAccessToke());
        level2Account.detachFromLevel3DNAAccountSync(Token.backGroundAccessToke());
    }

    //return filtered Level2Accounts map <SocialNetworkName, Level2AccountId>
    private static Map<String, String> filterLevel2AccountsUsingTransactionHistory(Map<String, TreeSet<Level3DNAAccountEntity.Transaction>> combinedHistory) {

        // Replays each network's transactions in the TreeSet's own order, keeping a set of ids
        // still added, and the newest surviving entry wins. Example, replayed in this order: add A
        // at 10, add B at 20, remove B at 30 leaves only A@10, so A is returned. Without the
        // remove, B@20 is first and is returned.
        Map<String, String> result = new HashMap<>();

        for (String eachNetworkName : combinedHistory.keySet()) {
            TreeSet<TmpLevel2IdHolder> tmpSet = new TreeSet<>();
            TreeSet<Level3DNAAccountEntity.Transaction> combinedHistoryForGivenNetwork = combinedHistory.get(eachNetworkName);
            for (Level3DNAAccountEntity.Transaction eachTransaction : combinedHistoryForGivenNetwork) {

                TmpLevel2IdHolder tmpLevel2IdHolder = new TmpLevel2IdHolder(eachTransaction.getLevel2accountId(),
                        eachTransaction.getTimestamp());

                if (eachTransaction.getAction().equals("add")) {
                    // TreeSet.contains uses compareTo, so it finds an entry only with the same
                    // timestamp and id. An add of an existing id at a new time becomes a second
                    // entry, and the newer one then sorts first.
                    if (tmpSet.contains(tmpLevel2IdHolder)) {
                        tmpSet.remove(tmpLevel2IdHolder);
                        tmpSet.add(tmpLevel2IdHolder);
                    } else {
                        tmpSet.add(tmpLevel2IdHolder);
                    }
                } else if (eachTransaction.getAction().equals("remove")) {
                    // The set finds entries by time, not by id, so the id is matched through equals.
                    Iterables.removeIf(tmpSet, Predicates.equalTo(tmpLevel2IdHolder));
                } else {
                    // Any action other than "add" or "remove" fails the whole resolve.
                    throw new ServiceException("Unknown transactions action", "conflictResolver");
                }
            }
            //one account should be enabled, select latest one
            if (!tmpSet.isEmpty()) {
                // first() is the entry with the largest timestamp; among equal timestamps it is
                // the greatest id in string order.
                result.put(eachNetworkName, tmpSet.first().getLevel2accountId());
            }
        }

        return result;
    }


    /**
     * For each network with an active level-2 account, takes first() of the friend bundles stored
     * under "network.level2Id", using FriendBundle's own ordering. Networks with no set, or an
     * empty one, are left out.
     */
    private static Map<String, Level3DNAAccountEntity.FriendBundle> findLatestFriendForEachNetwork(Map<String, String> activeLevel2IdMap,
                                                                                                   Map<String, TreeSet<Level3DNAAccountEntity.FriendBundle>> combinedFriendBundle) {

        Map<String, Level3DNAAccountEntity.FriendBundle> result = new HashMap<>();

        for (String eachNetworkName : activeLevel2IdMap.keySet()) {
            String activeLevel2AccountId = activeLevel2IdMap.get(eachNetworkName);
            String keyForBundleSet = eachNetworkName + "." + activeLevel2AccountId;

            // The key must be built exactly as in the collect methods: network name, a dot, then
            // the level-2 id.
            TreeSet<Level3DNAAccountEntity.FriendBundle> bundleTreeSet = combinedFriendBundle.get(keyForBundleSet);
            if (bundleTreeSet != null && !bundleTreeSet.isEmpty()) {
                Level3DNAAccountEntity.FriendBundle resultBundle = bundleTreeSet.first();
                result.put(eachNetworkName, resultBundle);
            }
        }

        return result;
    }

    /**
     * Same lookup as for friend bundles, over context bundles and ContextBundle's ordering.
     */
    private static Map<String, Level3DNAAccountEntity.ContextBundle> findLatestContextsForEachNetwork(Map<String, String> activeLevel2IdMap, Map<String, TreeSet<Level3DNAAccountEntity.ContextBundle>> bundles) {
        Map<String, Level3DNAAccountEntity.ContextBundle> result = new HashMap<>();
        for (String eachNetworkName : activeLevel2IdMap.keySet()) {
            String activeLevel2AccountId = activeLevel2IdMap.get(eachNetworkName);
            String keyForBundleSet = eachNetworkName + "." + activeLevel2AccountId;

            TreeSet<Level3DNAAccountEntity.ContextBundle> bundleTreeSet = bundles.get(keyForBundleSet);
            if (bundleTreeSet != null && !bundleTreeSet.isEmpty()) {
                Level3DNAAccountEntity.ContextBundle resultBundle = bundleTreeSet.first();
                result.put(eachNetworkName, resultBundle);
            }
        }
        return result;
    }

    /**
     * Concatenates the siblings' links, skipping null or empty lists. A link present in several
     * siblings appears several times here.
     */
    private static List<RiakLink> collectRiakLinksFromAllSiblingsInOnePlace(List<Level3DNAAccountEntity> siblings) {
        List<RiakLink> result = new ArrayList<>();
        for (Level3DNAAccountEntity eachLevel3Account : siblings) {
            if (!(eachLevel3Account.getRiakLinks() == null || eachLevel3Account.getRiakLinks().isEmpty())) {
                result.addAll(eachLevel3Account.getRiakLinks());
            }
        }
        return result;
    }

    /**
     * Seeds an empty set for every SocialNetworks constant, so each network has a key even without
     * transactions. Each sibling's map keys must be such names, since only seeded keys have a set
     * to add to. Entries that the Transaction ordering deems equal collapse into one.
     */
    private static Map<String, TreeSet<Level3DNAAccountEntity.Transaction>> collectTransactionHistoryFromAllSiblingsInOnePlace(List<Level3DNAAccountEntity> siblings) {
        Map<String, TreeSet<Level3DNAAccountEntity.Transaction>> combinedMap = new HashMap<>();
        for (SocialNetworks eachSocialNetwork : SocialNetworks.values()) {
            TreeSet<Level3DNAAccountEntity.Transaction> transactionTree = new TreeSet<>();
            combinedMap.put(eachSocialNetwork.name(), transactionTree);
        }

        for (Level3DNAAccountEntity eachSibling : siblings) {
            Map<String, TreeSet<Level3DNAAccountEntity.Transaction>> eachMap = eachSibling.getTransactionSetForEachNetwork();
            for (String eachKey : eachMap.keySet()) {
                combinedMap.get(eachKey).addAll(eachMap.get(eachKey));
            }
        }
        return combinedMap;
    }

    private static Map<String, TreeSet<Level3DNAAccountEntity.ContextBundle>> collectContextBundlesFromAllSiblingsInOnePlace
            (List<Level3DNAAccountEntity> siblings) {

        // Bundles are grouped under "network.level2Id". Copies of a bundle from different siblings
        // for the same network and level-2 account share one set, while bundles of another level-2
        // account on the same network go to a separate set. Null bundles are skipped.
        Map<String, TreeSet<Level3DNAAccountEntity.ContextBundle>> contextBundlesFromAllSiblings = new HashMap<>();

        for (Level3DNAAccountEntity eachSibling : siblings) {
            Map<String, Level3DNAAccountEntity.ContextBundle> contextBundleMap = eachSibling.getContextBundleForEachNetworkMap();
            for (String networkName : contextBundleMap.keySet()) {
                Level3DNAAccountEntity.ContextBundle contextBundle = contextBundleMap.get(networkName);
                if (!(contextBundle == null)) {
                    String finalKeyInMap = networkName + "." + contextBundle.getLevel2AccountId();
                    TreeSet<Level3DNAAccountEntity.ContextBundle> finalTree = contextBundlesFromAllSiblings.get(finalKeyInMap);
                    if (finalTree == null) {
                        finalTree = new TreeSet<>();
                    }
                    finalTree.add(contextBundle);
                    // The put is needed when the set was just created; for an existing set it
                    // stores the same reference again.
                    contextBundlesFromAllSiblings.put(finalKeyInMap, finalTree);
                }
            }
        }

        return contextBundlesFromAllSiblings;
    }

    private static Map<String, TreeSet<Level3DNAAccountEntity.FriendBundle>> collectFriendBundlesFromAllSiblingsInOnePlace
            (List<Level3DNAAccountEntity> siblings) {

        // Groups friend bundles exactly as context bundles are grouped above.
        Map<String, TreeSet<Level3DNAAccountEntity.FriendBundle>> friendBundlesFromAllSiblings = new HashMap<>();

        for (Level3DNAAccountEntity eachSibling : siblings) {
            Map<String, Level3DNAAccountEntity.FriendBundle> friendBundleMap = eachSibling.getFriendsBundleForEachNetworkMap();
            for (String networkName : friendBundleMap.keySet()) {
                Level3DNAAccountEntity.FriendBundle friendBundle = friendBundleMap.get(networkName);
                if (!(friendBundle == null)) {
                    String finalKeyInMap = networkName + "." + friendBundle.getLevel2AccountId();
                    TreeSet<Level3DNAAccountEntity.FriendBundle> finalTree = friendBundlesFromAllSiblings.get(finalKeyInMap);
                    if (finalTree == null) {
                        finalTree = new TreeSet<>();
                    }
                    finalTree.add(friendBundle);
                    friendBundlesFromAllSiblings.put(finalKeyInMap, finalTree);
                }
            }
        }

        return friendBundlesFromAllSiblings;
    }

    /**
     * compareTo orders by timestamp, newest first, and by id, descending, for equal timestamps.
     * equals and hashCode use only the id, so the ordering and the equality rules differ.
     */
    public static class TmpLevel2IdHolder implements Comparable<TmpLevel2IdHolder> {

        private String level2accountId;
        private long whenWasAdded;

        public TmpLevel2IdHolder(String level2accountId, long whenWasAdded) {
            this.level2accountId = level2accountId;
            this.whenWasAdded = whenWasAdded;
        }

        //order from the latest to the oldest transactions
        @Override
        public int compareTo(TmpLevel2IdHolder o) {
            // Equal timestamps fall back to the id in reverse string order, so two holders compare
            // as equal only when both timestamp and id match.
            if (this.whenWasAdded == o.whenWasAdded) {
                return o.level2accountId.compareTo(level2accountId);
            }
            if (this.whenWasAdded > o.whenWasAdded) {
                return -1;
            } else {
                return 1;
            }
        }

        public String getLevel2accountId() {
            return level2accountId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            TmpLevel2IdHolder that = (TmpLevel2IdHolder) o;

            // The timestamp is ignored here and in hashCode, which is what lets removeIf drop
            // every entry of an id.
            if (!level2accountId.equals(that.level2accountId)) return false;

            return true;
        }

        @Override
        public int hashCode() {
            return level2accountId.hashCode();
        }
    }

    /**
     * Nothing is combined: the first sibling is returned as it is, or null for an empty list.
     */
    private static Level3DNAAccountEntity mergeDisabledOnlyAccounts(List<Level3DNAAccountEntity> disabledSiblings) {
        if (disabledSiblings.isEmpty()) {
            return null;
        } else {
            return disabledSiblings.get(0);
        }
    }
}
