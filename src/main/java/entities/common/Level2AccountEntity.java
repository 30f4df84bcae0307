/*
 * Persists level-2 accounts, each tied to one social-network user, in a Riak bucket keyed by an id
 * that AccountIdGenerator derives from the user id and network, with a secondary index on the
 * creation day. Instances are immutable, so every update builds a copy through one of three copy
 * constructors and stores it. Those updates are attaching or detaching a level-3 DNA account,
 * changing the user state id, and refreshing the access token. Changing the user state id also
 * appends the previous id to StateHistoryEntity once the store succeeds. Timed asynchronous
 * methods stop their JAMon monitors in andThen callbacks, which run on success and on failure.
 */
package entities.common;

import akka.dispatch.Futures;
import akka.dispatch.Mapper;
import akka.dispatch.OnComplete;

import com.basho.riak.client.convert.RiakIndex;
import com.basho.riak.client.convert.RiakKey;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jamonapi.Monitor;
import com.jamonapi.MonitorFactory;

import constants.Dates;
import constants.SocialNetworks;

import entities.interfaces.Level2Account;

import identity.Token;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

import riak.Riak;
import riak.RiakCommon;
import riak.RiakEntity;

import scala.concurrent.Future;

import util.AccountIdGenerator;

@RiakEntity(bucketName = "level2.account", lastWriteWins = true)
public class Level2AccountEntity implements Level2Account {

    public static final String CREATION_TIME_INDEX_NAME = "creationTime";

    /**
     * Riak key. fetchOrCreate derives it with the same AccountIdGenerator call that create uses,
     * so it looks up the record that create writes.
     */
    @JsonProperty @RiakKey private final String level2AcountId;
    @JsonProperty private final String socialNetworkUserId;
    @JsonProperty private final String userStateId;
    /**
     * Null until attachLevel3DNAAccount stores a copy with a value; detach stores a copy with null
     * again.
     */
    @JsonProperty private final String level3DNAAccountId;
    @JsonProperty private final String socialNetworkName;
    @JsonProperty private final String accessToken;
    /**
     * Absolute epoch milliseconds, not a duration. The access-token copy constructor converts a
     * count of seconds into this form.
     */
    @JsonProperty private final long timeWhenTokenWillBeExpiredMillis;
    /**
     * Holds LocalDate.toString() of the day the record was first built, in ISO yyyy-MM-dd form.
     * Every copy constructor carries it over, so updates keep a record in its original day's index
     * entry.
     */
    @JsonProperty @RiakIndex(name = CREATION_TIME_INDEX_NAME) private final String creationTime;

    /**
     * Used by Jackson and by create. This constructor always sets level3DNAAccountId to null and
     * creationTime to today, whatever the caller passes for the other fields.
     */
    @Deprecated
    @JsonCreator
    public Level2AccountEntity(@JsonProperty("level2AcountId") final String level2AcountId,
                               @JsonProperty("socialNetworkUserId") final String socialNetworkUserId,
                               @JsonProperty("userStateId") final String userStateId,
                               @JsonProperty("socialNetworkName") final String socialNetworkName,
                               @JsonProperty("accessToken") final String accessToken,
                               @JsonProperty("timeWhenTokenWillBeExpiredMillis") final long timeWhenTokenWillBeExpiredMillis) {
        this.level2AcountId = level2AcountId;
        this.socialNetworkUserId = socialNetworkUserId;
        this.userStateId = userStateId;
        this.level3DNAAccountId = null;
        this.socialNetworkName = socialNetworkName;
        this.accessToken = accessToken;
        this.timeWhenTokenWillBeExpiredMillis = timeWhenTokenWillBeExpiredMillis;
        this.creationTime = LocalDate.now().toString();
    }

    /**
     * Copy that replaces only level3DNAAccountId, where null detaches. Its parameters are
     * (account, String) while the user-state copy takes (String, account), so argument order alone
     * selects which field changes.
     */
    public Level2AccountEntity(final Level2Account baseAccount, final String level3DNAAccountId){
        this.level2AcountId = baseAccount.getLevel2AcountId();
        this.socialNetworkUserId = baseAccount.getSocialNetworkUserId();
        this.userStateId = baseAccount.getUserStateId();
        this.level3DNAAccountId = level3DNAAccountId;
        this.socialNetworkName = baseAccount.getSocialNetworkName();
        this.accessToken = baseAccount.getAccessToken();
        this.timeWhenTokenWillBeExpiredMillis = baseAccount.getTimeWhenTokenWillBeExpiredMillis();
        this.creationTime = baseAccount.getCreationTime();
    }
    
    /**
     * Copy that replaces only userStateId and keeps every other field, including the attached
     * level-3 account.
     */
    public Level2AccountEntity(final String userStateId, final Level2Account baseAccount){
        this.level2AcountId = baseAccount.getLevel2AcountId();
        this.socialNetworkUserId = baseAccount.getSocialNetworkUserId();
        this.userStateId = userStateId;
        this.level3DNAAccountId = baseAccount.getLevel3DNAAccountId();
        this.socialNetworkName = baseAccount.getSocialNetworkName();
        this.accessToken = baseAccount.getAccessToken();
        this.timeWhenTokenWillBeExpiredMillis = baseAccount.getTimeWhenTokenWillBeExpiredMillis();
        this.creationTime = baseAccount.getCreationTime();
    }

    public Level2AccountEntity(final Level2Account baseAccount,  final String socialNetworkAccessToken, final String numberOfSecondsUntilTokenExpire){
        this.level2AcountId = baseAccount.getLevel2AcountId();
        this.socialNetworkUserId = baseAccount.getSocialNetworkUserId();
        this.userStateId = baseAccount.getUserStateId();
        this.level3DNAAccountId = baseAccount.getLevel3DNAAccountId();
        this.socialNetworkName = baseAccount.getSocialNetworkName();
        this.creationTime = baseAccount.getCreationTime();
        this.accessToken = socialNetworkAccessToken;
        // The expiry is measured from now, not from the old expiry, so "3600" gives the current
        // time plus 3,600,000 ms. Integer.parseInt throws NumberFormatException for a null or
        // non-numeric string.
        this.timeWhenTokenWillBeExpiredMillis = DateTime.now().plusSeconds(Integer.parseInt(numberOfSecondsUntilTokenExpire)).getMillis();
    }
        
    public String getLevel2AcountId() {
        return level2AcountId;
    }

    public String getUserStateId() {
        return userStateId;
    }

    public String getLevel3DNAAccountId() {
        return level3DNAAccountId;
    }

    public String getSocialNetworkName() {
        return socialNetworkName;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public long getTimeWhenTokenWillBeExpiredMillis() {
        return timeWhenTokenWillBeExpiredMillis;
    }
    
    public String getSocialNetworkUserId() {
        return socialNetworkUserId;
    }

    public String getCreationTime() {
        return creationTime;
    }
    
    /**
     * Excluded from JSON, so the class literal is neither written to nor expected in the stored
     * document.
     */
    @JsonIgnore
    @Override
    public Class getClazz() {
        return Level2AccountEntity.class;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }

        final Level2AccountEntity that = (Level2AccountEntity) o;

        // Equality and hash code use only the key, so copies made by any update compare equal to
        // the original. deepEquals is needed to detect that a field changed.
        if (!level2AcountId.equals(that.level2AcountId)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        return level2AcountId.hashCode();
    }
    
    @Override
    public boolean deepEquals(final Object o) {
        if (this == o) {
            return true;
        }
        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }

        final Level2AccountEntity that = (Level2AccountEntity) o;

        // Compares every field except creationTime. Only level3DNAAccountId is compared
        // null-safely; the other string fields are dereferenced on this side, so a null in any of
        // them throws NullPointerException instead of returning false.
        if (timeWhenTokenWillBeExpiredMillis != that.timeWhenTokenWillBeExpiredMillis) {
            return false;
        }
        if (!accessToken.equals(that.accessToken)) {
            return false;
        }
        if (!level2AcountId.equals(that.level2AcountId)) {
            return false;
        }
        if (level3DNAAccountId != null ? !level3DNAAccountId.equals(that.level3DNAAccountId) : that.level3DNAAccountId != null) {
            return false;
        }
        if (!socialNetworkName.equals(that.socialNetworkName)) {
            return false;
        }
        if (!socialNetworkUserId.equals(that.socialNetworkUserId)) {
            return false;
        }
        if (!userStateId.equals(that.userStateId)) {
            return false;
        }

        return true;
        
    }
    
    public Future<Void> attachLevel3DNAAccount(final String level3DNAAccountId, final Token token){

        final Monitor monitor = MonitorFactory.start("DATA: Level2AccountEntity.attachLevel3DNAAccount");

        // Stores the copy with the new link. This instance keeps its old level3DNAAccountId, so a
        // caller that needs the new state must fetch again.
        final Level2Account newLevel2Account = new Level2AccountEntity(this, level3DNAAccountId);

        return RiakCommon.storeEntity(newLevel2Account, token)
                .andThen(new OnComplete<Void>() {
                    @Override
                    public void onComplete(final Throwable throwable, final Void aVoid) {
                        monitor.stop();
                    }
                }, Riak.getExecutionContext());
        
    }
    
    public Future<Void> updateUserStateId(final String userStateId, final Token token){
        
        final Monitor monitor = MonitorFactory.start("DATA: Level2AccountEntity.updateUserStateId");
        
        // The parameter shadows the field of the same name, so the old value is saved in its own
        // local here. Inside the callback below, userStateId would mean the new id.
        final String previousUserStateId = this.userStateId;
        
        final Level2Account newLevel2Account = new Level2AccountEntity(userStateId, this);

        return RiakCommon.storeEntity(newLevel2Account, token) 
                .flatMap(new Mapper<Void, Future<Void>>() {
                    @Override
                    public Future<Void> apply(final Void parameter) {
                        return StateHistoryEntity.addUserStateIdToHistory(previousUserStateId, 
                                SocialNetworks.valueOf(socialNetworkName), token);
                    }
                 }, Riak.getExecutionContext())
                .andThen(new OnComplete<Void>() {
                    @Override
                    public void onComplete(final Throwable throwable, final Void aVoid) {                        
                        monitor.stop();
                    }
                }, Riak.getExecutionContext());
        
    }
    
    public void updateUserStateIdSync(final String userStateId, final Token token){
        
        final Monitor monitor = MonitorFactory.start("DATA: Level2AccountEntity.updateUserStateIdSync");
        
        try {                        
                
            final String previousUserStateId = this.userStateId;

            final Level2Account newLevel2Account = new Level2AccountEntity(userStateId, this);

            // Blocking store followed by a blocking history write. If the store throws, the
            // history is not written, and the finally block stops the monitor in both cases.
            RiakCommon.storeEntitySync(newLevel2Account, token);

            StateHistoryEntity.addUserStateIdToHistorySync(previousUserStateId,  
                                SocialNetworks.valueOf(socialNetworkName), token);
                                      
        } finally {
            monitor.stop();
        }
        
    }
    
    public Future<Void> detachFromLevel3DNAAccount(final Token token){
        
        final Monitor monitor = MonitorFactory.start("DATA: Level2AccountEntity.detachFromLevel3DNAAccount");
        
        final Level2Account newLevel2Account = new Level2AccountEntity(this, null);
        
        return RiakCommon.storeEntity(newLevel2Account, token)
                .andThen(new OnComplete<Void>() {
                    @Override
                    public void onComplete(final Throwable throwable, final Void aVoid) {
                        monitor.stop();
                    }
                }, Riak.getExecutionContext());
    }

    
    /**
     * Blocking counterpart of detachFromLevel3DNAAccount, with no JAMon monitor.
     */
    public void detachFromLevel3DNAAccountSync(final Token token){

        final Level2Account newLevel2Account = new Level2AccountEntity(this, null);

        RiakCommon.storeEntitySync(newLevel2Account, token);

    }
    
    public Future<Level2Account> updateAccessToken(final String socialNetworkAccessToken, final String numberOfSecondsUntilTokenExpire, final Token token){
        
        final Monitor monitor = MonitorFactory.start("DATA: Level2AccountEntity.updateAccessToken");
        
        // Built before anything is stored, so a bad seconds string throws from this method
        // directly instead of failing the returned future.
        final Level2Account newLevel2Account = new Level2AccountEntity(this, socialNetworkAccessToken, numberOfSecondsUntilTokenExpire);

        return RiakCommon.storeEntity(newLevel2Account, token)
                .flatMap(new Mapper<Void, Future<Level2Account>>() {
                    @Override
                    public Future<Level2Account> apply(final Void parameter) {
                        return Futures.successful(newLevel2Account);
                    }
                }, Riak.getExecutionContext())
                .andThen(new OnComplete<Level2Account>() {
                    @Override
                    public void onComplete(final Throwable throwable, final Level2Account level2Account) {
                        monitor.stop();
                    }
                }, Riak.getExecutionContext());
        
    }

    public static Future<Level2Account> create(final String socialNetworkUserId,
                                               final String userStateId,
                                               final SocialNetworks socialNetwork,
                                               final String accessToken,
                                               final long timeWhenTokenWillBeExpiredMillis,
                                               final Token token){

        final Monitor monitor = MonitorFactory.start("DATA: Level2AccountEntity.create");

        final String level2AcountId = AccountIdGenerator.createIdBasedOnSocialNetwork(socialNetworkUserId, socialNetwork);

        // Stored with the caller's access token and expiry as given, and with no level-3 account
        // attached.
        final Level2AccountEntity level2Account = new Level2AccountEntity(level2AcountId,
                                                                          socialNetworkUserId,
                                                                          userStateId,
                                                                          socialNetwork.name(),
                                                                          accessToken,
                                                                          timeWhenTokenWillBeExpiredMillis);

        return RiakCommon.storeEntity(level2Account, token)
                .flatMap(new Mapper<Void, Future<Level2Account>>() {
                     @Override
                     public Future<Level2Account> apply(final Void parameter) {
                         return Futures.successful(level2Account);
                     }
                 }, Riak.getExecutionContext())
                .andThen(new OnComplete<Level2Account>() {
                    @Override
                    public void onComplete(final Throwable throwable, final Level2Account level2Account) {
                        monitor.stop();
                    }
                }, Riak.getExecutionContext());

    }


    public static Future<Level2Account> fetchOrCreate(final String socialNetworkUserId,
                                                                     final String userStateId,
                                                                     final SocialNetworks socialNetwork,
                                                                     final String accessToken,
                                                                     final long timeWhenTokenWillBeExpiredMillis,
                                                                     final Token token){

        final Monitor monitor = MonitorFactory.start("DATA: Level2AccountEntity.fetchOrCreate");
        
        final String level2AcountId = AccountIdGenerator.createIdBasedOnSocialNetwork(socialNetworkUserId, socialNetwork);

        return  RiakCommon.fetchEntityById(level2AcountId, Level2AccountEntity.class, token)
                .flatMap(new Mapper<Level2AccountEntity, Future<Level2Account>>() {
                    @Override
                    public Future<Level2Account> apply(final Level2AccountEntity fetchedLevel2AccountEntity) {
                        // A null fetch result is treated as missing, and the record is created
                        // from the passed values. When a record exists it is returned unchanged,
                        // and the passed user state id, access token and expiry are ignored.
                        if (fetchedLevel2AccountEntity == null) {
                            return create(socialNetworkUserId, userStateId, socialNetwork, accessToken, timeWhenTokenWillBeExpiredMillis, token);
                        } else {
                            return Futures.successful(fetchedLevel2AccountEntity);
                        }
                    }
                }, Riak.getExecutionContext())
                .andThen(new OnComplete<Level2Account>() {
                    @Override
                    public void onComplete(final Throwable throwable, final Level2Account level2Account) {
                        monitor.stop();
                    }
                }, Riak.getExecutionContext());
    }

    public static Future<Level2Account> fetch(final String level2AccountId, final Token token){

        return RiakCommon.fetchEntityById(level2AccountId, Level2AccountEntity.class, token)
                .flatMap(new Mapper<Level2AccountEntity, Future<Level2Account>>() {
                    @Override
                    public Future<Level2Account> apply(final Level2AccountEntity fetchedLevel2AccountEntity) {
                        // Only widens the result type from Level2AccountEntity to Level2Account,
                        // because in Java a Future of one is not a Future of the other. A null
                        // result passes through as a successful null.
                        return Futures.successful(fetchedLevel2AccountEntity);
                    }
                }, Riak.getExecutionContext());

    }

    public static Level2Account fetchSync(final String level2AccountId,  final Token token){

        // Blocking variant that returns the entity through its interface type, with no conversion.
        return RiakCommon.fetchEntityByIdSync(level2AccountId, Level2AccountEntity.class, token);

    }

    public static Future<List<String>> grabAllKeysByDate(final LocalDate localDate, final Token token){

        // Unlike the level-1 version, each per-day query is timed on its own, so
        // grabAllKeysFromBeginningOfTime records one of these timings per day as well as its own.
        final Monitor monitor = MonitorFactory.start("DATA: Level2AccountEntity.grabAllKeysByDate");

        return RiakCommon.binaryIndexSearch(Level2AccountEntity.class, CREATION_TIME_INDEX_NAME, localDate.toString(), token)
                .andThen(new OnComplete<List<String>>() {
                    @Override
                    public void onComplete(final Throwable throwable, final List<String> strings) {
                        monitor.stop();
                    }
                }, Riak.getExecutionContext());
    }

    //TODO: Find a more efficient way to fetch these ids in bulk.
    public static Future<Iterable<List<String>>> grabAllKeysFromBeginningOfTime(final Token token) {

        final Monitor monitor = MonitorFactory.start("DATA: Level2AccountEntity.grabAllKeysFromBeginningOfTime");

        final LocalDate now = LocalDate.now();
        LocalDate tmpDate = Dates.BEGINNING_OF_TIME.asDate();

            final List<Future<List<String>>> futureList = new ArrayList<Future<List<String>>>();

            //Grab all level2 keys by date
            while(tmpDate.isBefore(now) || tmpDate.isEqual(now)){
                // One index query per day from Dates.BEGINNING_OF_TIME to today inclusive, all
                // started at once; a start two days before today issues three queries.
                futureList.add(Level2AccountEntity.grabAllKeysByDate(tmpDate, token));
                tmpDate = tmpDate.plusDays(1);
            }

            // The combined future holds the per-day key lists in date order and fails if any one
            // query fails. The lists are not merged or deduplicated.
            return Futures.sequence(futureList, Riak.getExecutionContext())
                    .andThen(new OnComplete<Iterable<List<String>>>() {
                        @Override
                        public void onComplete(final Throwable throwable, final Iterable<List<String>> listIterable) {
                            monitor.stop();
                        }
                    }, Riak.getExecutionContext());
    }


}
