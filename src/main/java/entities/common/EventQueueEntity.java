/*
 * Keeps, under each queue id in a last-write-wins Riak bucket, a queue of pending events ordered
 * oldest first and a history of events already handed out. addEvent and nextEvents each do a
 * read-modify-write. fetchAfterLastWrite chains the fetch behind the previous operation on the
 * same id in this process, through the shared static map. The change is made on copies, then store
 * persists it, and endWrite lets the next operation go. When the history or queue reaches its
 * limit, store hands off to archiveEntity. archiveEntity writes the history, plus the oldest
 * PERIOD events of a full queue, under the key id + SEPARATOR + index, then stores the main entity
 * with an empty history and the index raised by one.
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

import identity.Token;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import riak.Riak;
import riak.RiakCommon;
import riak.RiakEntity;

import scala.concurrent.ExecutionContext;
import scala.concurrent.Future;
import scala.concurrent.Promise;

@RiakEntity(
              bucketName = "event.queue",
              lastWriteWins = true
           )
public class EventQueueEntity {


    /**
     * These limits are public and not final, so they can be changed at run time. PERIOD is how
     * many of the oldest events a full queue loses to each archive. PERIOD must not exceed
     * MAX_QUEUEU_SIZE: otherwise archiveEntity polls past the end and adds null to a
     * PriorityQueue, which throws.
     */
    public static int MAX_HISTORY_SIZE = 10000;
    public static int MAX_QUEUEU_SIZE = 10000;
    public static int PERIOD = 5000;
    /**
     * Joins a queue id and an archive index into an archive key, for example "q1" and index 3 give
     * "q1.3".
     */
    public static final String SEPARATOR = ".";

    /**
     * The last read-modify-write begun on each queue id in this process, completed once it has
     * stored or failed; the next one on the same id fetches only after it.
     */
    private static final ConcurrentHashMap<String, Promise<Void>> LAST_WRITE_BY_QUEUE_ID = new ConcurrentHashMap<String, Promise<Void>>();

    /**
     * The key the entity is stored under, and the prefix of every archive key made from it.
     */
    @RiakKey
    private final String eventQueueId;

    /**
     * Ordered by EventVO.compareTo, so poll returns the event with the earliest timestamp.
     */
    @JsonProperty
    private final PriorityQueue<EventVO> queue;

    /**
     * Events already handed out by nextEvents. Events with the same eventId collapse into one.
     */
    @JsonProperty
    private final Set<EventVO> history;
    /**
     * How many archives this queue has written so far. The next archive goes under this index plus
     * one, so index 0 means no archive yet.
     */
    @JsonProperty
    private final int previousArchivedEventQueueIdx;

    @JsonCreator
    public EventQueueEntity(@JsonProperty("eventQueueId") String eventQueueId,
                            @JsonProperty("queue") PriorityQueue<EventVO> queue,
                            @JsonProperty("history") Set<EventVO> history,
                            @JsonProperty("previousArchivedEventQueueIdx") int previousArchivedEventQueueIdx) {

        this.eventQueueId = eventQueueId;
        // The given collections are copied into new ones, so the entity never shares them with its
        // caller. A null or empty argument gives an empty collection.
        this.queue = new PriorityQueue<EventVO>();
        if(queue!=null && !queue.isEmpty()) this.queue.addAll(queue);
        this.history = new HashSet<EventVO>();
        if(history!=null && !history.isEmpty()) this.history.addAll(history);
        this.previousArchivedEventQueueIdx = previousArchivedEventQueueIdx;

    }


    public String getEventQueueId() {
        return eventQueueId;
    }

    /**
     * Returns a copy, so callers can poll or add without changing this entity. addEvent and
     * nextEvents rely on this to build the next state.
     */
    public PriorityQueue<EventVO> getQueue() {
        return new PriorityQueue<EventVO>(queue);
    }

    public Set<EventVO> getHistory() {
        return new HashSet<EventVO>(history);
    }

    public int getPreviousArchivedEventQueueIdx() {
        return previousArchivedEventQueueIdx;
    }


    /**
     * Appends the event to the queue stored under the given id, creating the queue if it does not exist.
     */
    public static Future<EventQueueEntity> addEvent(String level3dnaId, final EventVO event, final Token token){

        final Monitor monitor = MonitorFactory.start("DATA: EventQueueEntity.addEvent");

        // Read-modify-write in turn with the others on this queue id, so that on the
        // last-write-wins bucket no writer overwrites the events another has just written.
        final Promise<Void> write = Futures.promise();
        final Future<EventQueueEntity> fetchEventQueueFuture = fetchAfterLastWrite(level3dnaId, write, token);

        final Future<EventQueueEntity> result = fetchEventQueueFuture
                                                    .flatMap(new Mapper<EventQueueEntity, Future<EventQueueEntity>>() {
                                                        @Override
                                                        public Future<EventQueueEntity> apply(EventQueueEntity fetchedEntity) {
                                                            EventQueueEntity newEntity = null;
                                                            // A null result means nothing is stored under this
                                                            // id yet. The new entity holds only this event, with
                                                            // an empty history and archive index 0.
                                                            if(fetchedEntity == null){
                                                                PriorityQueue<EventVO> newQueue = new PriorityQueue<EventVO>();
                                                                newQueue.add(event);
                                                                newEntity = new EventQueueEntity(level3dnaId, newQueue, null, 0);
                                                            }else{
                                                                PriorityQueue<EventVO> newQueue = fetchedEntity.getQueue();
                                                                newQueue.add(event);
                                                                // The fetched history is passed as is; the
                                                                // constructor copies it into the new entity.
                                                                newEntity = new EventQueueEntity(level3dnaId, newQueue, fetchedEntity.history, fetchedEntity.previousArchivedEventQueueIdx);
                                                            }

                                                            // store may archive first. In that case the stored
                                                            // and returned entity has an empty history and
                                                            // possibly a shorter queue than newEntity.
                                                            return EventQueueEntity.store(newEntity, token);

                                                        }
                                                    }, Riak.getExecutionContext())
                                                    .andThen(new OnComplete<EventQueueEntity>() {
                                                        @Override
                                                        public void onComplete(Throwable throwable, EventQueueEntity eventQueueEntity) throws Throwable {
                                                            // Runs on success and on failure, so the monitor is
                                                            // always stopped and the next write always starts.
                                                            monitor.stop();
                                                            endWrite(level3dnaId, write);
                                                        }
                                                    }, Riak.getExecutionContext());

        // The future from andThen completes only after the callback has run. So by the time the
        // caller sees the result, the next operation on this id has been released.
        return result;
    }


    /**
     * Takes up to the given amount of the oldest events from the queue and moves them to the history.
     */
    public static Future<List<EventVO>> nextEvents(String level3dnaId, int amount, final Token token){

        // This throws before a promise is put in the map, so an invalid call never blocks later
        // operations on the id.
        if(amount <= 0) throw new IllegalArgumentException("amount should be > 0");

        final Monitor monitor = MonitorFactory.start("DATA: EventQueueEntity.nextEvents");

        // In turn as in addEvent, so two callers never hand out the same events.
        final Promise<Void> write = Futures.promise();
        final Future<EventQueueEntity> fetchEventQueueFuture = fetchAfterLastWrite(level3dnaId, write, token);

        return  fetchEventQueueFuture
                        .flatMap(new Mapper<EventQueueEntity, Future<List<EventVO>>>() {
                            @Override
                            public Future<List<EventVO>> apply(EventQueueEntity fetchedEntity) {

                                final List<EventVO> result = new ArrayList<EventVO>();

                                // Nothing is stored yet, so nothing is written, and the empty list
                                // is returned after the turn ends.
                                if(fetchedEntity == null) return Futures.successful(result);

                                PriorityQueue<EventVO> queue = fetchedEntity.getQueue();

                                // poll returns null once the queue is empty, and those nulls are
                                // skipped. Example: amount 5 with 3 queued events returns those 3,
                                // oldest first.
                                for(int i = 0 ; i < amount ; i++){
                                    EventVO event = queue.poll();
                                    if(event != null) result.add(event);
                                }

                                final Set<EventVO> newHistory = fetchedEntity.getHistory();
                                // The handed-out events move into the history in the same write
                                // that removes them from the queue, so they are not lost between
                                // the two.
                                newHistory.addAll(result);


                                final EventQueueEntity newEntity = new EventQueueEntity(fetchedEntity.eventQueueId, queue, newHistory, fetchedEntity.previousArchivedEventQueueIdx);

                                // The events are returned only after the store succeeds. If the
                                // store fails, the returned future fails and the stored queue
                                // still holds the events.
                                return  EventQueueEntity
                                            .store(newEntity, token)
                                            .flatMap(new Mapper<EventQueueEntity, Future<List<EventVO>>>() {
                                                @Override
                                                public Future<List<EventVO>> apply(EventQueueEntity parameter) {
                                                    return Futures.successful(result);
                                                }
                                            }, Riak.getExecutionContext());


                            }
                        }, Riak.getExecutionContext())
                        .andThen(new OnComplete<List<EventVO>>() {
                            @Override
                            public void onComplete(Throwable throwable, List<EventVO> eventVOs) throws Throwable {
                                monitor.stop();
                                endWrite(level3dnaId, write);
                            }
                        }, Riak.getExecutionContext());

    }

    /**
     * Makes the write the last one on the queue id and fetches the queue once the write before it
     * has ended.
     */
    private static Future<EventQueueEntity> fetchAfterLastWrite(final String eventQueueId, final Promise<Void> write, final Token token) {
        // put atomically installs this write and returns the one it replaced. Each operation
        // therefore waits on exactly one predecessor, forming a chain per id. The first operation
        // on an id, or one after the chain has emptied, fetches at once.
        final ExecutionContext executionContext = Riak.getExecutionContext();
        final Promise<Void> lastWrite = LAST_WRITE_BY_QUEUE_ID.put(eventQueueId, write);
        final Future<Void> turn = (lastWrite == null) ? Futures.<Void>successful(null) : lastWrite.future();
        return turn.flatMap(new Mapper<Void, Future<EventQueueEntity>>() {
            @Override
            public Future<EventQueueEntity> apply(Void parameter) {
                // The fetch starts only once the predecessor's promise completes. endWrite
                // completes it with success even when that operation failed, so a failure never
                // stalls the chain.
                return RiakCommon.fetchEntityById(eventQueueId, EventQueueEntity.class, token);
            }
        }, executionContext);
    }

    /**
     * Ends the write, so the next one on the queue id can fetch.
     */
    private static void endWrite(final String eventQueueId, final Promise<Void> write) {
        // The two-argument remove deletes the entry only if it still holds this write. If a later
        // operation has already replaced it, the entry stays so that later operations keep
        // chaining. Removing it otherwise stops the map from keeping an entry for every id ever
        // used.
        LAST_WRITE_BY_QUEUE_ID.remove(eventQueueId, write);
        // Completes after the removal. A promise can be completed only once, so endWrite must run
        // exactly once per write.
        write.success(null);
    }

    /**
     * Stores the entity, archiving part of it first when the history or the queue has reached its limit.
     */
    private static Future<EventQueueEntity> store(final EventQueueEntity source, final Token token) {
        // The limits are checked with >=, so a history of exactly MAX_HISTORY_SIZE events, 10000
        // by default, already triggers an archive.
        if (source.history.size() >= MAX_HISTORY_SIZE || source.queue.size() >= MAX_QUEUEU_SIZE) {
            return archiveEntity(source, token);
        }
        return RiakCommon
                    .storeEntity(source, token)
                    .flatMap(new Mapper<Void, Future<EventQueueEntity>>() {
                        @Override
                        public Future<EventQueueEntity> apply(Void parameter) {
                            return Futures.successful(source);
                        }
                    }, Riak.getExecutionContext());
    }

    /**
     * Stores the history (and the oldest events of a full queue) under a new indexed key,
     * then stores the remaining entity with an empty history and an increased archive index.
     */
    private static Future<EventQueueEntity> archiveEntity(final EventQueueEntity source, final Token token) {

        final Monitor monitor = MonitorFactory.start("DATA: EventQueueEntity.archiveEntity");

        // The archive entity is built on the execution context: a copy of the history, plus the
        // oldest PERIOD events if the queue is full, under the key for index plus one.
        Future<Void> archivedEntityAndStoreFuture = Futures.future(new Callable<EventQueueEntity>() {
            @Override
            public EventQueueEntity call() throws Exception {



                final int newIndex = source.previousArchivedEventQueueIdx + 1;
                final String newKey = source.eventQueueId + SEPARATOR + newIndex;

                final PriorityQueue<EventVO> newQueue = new PriorityQueue<EventVO>();
                final PriorityQueue<EventVO> sourceQueue = source.getQueue();
                // Queue events go into the archive only when the queue has reached its limit. If
                // only the history was full, the archive's queue is empty.
                if(sourceQueue.size() >= MAX_QUEUEU_SIZE){
                    for(int i = 0 ; i < PERIOD ; i++){
                        // Example: a queue of 10000 events with PERIOD 5000 moves the 5000 oldest
                        // into the archive.
                        newQueue.add(sourceQueue.poll());
                    }
                }

                final Set<EventVO> newHistory = new HashSet<EventVO>(source.history);

                // The archive's own index field stays at the source's value; only its key carries
                // the new index.
                return new EventQueueEntity(newKey, newQueue, newHistory, source.previousArchivedEventQueueIdx);
            }

        }, Riak.getExecutionContext()).flatMap(new Mapper<EventQueueEntity, Future<Void>>() {
            @Override
            public  Future<Void> apply(final EventQueueEntity createdArchivedEntity) {
                //store archived entity
                return  RiakCommon.storeEntity(createdArchivedEntity, token);
            }
        }, Riak.getExecutionContext());

        // The main entity is rebuilt and stored only after the archive store succeeds. If
        // archiving fails, the stored main entity is left as it was.
        final Future<EventQueueEntity> newEntityFuture  =    archivedEntityAndStoreFuture

                                                                        .flatMap(new Mapper<Void, Future<EventQueueEntity>>() {
                                                                            @Override
                                                                            public Future<EventQueueEntity> apply(Void parameter) {

                                                                                return Futures.future(new Callable<EventQueueEntity>() {
                                                                                    @Override
                                                                                    public EventQueueEntity call() throws Exception {
                                                                                        final String newKey = source.eventQueueId;
                                                                                        final int newPreviousArchivedEventQueueIdx = source.previousArchivedEventQueueIdx + 1;
                                                                                        // The copy is taken again from the same source, so
                                                                                        // polling PERIOD times drops exactly the events that
                                                                                        // went into the archive. Example: 10000 queued
                                                                                        // events become 5000.
                                                                                        final PriorityQueue<EventVO> newQueue = source.getQueue();
                                                                                        if(newQueue.size() >= MAX_QUEUEU_SIZE){
                                                                                            for(int i = 0 ; i < PERIOD ; i++){
                                                                                                newQueue.poll();
                                                                                            }
                                                                                        }
                                                                                        // The whole previous history now lives only in the
                                                                                        // archive, so the main entity starts an empty
                                                                                        // history.
                                                                                        final Set<EventVO> newHistory = new HashSet<EventVO>();
                                                                                        return new EventQueueEntity(newKey, newQueue, newHistory, newPreviousArchivedEventQueueIdx);
                                                                                    }
                                                                                }, Riak.getExecutionContext())
                                                                                        .flatMap(new Mapper<EventQueueEntity, Future<EventQueueEntity>>() {
                                                                                            @Override
                                                                                            public Future<EventQueueEntity> apply(EventQueueEntity newEntity) {

                                                                                                return RiakCommon.storeEntity(newEntity, token)
                                                                                                        .flatMap(new Mapper<Void, Future<EventQueueEntity>>() {
                                                                                                            @Override
                                                                                                            public Future<EventQueueEntity> apply(Void parameter) {
                                                                                                                // This trimmed entity is what store, and through it
                                                                                                                // addEvent, returns.
                                                                                                                return Futures.successful(newEntity);
                                                                                                            }
                                                                                                        }, Riak.getExecutionContext());


                                                                                            }
                                                                                        }, Riak.getExecutionContext());
                                                                            }
                                                                        }, Riak.getExecutionContext());

        // The monitor is stopped whether archiving succeeds or fails.
        return newEntityFuture.andThen(new OnComplete<EventQueueEntity>() {
            @Override
            public void onComplete(Throwable throwable, EventQueueEntity eventQueueEntity) throws Throwable {
                monitor.stop();
            }
        }, Riak.getExecutionContext());
    }

}
