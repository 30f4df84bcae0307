/*
 * Persists level-1 account records in a Riak bucket keyed by account id, with a secondary index on
 * the day each record was created. Instances are immutable, so attaching or detaching a level-3
 * DNA account builds a copy through the copy constructor and stores that copy, and the calling
 * instance stays as it was. fetchOrCreate looks up the record keyed by the token's account id and
 * stores a fresh one when the lookup yields null. Each timed asynchronous operation starts a JAMon
 * monitor and stops it in an andThen callback on the Riak execution context, which runs on success
 * and on failure.
 */
package entities.common;

import akka.dispatch.Futures;
import akka.dispatch.Mapper;
import akka.dispatch.OnComplete;

import com.basho.riak.client.convert.RiakIndex;
import com.basho.riak.client.convert.RiakKey;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jamonapi.Monitor;
import com.jamonapi.MonitorFactory;

import constants.Dates;

import identity.Token;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.LocalDate;

import riak.Riak;
import riak.RiakCommon;
import riak.RiakEntity;

import scala.concurrent.Future;

@RiakEntity(bucketName = "level1.account", lastWriteWins = true)
public class Level1AccountEntity {

    public static final String ACCOUNT_PREFIX = "BA";
    public static final String CREATION_TIME_INDEX_NAME = "creationTime";

    @JsonProperty @RiakKey private final String level1AccountId;
    @JsonProperty private final String level3DNAAccountId;

    /**
     * Holds LocalDate.toString() in ISO yyyy-MM-dd form and is indexed under creationTime, so
     * grabAllKeysByDate can match a whole day with one exact string lookup.
     */
    @JsonProperty @RiakIndex(name = CREATION_TIME_INDEX_NAME) private final String creationTime;

    /**
     * Jackson builds instances through this constructor, which leaves level3DNAAccountId null and
     * creationTime today; Jackson then sets both from the JSON through their fields.
     */
    @Deprecated
    @JsonCreator
    public Level1AccountEntity(@JsonProperty("level1AccountId") String level1AccountId) {
        this.level1AccountId = level1AccountId;
        this.level3DNAAccountId = null;
        this.creationTime = LocalDate.now().toString();
    }

    /**
     * Copy constructor used by attach and detach: it keeps the key and the original creationTime,
     * so the record stays in the same day's index entry, and replaces only level3DNAAccountId,
     * which may be null.
     */
    @Deprecated
    public Level1AccountEntity(Level1AccountEntity baseAccount, String level3DNAAccountId){
        this.level1AccountId = baseAccount.getLevel1AccountId();
        this.creationTime = baseAccount.getCreationTime();
        this.level3DNAAccountId = level3DNAAccountId;
    }

    public String getLevel1AccountId() {
        return level1AccountId;
    }

    public String getLevel3DNAAccountId() {
        return level3DNAAccountId;
    }

    public String getCreationTime() {
        return creationTime;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }

        final Level1AccountEntity that = (Level1AccountEntity) o;

        // Identity is the Riak key alone, so two instances with different level3DNAAccountId are
        // equal here and share a hash code. Use deepEquals to notice a change in the attached
        // account.
        if (!level1AccountId.equals(that.level1AccountId)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        return level1AccountId.hashCode();
    }
    
    /* Duplicates the semantics for equals but compares level3DNAAccountIds too 
     */
    
    public boolean deepEquals(final Object o) {
        if (this == o) {
            return true;
        }
        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }

        final Level1AccountEntity that = (Level1AccountEntity) o;

        if (!level1AccountId.equals(that.level1AccountId)) {
            return false;
        }
                
        // Null-safe comparison: two null ids count as equal, while a null on one side only counts
        // as different.
        if (level3DNAAccountId != null ? !level3DNAAccountId.equals(that.level3DNAAccountId) : that.level3DNAAccountId != null) {
            return false;
        }

        return true;
    }
      
    public Future<Void> attachLevel3DNAAccount(final String level3DNAAccountId, final Token token){

        final Monitor monitor = MonitorFactory.start("DATA: Level1AccountEntity.attachLevel3DNAAccount");
        
        // The new copy is what gets stored, not this instance, so a caller holding this object
        // still sees the old level3DNAAccountId after the future completes.
        final Level1AccountEntity newLevel1Account = new Level1AccountEntity(this, level3DNAAccountId);

        return RiakCommon.storeEntity(newLevel1Account, token)
                .andThen(new OnComplete<Void>() {
                    @Override
                    public void onComplete(final Throwable throwable, final Void aVoid) {
                        monitor.stop();
                    }
                }, Riak.getExecutionContext());

    }
        
    public Future<Void> detachFromLevel3DNAAccount(final Token token){
        
        final Monitor monitor = MonitorFactory.start("DATA: Level1AccountEntity.detachFromLevel3DNAAccount");
        
        // Passing null clears the link, and the stored record keeps its key and creationTime.
        final Level1AccountEntity newLevel1Account = new Level1AccountEntity(this, null);

        return RiakCommon.storeEntity(newLevel1Account, token)
                .andThen(new OnComplete<Void>() {
                    @Override
                    public void onComplete(final Throwable throwable, final Void aVoid) {
                        monitor.stop();
                    }
                }, Riak.getExecutionContext());
    }
    
    
    public static Future<Level1AccountEntity> fetch(final String level1AccountId, final Token token) {

        return RiakCommon.fetchEntityById(level1AccountId, Level1AccountEntity.class, token);

    }
    
    public static Future<Level1AccountEntity> fetchOrCreate(final Token token){
        
        final Monitor monitor = MonitorFactory.start("DATA: Level1AccountEntity.fetchOrCreate");
        
        // The record is keyed by the token's account id. A null fetch result routes into create,
        // while an existing record is wrapped unchanged.
        return RiakCommon.fetchEntityById(token.getAccountId(), Level1AccountEntity.class, token)
                .flatMap(new Mapper<Level1AccountEntity, Future<Level1AccountEntity>>() {
                    @Override
                    public Future<Level1AccountEntity> apply(final Level1AccountEntity fetchedLevel1account) {
                        if (fetchedLevel1account == null) {
                            return create(token);
                        } else {
                            return Futures.successful(fetchedLevel1account);
                        }
                    }
                }, Riak.getExecutionContext())
                .andThen(new OnComplete<Level1AccountEntity>() {
                    @Override
                    public void onComplete(final Throwable throwable, final Level1AccountEntity level1AccountEntity) {
                        monitor.stop();
                    }
                }, Riak.getExecutionContext());
        
    }

    public static Level1AccountEntity fetchSync(final String level1AccountId, final Token token){

        return RiakCommon.fetchEntityByIdSync(level1AccountId, Level1AccountEntity.class, token);

    }

    public static Future<Level1AccountEntity> create(final Token token){

        final Monitor monitor = MonitorFactory.start("DATA: Level1AccountEntity.create");

        // New records start with no level-3 account and with today's date as creationTime, both
        // set by the single-argument constructor.
        final Level1AccountEntity level1AccountEntity = new Level1AccountEntity(token.getAccountId());

        return RiakCommon.storeEntity(level1AccountEntity, token)
                .flatMap(new Mapper<Void, Future<Level1AccountEntity>>() {
                     @Override
                     public Future<Level1AccountEntity> apply(final Void parameter) {
                         return Futures.successful(level1AccountEntity);
                     }
                 }, Riak.getExecutionContext())
                .andThen(new OnComplete<Level1AccountEntity>() {
                    @Override
                    public void onComplete(final Throwable throwable, final Level1AccountEntity level1AccountEntity) {
                        monitor.stop();
                    }
                }, Riak.getExecutionContext());

    }

    public static Future<List<String>> grabAllKeysByDate(final LocalDate localDate, final Token token){
        // Returns keys only, from one query for the single given day.
        return RiakCommon.binaryIndexSearch(Level1AccountEntity.class, CREATION_TIME_INDEX_NAME, localDate.toString(), token);
    }

    //TODO: Find a more efficient way to fetch these ids in bulk.
    public static Future<Iterable<List<String>>> grabAllKeysFromBeginningOfTime(final Token token) {


        final Monitor monitor = MonitorFactory.start("DATA: Level1AccountEntity.grabAllKeysFromBeginningOfTime");

        final LocalDate now = LocalDate.now();
        LocalDate tmpDate = Dates.BEGINNING_OF_TIME.asDate();

        final List<Future<List<String>>> futureList = new ArrayList<Future<List<String>>>();

        //Grab all level1 keys by date
        while(tmpDate.isBefore(now) || tmpDate.isEqual(now)){
            // Issues one index query per calendar day from Dates.BEGINNING_OF_TIME through today
            // inclusive, and starts every query before any completes. For example, a start three
            // days before today yields four queries, and the count grows by one each day.
            futureList.add(grabAllKeysByDate(tmpDate, token));
            tmpDate = tmpDate.plusDays(1);
        }

        // sequence keeps the per-day lists in date order and fails as a whole if any single query
        // fails. The keys are not flattened or deduplicated.
        return Futures.sequence(futureList, Riak.getExecutionContext())
                .andThen(new OnComplete<Iterable<List<String>>>() {
                    @Override
                    public void onComplete(final Throwable throwable, final Iterable<List<String>> listIterable) {
                        monitor.stop();
                    }
                }, Riak.getExecutionContext());
    }
}
