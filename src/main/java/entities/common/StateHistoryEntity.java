/*
 * Keeps, for each calendar day, the ids of user states recorded on each social network, and the
 * static methods key each entry in Riak by that day's date string. Every instance holds one set
 * per SocialNetworks value. Updates never mutate an instance: addUserStateId copies the map, adds
 * the id, builds a new entity and stores it. The static addUserStateIdToHistory reads today's
 * entry and either creates it or calls addUserStateId, while grabAllKeysByDate and
 * grabAllKeysFromBeginningOfTime read entries back. The async methods return Akka futures on the
 * Riak execution context and time themselves with JAMon monitors; the Sync variants block instead.
 */
package entities.common;

import akka.dispatch.Futures;
import akka.dispatch.Mapper;
import akka.dispatch.OnComplete;

import com.basho.riak.client.convert.RiakKey;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jamonapi.Monitor;
import com.jamonapi.MonitorFactory;

import constants.Dates;
import constants.SocialNetworks;

import identity.Token;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.joda.time.LocalDate;

import riak.Riak;
import riak.RiakCommon;
import riak.RiakEntity;

import scala.concurrent.Future;

/**
 * Siblings are allowed, so two writers that read and update the same day at the same time leave
 * both versions; StateHistoryEntityConflictResolver merges such siblings by union.
 */
@RiakEntity(bucketName = "state.history", allowSiblings = true)
public class StateHistoryEntity {

    @JsonProperty
    @RiakKey
    private final String historyId;

    @JsonProperty
    private final Map<String, Set<String>> historyForEachNetwork;

    /**
     * Starts with an empty set for every SocialNetworks name, then adds each non-empty incoming
     * set into the matching slot; a null map gives all-empty sets. Every incoming key must be a
     * SocialNetworks name, because an unknown key finds no slot and the addAll throws
     * NullPointerException.
     */
    @JsonCreator
    public StateHistoryEntity(@JsonProperty("historyId") String historyId,
                              @JsonProperty("historyForEachNetwork") Map<String, Set<String>> historyForEachNetwork) {
        this.historyId = historyId;
        this.historyForEachNetwork = new HashMap<String, Set<String>>();
        for (SocialNetworks eachNetwork : SocialNetworks.values()) {
            Set<String> set = new HashSet<String>();
            this.historyForEachNetwork.put(eachNetwork.name(), set);
        }
        if (historyForEachNetwork != null && !historyForEachNetwork.isEmpty()) {
            for (String eachKey : historyForEachNetwork.keySet()) {
                Set<String> eachSet = historyForEachNetwork.get(eachKey);
                if (eachSet != null && !eachSet.isEmpty()) {
                    this.historyForEachNetwork.get(eachKey).addAll(eachSet);
                }
            }
        }
    }

    public String getHistoryId() {
        return historyId;
    }

    /**
     * Builds a deep copy with the same one-slot-per-network shape, so callers may add to the
     * returned sets without changing this entity.
     */
    public Map<String, Set<String>> getHistoryForEachNetwork() {
        Map<String, Set<String>> resultMap = new HashMap<String, Set<String>>();
        for (SocialNetworks eachNetwork : SocialNetworks.values()) {
            Set<String> set = new HashSet<String>();
            resultMap.put(eachNetwork.name(), set);
        }
        if (historyForEachNetwork != null && !historyForEachNetwork.isEmpty()) {
            for (String eachKey : historyForEachNetwork.keySet()) {
                Set<String> eachSet = historyForEachNetwork.get(eachKey);
                if (eachSet != null && !eachSet.isEmpty()) {
                    resultMap.get(eachKey).addAll(eachSet);
                }
            }
        }
        return resultMap;
    }

    /**
     * Stores a new entity holding this history plus userStateId under the same id, and completes
     * with that new entity once the write succeeds; this instance is left unchanged. The monitor
     * stops whether the store succeeds or fails.
     */
    public Future<StateHistoryEntity> addUserStateId(String userStateId, SocialNetworks socialNetwork, Token token) {
        final Monitor monitor = MonitorFactory.start("DATA: StateHistoryEntity.addUserStateId");
        Map<String, Set<String>> map = getHistoryForEachNetwork();
        map.get(socialNetwork.name()).add(userStateId);
        final StateHistoryEntity result = new StateHistoryEntity(historyId, map);
        return RiakCommon.storeEntity(result, token).flatMap(new Mapper<Void, Future<StateHistoryEntity>>() {
            @Override
            public Future<StateHistoryEntity> apply(Void parameter) {
                return Futures.successful(result);
            }
        }, Riak.getExecutionContext()).andThen(new OnComplete<StateHistoryEntity>() {
            @Override
            public void onComplete(Throwable throwable, StateHistoryEntity stateHistoryEntity) throws Throwable {
                monitor.stop();
            }
        }, Riak.getExecutionContext());
    }

    /**
     * Blocking form of addUserStateId: returns the new entity after the store call returns.
     */
    public StateHistoryEntity addUserStateIdSync(String userStateId, SocialNetworks socialNetwork, Token token) {
        Map<String, Set<String>> map = getHistoryForEachNetwork();
        map.get(socialNetwork.name()).add(userStateId);
        final StateHistoryEntity result = new StateHistoryEntity(historyId, map);
        RiakCommon.storeEntitySync(result, token);
        return result;
    }

    public static Future<Void> addUserStateIdToHistory(final String userStateId, final SocialNetworks socialNetwork, final Token token) {
        final Monitor monitor = MonitorFactory.start("DATA: StateHistoryEntity.addUserStateIdToHistory");
        // LocalDate.toString gives the ISO form yyyy-MM-dd, so all updates made on one day share a
        // single key.
        final String historyId = LocalDate.now().toString();
        return RiakCommon.fetchEntityById(historyId, StateHistoryEntity.class, token).flatMap(new Mapper<StateHistoryEntity, Future<Void>>() {
            @Override
            public Future<Void> apply(StateHistoryEntity fetchedStateHistory) {
                // No entry exists for today yet, so create one holding just this id under its
                // network; the constructor fills in empty sets for the other networks.
                if (fetchedStateHistory == null) {
                    Map<String, Set<String>> map = new HashMap<String, Set<String>>();
                    Set<String> set = new HashSet<String>();
                    set.add(userStateId);
                    map.put(socialNetwork.name(), set);
                    final StateHistoryEntity newStateHistoryEntity = new StateHistoryEntity(historyId, map);
                    return RiakCommon.storeEntity(newStateHistoryEntity, token);
                } else {
                    // An entry exists, so append through addUserStateId and drop the returned
                    // entity, which lets both branches yield Future<Void>.
                    return fetchedStateHistory.addUserStateId(userStateId, socialNetwork, token).flatMap(new Mapper<StateHistoryEntity, Future<Void>>() {
                        @Override
                        public Future<Void> apply(StateHistoryEntity parameter) {
                            return Futures.<Void>successful(null);
                        }
                    }, Riak.getExecutionContext());
                }
            }
        }, Riak.getExecutionContext()).andThen(new OnComplete<Void>() {
            @Override
            public void onComplete(Throwable throwable, Void aVoid) throws Throwable {
                monitor.stop();
            }
        }, Riak.getExecutionContext());
    }

    public static void addUserStateIdToHistorySync(final String userStateId, final SocialNetworks socialNetwork, final Token token) {
        final String historyId = LocalDate.now().toString();
        final StateHistoryEntity fetchedStateHistory = RiakCommon.fetchEntityByIdSync(historyId, StateHistoryEntity.class, token);
        // Same create-or-append choice as addUserStateIdToHistory, made with blocking Riak calls.
        if (fetchedStateHistory == null) {
            final Map<String, Set<String>> map = new HashMap<String, Set<String>>();
            Set<String> set = new HashSet<String>();
            set.add(userStateId);
            map.put(socialNetwork.name(), set);
            final StateHistoryEntity newStateHistoryEntity = new StateHistoryEntity(historyId, map);
            RiakCommon.storeEntitySync(newStateHistoryEntity, token);
        } else {
            fetchedStateHistory.addUserStateIdSync(userStateId, socialNetwork, token);
        }
    }

    public static Future<Set<String>> grabAllKeysByDate(LocalDate localDate, final SocialNetworks socialNetwork, Token token) {
        final Monitor monitor = MonitorFactory.start("DATA: StateHistoryEntity.grabAllKeysByDate");
        return RiakCommon.fetchEntityById(localDate.toString(), StateHistoryEntity.class, token).flatMap(new Mapper<StateHistoryEntity, Future<Set<String>>>() {
            @Override
            public Future<Set<String>> apply(final StateHistoryEntity fetchedStateHistory) {
                // A missing day yields an empty set rather than null. An existing day yields a
                // copy of that network's set, which is never null because every network has a
                // slot.
                return Futures.future(new Callable<Set<String>>() {
                    @Override
                    public Set<String> call() throws Exception {
                        if (fetchedStateHistory == null) {
                            return new HashSet<String>();
                        } else {
                            return fetchedStateHistory.getHistoryForEachNetwork().get(socialNetwork.name());
                        }
                    }
                }, Riak.getExecutionContext());
            }
        }, Riak.getExecutionContext()).andThen(new OnComplete<Set<String>>() {
            @Override
            public void onComplete(Throwable throwable, Set<String> strings) throws Throwable {
                monitor.stop();
            }
        }, Riak.getExecutionContext());
    }

    public static Future<Iterable<Set<String>>> grabAllKeysFromBeginningOfTime(final SocialNetworks socialNetwork, Token token) {
        final Monitor monitor = MonitorFactory.start("DATA: StateHistoryEntity.grabAllKeysFromBeginningOfTime");
        LocalDate now = LocalDate.now();
        // Walks day by day from Dates.BEGINNING_OF_TIME through today inclusive and starts one
        // fetch per day; for example, a start three days before today issues four fetches. If the
        // start lies after today, the loop never runs and the sequence is empty.
        LocalDate tmpDate = Dates.BEGINNING_OF_TIME.asDate();
        List<Future<Set<String>>> futureList = new ArrayList<Future<Set<String>>>();
        while (tmpDate.isBefore(now) || tmpDate.isEqual(now)) {
            futureList.add(grabAllKeysByDate(tmpDate, socialNetwork, token));
            tmpDate = tmpDate.plusDays(1);
        }
        // Futures.sequence keeps the per-day sets in date order and fails as a whole if any single
        // fetch fails.
        return Futures.sequence(futureList, Riak.getExecutionContext()).andThen(new OnComplete<Iterable<Set<String>>>() {
            @Override
            public void onComplete(Throwable throwable, Iterable<Set<String>> sets) throws Throwable {
                monitor.stop();
            }
        }, Riak.getExecutionContext());
    }
}
