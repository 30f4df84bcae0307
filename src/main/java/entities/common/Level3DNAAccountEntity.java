/*
 * Holds a person's DNA account and builds each new version as a separate copy. create,
 * attachLevel1Account and updateWithSocialNetwork each assemble a new instance. withSocialNetwork
 * adds a network's transaction, bundles and level2 link to such a copy. storeAndAttach writes the
 * instance to Riak and then points the level1 and level2 accounts back at its id. Transaction,
 * ContextBundle and FriendBundle live inside the per-network maps, and SocialDnaProfile carries a
 * friend's public data inside FriendBundle. Every asynchronous step runs on Riak's execution
 * context, and each public operation is timed by a JAMon monitor that stops when its future
 * completes.
 */
package entities.common;

import akka.dispatch.Futures;
import akka.dispatch.Mapper;
import akka.dispatch.OnComplete;

import com.basho.riak.client.RiakLink;
import com.basho.riak.client.convert.RiakKey;
import com.basho.riak.client.convert.RiakLinks;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jamonapi.Monitor;
import com.jamonapi.MonitorFactory;

import constants.SocialNetworks;
import constants.Tags;

import entities.interfaces.Level2Account;
import entities.interfaces.UserState;

import identity.Token;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

import riak.Riak;
import riak.RiakCommon;
import riak.RiakEntity;

import scala.concurrent.Future;

import util.AccountIdGenerator;
import util.EventQueueBuilder;
import util.FriendsHelper;

/**
 * The person's DNA account. Siblings are allowed and go to Level3DNAAccountEntityConflictResolver;
 * the links to the level1 and level2 accounts travel as Riak links, never in the JSON.
 */
@RiakEntity(bucketName = "level3.dna.account", allowSiblings = true)
public class Level3DNAAccountEntity {

    /**
     * Action written into every Transaction that withSocialNetwork records.
     */
    private static final String ADD = "add";

    /**
     * The Riak key; equals and hashCode use only this field.
     */
    @JsonProperty @RiakKey private final String level3DNAAccountId;
    /**
     * Set from the level2 account at creation and carried unchanged into every later copy, so it
     * names the first network only.
     */
    @JsonProperty private final String socialNetworkName;
    @JsonProperty private final String name;
    @JsonProperty private final String gender;
    @JsonProperty private final String locale;
    @JsonProperty private final String email;
    @JsonProperty private final String pictureUrl;
    @JsonProperty private final boolean active;

    /**
     * Per network name, the "add" and "remove" transactions of its level2 accounts.
     */
    @JsonProperty private final Map<String, TreeSet<Transaction>> transactionSetForEachNetwork;
    /**
     * Per network name, the latest contexts that network's level2 account gave; getDnaContexts
     * sums across these.
     */
    @JsonProperty private final Map<String, ContextBundle> contextBundleForEachNetworkMap;
    /**
     * Per network name, the friend split made when that network was last added.
     */
    @JsonProperty private final Map<String, FriendBundle> friendsBundleForEachNetworkMap;
    /**
     * LocalDate.toString of the creation day, in the form yyyy-MM-dd.
     */
    @JsonProperty private final String creationTime;

    /**
     * Filled by the Riak converter from the stored links after Jackson built the instance.
     */
    @RiakLinks private final Collection<RiakLink> riakLinks;

    /**
     * Used by Jackson when reading a stored account.
     */
    @Deprecated
    @JsonCreator
    public Level3DNAAccountEntity(@JsonProperty("level3DNAAccountId") final String level3DNAAccountId,
                                  @JsonProperty("socialNetworkName") final String socialNetworkName,
                                  @JsonProperty("name") final String name,
                                  @JsonProperty("gender") final String gender,
                                  @JsonProperty("locale") final String locale,
                                  @JsonProperty("email") final String email,
                                  @JsonProperty("pictureUrl") final String pictureUrl,
                                  @JsonProperty("active") final boolean active,
                                  @JsonProperty("transactionSetForEachNetwork") final Map<String, TreeSet<Transaction>> transactionSetForEachNetwork,
                                  @JsonProperty("contextBundleForEachNetworkMap") final Map<String, ContextBundle> contextBundleForEachNetworkMap,
                                  @JsonProperty("friendsBundleForEachNetworkMap") final Map<String, FriendBundle> friendsBundleForEachNetworkMap,
                                  @JsonProperty("creationTime") final String creationTime) {
        // Passes null links, which the main constructor turns into an empty set.
        this(level3DNAAccountId, socialNetworkName, name, gender, locale, email, pictureUrl, active,
                transactionSetForEachNetwork, contextBundleForEachNetworkMap, friendsBundleForEachNetworkMap, creationTime,
                null);
    }

    /**
     * The maps and links are copied, so later changes to the caller's collections do not reach
     * this account; null becomes empty.
     */
    public Level3DNAAccountEntity(final String level3DNAAccountId,
                                  final String socialNetworkName,
                                  final String name,
                                  final String gender,
                                  final String locale,
                                  final String email,
                                  final String pictureUrl,
                                  final boolean active,
                                  final Map<String, TreeSet<Transaction>> transactionSetForEachNetwork,
                                  final Map<String, ContextBundle> contextBundleForEachNetworkMap,
                                  final Map<String, FriendBundle> friendsBundleForEachNetworkMap,
                                  final String creationTime,
                                  final Collection<RiakLink> riakLinks) {
        this.level3DNAAccountId = level3DNAAccountId;
        this.socialNetworkName = socialNetworkName;
        this.name = name;
        this.gender = gender;
        this.locale = locale;
        this.email = email;
        this.pictureUrl = pictureUrl;
        this.active = active;
        // Each network's TreeSet is copied, so adding a transaction to the copy leaves the
        // source's set untouched. The map values must be non-null, because each is passed to the
        // TreeSet copy constructor.
        this.transactionSetForEachNetwork = new HashMap<String, TreeSet<Transaction>>();
        if (transactionSetForEachNetwork != null) {
            for (String eachNetwork : transactionSetForEachNetwork.keySet()) {
                this.transactionSetForEachNetwork.put(eachNetwork, new TreeSet<Transaction>(transactionSetForEachNetwork.get(eachNetwork)));
            }
        }
        // Bundles are shared, not copied. ContextBundle and FriendBundle copy their sets on the
        // way in and out, so neither can be changed through this account.
        this.contextBundleForEachNetworkMap = new HashMap<String, ContextBundle>();
        if (contextBundleForEachNetworkMap != null) {
            this.contextBundleForEachNetworkMap.putAll(contextBundleForEachNetworkMap);
        }
        this.friendsBundleForEachNetworkMap = new HashMap<String, FriendBundle>();
        if (friendsBundleForEachNetworkMap != null) {
            this.friendsBundleForEachNetworkMap.putAll(friendsBundleForEachNetworkMap);
        }
        this.creationTime = creationTime;
        // Always a fresh set, so attachLevel1Account and withSocialNetwork can copy it and add
        // only to the copy.
        this.riakLinks = new HashSet<RiakLink>();
        if (riakLinks != null) {
            this.riakLinks.addAll(riakLinks);
        }
    }

    public String getLevel3DNAAccountId() {
        return level3DNAAccountId;
    }

    public String getSocialNetworkName() {
        return socialNetworkName;
    }

    public String getName() {
        return name;
    }

    public String getGender() {
        return gender;
    }

    public String getLocale() {
        return locale;
    }

    public String getEmail() {
        return email;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public boolean getActive() {
        return active;
    }

    public String getCreationTime() {
        return creationTime;
    }

    /**
     * Returns the account's own map, not a copy; the copy-building methods below never change it.
     */
    public Map<String, TreeSet<Transaction>> getTransactionSetForEachNetwork() {
        return transactionSetForEachNetwork;
    }

    public Map<String, ContextBundle> getContextBundleForEachNetworkMap() {
        return contextBundleForEachNetworkMap;
    }

    public Map<String, FriendBundle> getFriendsBundleForEachNetworkMap() {
        return friendsBundleForEachNetworkMap;
    }

    @JsonIgnore
    public Collection<RiakLink> getRiakLinks() {
        return riakLinks;
    }

    /**
     * The contexts of all networks' bundles; contexts of one name are summed, for example MAIN 40
     * from one network and MAIN 30 from another give MAIN 70.
     */
    @JsonIgnore
    public Set<ContextVO> getDnaContexts() {
        // Keyed by context name so that one entry survives per name; bundles whose contexts share
        // a name are folded through plus in map iteration order.
        final Map<String, ContextVO> contextsByName = new HashMap<String, ContextVO>();
        for (ContextBundle eachBundle : contextBundleForEachNetworkMap.values()) {
            for (ContextVO eachContext : eachBundle.getContexts()) {
                final ContextVO sameName = contextsByName.get(eachContext.getContextName());
                contextsByName.put(eachContext.getContextName(), (sameName == null) ? eachContext : sameName.plus(eachContext));
            }
        }
        // Empty when no network has been added.
        return new HashSet<ContextVO>(contextsByName.values());
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }

        final Level3DNAAccountEntity that = (Level3DNAAccountEntity) o;

        // Two accounts with the same id are equal whatever their other fields, so a set keeps one
        // version per id.
        return level3DNAAccountId.equals(that.level3DNAAccountId);
    }

    @Override
    public int hashCode() {
        return level3DNAAccountId.hashCode();
    }

    /**
     * Completes with null when no account is stored under the id.
     */
    public static Future<Level3DNAAccountEntity> fetch(final String level3DNAAccountId, final Token token) {
        return RiakCommon.fetchEntityById(level3DNAAccountId, Level3DNAAccountEntity.class, token);
    }

    /**
     * Creates the account of a new user from the user state, links it to both accounts, stores it,
     * then points the level1 and level2 accounts at it.
     */
    public static Future<Level3DNAAccountEntity> create(final UserState userState,
                                                        final Level1AccountEntity level1Account,
                                                        final Level2Account level2Account,
                                                        final Token token) {

        // Started before the chain, so the measured time covers the friend split, the store and
        // both attaches.
        final Monitor monitor = MonitorFactory.start("DATA: Level3DNAAccountEntity.create");

        // The id is generated once, before the chain starts, so the stored account and the links
        // written back to level1 and level2 all use the same value; it carries the SocialDNA
        // prefix.
        final String level3DNAAccountId = AccountIdGenerator.createRandomIdWithSocialNetworkPrefix(SocialNetworks.SocialDNA);

        // Friends are split first because the FriendBundle becomes part of the account that is
        // stored.
        return FriendsHelper.divideFriends(level2Account.getLevel2AcountId(), userState, token)
                .flatMap(new Mapper<FriendBundle, Future<Level3DNAAccountEntity>>() {
                    @Override
                    public Future<Level3DNAAccountEntity> apply(final FriendBundle friendBundle) {
                        // Starts with only the level1 link and empty maps. withSocialNetwork then
                        // adds the level2 link, the first "add" transaction and this network's
                        // bundles. creationTime is today's date and the account is active.
                        final Level3DNAAccountEntity level3Account = new Level3DNAAccountEntity(level3DNAAccountId,
                                level2Account.getSocialNetworkName(), userState.getMe().getName(), userState.getMe().getGender(),
                                userState.getMe().getLocale(), userState.getMe().getEmail(), userState.getMe().getPictureUrl(), true,
                                null, null, null, LocalDate.now().toString(), Collections.singleton(level1Link(level1Account)))
                                .withSocialNetwork(userState, level2Account, friendBundle);

                        // Passing both accounts makes storeAndAttach point each of them at the new
                        // id after the store.
                        return storeAndAttach(level3Account, level1Account, level2Account, token);
                    }
                }, Riak.getExecutionContext())
                .andThen(new OnComplete<Level3DNAAccountEntity>() {
                    @Override
                    public void onComplete(final Throwable throwable, final Level3DNAAccountEntity level3Account) {
                        // Runs on success and on failure, so the monitor is always stopped;
                        // andThen leaves the future's result or error as it was.
                        monitor.stop();
                    }
                }, Riak.getExecutionContext());
    }

    /**
     * Links the level1 account of another device to this account; completes with the new copy,
     * this instance is left unchanged.
     */
    public Future<Level3DNAAccountEntity> attachLevel1Account(final Level1AccountEntity level1Account, final Token token) {

        final Monitor monitor = MonitorFactory.start("DATA: Level3DNAAccountEntity.attachLevel1Account");

        // Copies the links so that this instance keeps its own set.
        final Set<RiakLink> links = new HashSet<RiakLink>(riakLinks);
        // The new level1 link joins the existing ones, so earlier devices stay linked.
        links.add(level1Link(level1Account));

        // All other fields pass through unchanged; only the link set grows.
        final Level3DNAAccountEntity newLevel3Account = new Level3DNAAccountEntity(level3DNAAccountId, socialNetworkName,
                name, gender, locale, email, pictureUrl, active, transactionSetForEachNetwork,
                contextBundleForEachNetworkMap, friendsBundleForEachNetworkMap, creationTime, links);

        // Only the level1 account is pointed at this account; level2 is passed as null.
        return storeAndAttach(newLevel3Account, level1Account, null, token)
                .andThen(new OnComplete<Level3DNAAccountEntity>() {
                    @Override
                    public void onComplete(final Throwable throwable, final Level3DNAAccountEntity level3Account) {
                        monitor.stop();
                    }
                }, Riak.getExecutionContext());
    }

    /**
     * Adds a network account: an "add" transaction, that network's context and friend bundles
     * replaced and a link to the level2 account. After storing, a score change of a point or more
     * queues an event; completes with the new copy.
     */
    public Future<Level3DNAAccountEntity> updateWithSocialNetwork(final UserState userState,
                                                                  final Level2Account level2Account,
                                                                  final Token token) {

        final Monitor monitor = MonitorFactory.start("DATA: Level3DNAAccountEntity.updateWithSocialNetwork");

        // Captured before the chain so the comparison sees the account as it was before the
        // network was added.
        final Level3DNAAccountEntity oldLevel3Account = this;

        // The friend split for this network is recomputed on every update.
        return FriendsHelper.divideFriends(level2Account.getLevel2AcountId(), userState, token)
                .flatMap(new Mapper<FriendBundle, Future<Level3DNAAccountEntity>>() {
                    @Override
                    public Future<Level3DNAAccountEntity> apply(final FriendBundle friendBundle) {
                        // Builds the copy from this instance, so the old account captured above
                        // stays as it was.
                        final Level3DNAAccountEntity newLevel3Account = withSocialNetwork(userState, level2Account, friendBundle);

                        // The level1 side is left alone; only the level2 account is pointed at
                        // this id.
                        return storeAndAttach(newLevel3Account, null, level2Account, token);
                    }
                }, Riak.getExecutionContext())
                .flatMap(new Mapper<Level3DNAAccountEntity, Future<Level3DNAAccountEntity>>() {
                    @Override
                    public Future<Level3DNAAccountEntity> apply(final Level3DNAAccountEntity newLevel3Account) {
                        // Runs only after the store and the level2 attach succeeded; its result is
                        // what the caller receives.
                        return EventQueueBuilder.compare(oldLevel3Account, newLevel3Account, token);
                    }
                }, Riak.getExecutionContext())
                .andThen(new OnComplete<Level3DNAAccountEntity>() {
                    @Override
                    public void onComplete(final Throwable throwable, final Level3DNAAccountEntity level3Account) {
                        monitor.stop();
                    }
                }, Riak.getExecutionContext());
    }

    /**
     * A copy with the network account added: an "add" transaction, that network's context and
     * friend bundles replaced, and a link to the level2 account.
     */
    private Level3DNAAccountEntity withSocialNetwork(final UserState userState, final Level2Account level2Account,
                                                     final FriendBundle friendBundle) {
        // The network name keys all three maps, so adding the same network again replaces its
        // bundles and appends to its transactions.
        final String network = level2Account.getSocialNetworkName();
        // One timestamp serves both the transaction and the context bundle, so they carry the same
        // time.
        final long now = DateTime.now().getMillis();

        // A new set filled from the old one, so this instance's set does not change when the
        // transaction is added.
        final TreeSet<Transaction> networkTransactions = new TreeSet<Transaction>();
        if (transactionSetForEachNetwork.get(network) != null) {
            // A network seen for the first time starts with an empty set.
            networkTransactions.addAll(transactionSetForEachNetwork.get(network));
        }
        // Adding the same level2 account again later leaves two "add" transactions, ordered by
        // time.
        networkTransactions.add(new Transaction(level2Account.getLevel2AcountId(), ADD, now));
        // A shallow copy of the map; only this network's entry is swapped for the new set.
        final Map<String, TreeSet<Transaction>> transactions = new HashMap<String, TreeSet<Transaction>>(transactionSetForEachNetwork);
        transactions.put(network, networkTransactions);

        final Map<String, ContextBundle> contextBundles = new HashMap<String, ContextBundle>(contextBundleForEachNetworkMap);
        // Replaces the network's earlier bundle, so getDnaContexts counts only its latest
        // contexts: MAIN 40 replaced by MAIN 55 gives 55, not 95.
        contextBundles.put(network, new ContextBundle(level2Account.getLevel2AcountId(), userState.getContexts(), now));

        // This network's earlier friend split is dropped in favour of the new one.
        final Map<String, FriendBundle> friendBundles = new HashMap<String, FriendBundle>(friendsBundleForEachNetworkMap);
        friendBundles.put(network, friendBundle);

        final Set<RiakLink> links = new HashSet<RiakLink>(riakLinks);
        links.add(level2Link(level2Account));

        // Identity and profile fields are carried over unchanged; the constructor copies the maps
        // once more.
        return new Level3DNAAccountEntity(level3DNAAccountId, socialNetworkName, name, gender, locale, email, pictureUrl,
                active, transactions, contextBundles, friendBundles, creationTime, links);
    }

    /**
     * Stores the account, then points the given level1 and level2 accounts (either may be null)
     * at it; completes with the account once all writes succeeded.
     */
    private static Future<Level3DNAAccountEntity> storeAndAttach(final Level3DNAAccountEntity level3Account,
                                                                 final Level1AccountEntity level1Account,
                                                                 final Level2Account level2Account,
                                                                 final Token token) {
        // The steps run strictly in order: store, level1 attach, level2 attach. If one fails, the
        // later ones do not run and the returned future fails with that error.
        return RiakCommon.storeEntity(level3Account, token)
                .flatMap(new Mapper<Void, Future<Void>>() {
                    @Override
                    public Future<Void> apply(final Void parameter) {
                        // A null account becomes an already completed future so the chain keeps
                        // the same shape.
                        return (level1Account == null) ? Futures.<Void>successful(null)
                                : level1Account.attachLevel3DNAAccount(level3Account.getLevel3DNAAccountId(), token);
                    }
                }, Riak.getExecutionContext())
                .flatMap(new Mapper<Void, Future<Void>>() {
                    @Override
                    public Future<Void> apply(final Void parameter) {
                        return (level2Account == null) ? Futures.<Void>successful(null)
                                : level2Account.attachLevel3DNAAccount(level3Account.getLevel3DNAAccountId(), token);
                    }
                }, Riak.getExecutionContext())
                .flatMap(new Mapper<Void, Future<Level3DNAAccountEntity>>() {
                    @Override
                    public Future<Level3DNAAccountEntity> apply(final Void parameter) {
                        // Completes with the account that was passed in, not one re-read from
                        // Riak.
                        return Futures.successful(level3Account);
                    }
                }, Riak.getExecutionContext());
    }

    /**
     * Points at the level1 account's key in that entity's bucket, tagged LEVEL_1_ACCOUNTS.
     */
    private static RiakLink level1Link(final Level1AccountEntity level1Account) {
        return new RiakLink(Riak.getFinalBucketName(Level1AccountEntity.class), level1Account.getLevel1AccountId(),
                Tags.LEVEL_1_ACCOUNTS.name());
    }

    private static RiakLink level2Link(final Level2Account level2Account) {
        // Takes the bucket from the level2 account's own entity class rather than a fixed one.
        return new RiakLink(Riak.getFinalBucketName(level2Account.getClazz()), level2Account.getLevel2AcountId(),
                Tags.LEVEL_2_ACCOUNTS.name());
    }

    /**
     * One "add" or "remove" of a level2 account. Ordered oldest first, so a TreeSet replays them
     * in time order; transactions differing only in account or action are kept apart.
     */
    public static class Transaction implements Comparable<Transaction> {

        /**
         * Must be non-null: compareTo calls compareTo on it when timestamps match, and on the
         * action when accounts match too.
         */
        @JsonProperty private final String level2accountId;
        @JsonProperty private final String action;
        @JsonProperty private final long timestamp;

        @JsonCreator
        public Transaction(@JsonProperty("level2accountId") final String level2accountId,
                           @JsonProperty("action") final String action,
                           @JsonProperty("timestamp") final long timestamp) {
            this.level2accountId = level2accountId;
            this.action = action;
            this.timestamp = timestamp;
        }

        public String getLevel2accountId() {
            return level2accountId;
        }

        public String getAction() {
            return action;
        }

        public long getTimestamp() {
            return timestamp;
        }

        @Override
        public int compareTo(final Transaction o) {
            // Compares instead of subtracting, so a large gap between two long timestamps cannot
            // overflow an int.
            if (timestamp != o.timestamp) {
                return (timestamp < o.timestamp) ? -1 : 1;
            }
            // When times are equal, transactions for accounts "a" and "b" sort "a" first; when the
            // account is also equal, "add" sorts before "remove".
            final int byAccount = level2accountId.compareTo(o.level2accountId);
            return (byAccount != 0) ? byAccount : action.compareTo(o.action);
        }
    }

    /**
     * The contexts that one level2 account gave at a time. Ordered newest first, so first() of a
     * TreeSet is the latest.
     */
    public static class ContextBundle implements Comparable<ContextBundle> {

        /**
         * Must be non-null, because compareTo uses it to break ties on time.
         */
        @JsonProperty private final String level2AccountId;
        @JsonProperty private final Set<ContextVO> contexts;
        @JsonProperty private final long timestamp;

        @JsonCreator
        public ContextBundle(@JsonProperty("level2AccountId") final String level2AccountId,
                             @JsonProperty("contexts") final Set<ContextVO> contexts,
                             @JsonProperty("timestamp") final long timestamp) {
            this.level2AccountId = level2AccountId;
            // Copied here, and getContexts copies again, so a bundle's contexts cannot change
            // after construction.
            this.contexts = new HashSet<ContextVO>();
            if (contexts != null) {
                this.contexts.addAll(contexts);
            }
            this.timestamp = timestamp;
        }

        public String getLevel2AccountId() {
            return level2AccountId;
        }

        public Set<ContextVO> getContexts() {
            // Returns a copy on each call, so adding to the result does not reach the bundle.
            return new HashSet<ContextVO>(contexts);
        }

        @Override
        public int compareTo(final ContextBundle o) {
            if (timestamp != o.timestamp) {
                // Reversed: a bundle at 2000 sorts before one at 1000.
                return (timestamp > o.timestamp) ? -1 : 1;
            }
            // Two bundles with the same time and account compare equal, so a TreeSet keeps only
            // one of them.
            return level2AccountId.compareTo(o.level2AccountId);
        }
    }

    /**
     * The friends of one level2 account, split into plain social friends and friends with a DNA
     * account. Ordered newest first, as ContextBundle.
     */
    public static class FriendBundle implements Comparable<FriendBundle> {

        @JsonProperty private final String level2AccountId;
        @JsonProperty private final Set<UserProfileVO> socialFriends;
        @JsonProperty private final Set<SocialDnaProfile> dnaFriends;
        @JsonProperty private final long timestamp;

        public FriendBundle(final String level2AccountId,
                            final Set<UserProfileVO> socialFriends,
                            final Set<SocialDnaProfile> dnaFriends) {
            // Stamps the bundle with the current time; Jackson uses the four-argument constructor
            // and so keeps the stored time.
            this(level2AccountId, socialFriends, dnaFriends, DateTime.now().getMillis());
        }

        @JsonCreator
        public FriendBundle(@JsonProperty("level2AccountId") final String level2AccountId,
                            @JsonProperty("socialFriends") final Set<UserProfileVO> socialFriends,
                            @JsonProperty("dnaFriends") final Set<SocialDnaProfile> dnaFriends,
                            @JsonProperty("timestamp") final long timestamp) {
            this.level2AccountId = level2AccountId;
            // Null friend sets, from JSON or from callers, become empty sets.
            this.socialFriends = new HashSet<UserProfileVO>();
            if (socialFriends != null) {
                this.socialFriends.addAll(socialFriends);
            }
            this.dnaFriends = new HashSet<SocialDnaProfile>();
            if (dnaFriends != null) {
                this.dnaFriends.addAll(dnaFriends);
            }
            this.timestamp = timestamp;
        }

        public String getLevel2AccountId() {
            return level2AccountId;
        }

        public Set<UserProfileVO> getSocialFriends() {
            // As with getContexts, each getter here returns a fresh copy.
            return new HashSet<UserProfileVO>(socialFriends);
        }

        public Set<SocialDnaProfile> getDnaFriends() {
            return new HashSet<SocialDnaProfile>(dnaFriends);
        }

        @Override
        public int compareTo(final FriendBundle o) {
            if (timestamp != o.timestamp) {
                // The same newest-first rule and tie on account id as ContextBundle.
                return (timestamp > o.timestamp) ? -1 : 1;
            }
            return level2AccountId.compareTo(o.level2AccountId);
        }
    }

    /**
     * The public part of a friend's DNA account, with its context bundles; identified by the
     * level3 id.
     */
    public static class SocialDnaProfile {

        @JsonProperty private final String level3DNAAccountId;
        @JsonProperty private final String name;
        @JsonProperty private final String gender;
        @JsonProperty private final String locale;
        @JsonProperty private final String email;
        @JsonProperty private final String pictureUrl;
        @JsonProperty private final Map<String, ContextBundle> contextBundleForEachNetworkMap;

        @JsonCreator
        public SocialDnaProfile(@JsonProperty("level3DNAAccountId") final String level3DNAAccountId,
                                @JsonProperty("name") final String name,
                                @JsonProperty("gender") final String gender,
                                @JsonProperty("locale") final String locale,
                                @JsonProperty("email") final String email,
                                @JsonProperty("pictureUrl") final String pictureUrl,
                                @JsonProperty("contextBundleForEachNetworkMap") final Map<String, ContextBundle> contextBundleForEachNetworkMap) {
            this.level3DNAAccountId = level3DNAAccountId;
            this.name = name;
            this.gender = gender;
            this.locale = locale;
            this.email = email;
            this.pictureUrl = pictureUrl;
            // A null map becomes empty; the bundles themselves are shared.
            this.contextBundleForEachNetworkMap = new HashMap<String, ContextBundle>();
            if (contextBundleForEachNetworkMap != null) {
                this.contextBundleForEachNetworkMap.putAll(contextBundleForEachNetworkMap);
            }
        }

        public String getLevel3DNAAccountId() {
            return level3DNAAccountId;
        }

        public Map<String, ContextBundle> getContextBundleForEachNetworkMap() {
            // A copy, so callers cannot change the profile's map.
            return new HashMap<String, ContextBundle>(contextBundleForEachNetworkMap);
        }

        @Override
        public boolean equals(final Object o) {
            if (this == o) {
                return true;
            }
            if ((o == null) || (getClass() != o.getClass())) {
                return false;
            }
            // Profiles are equal by level3 id only, so the dnaFriends set keeps one profile per
            // friend account.
            return level3DNAAccountId.equals(((SocialDnaProfile) o).level3DNAAccountId);
        }

        @Override
        public int hashCode() {
            return level3DNAAccountId.hashCode();
        }
    }
}
