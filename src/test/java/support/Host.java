package support;

import akka.actor.ActorSystem;
import akka.dispatch.MessageDispatcher;

import com.basho.riak.client.RiakLink;

import entities.common.EventQueueEntity;
import entities.common.FormulaArgumentsEntity;
import entities.common.Level1AccountEntity;
import entities.common.Level2AccountEntity;
import entities.common.Level3DNAAccountEntity;
import entities.common.StateHistoryEntity;
import entities.fb.FbUserStateEntity;

import helpers.UserStateHelper;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import riak.Riak;

import scala.concurrent.Await;
import scala.concurrent.Future;
import scala.concurrent.duration.Duration;

import standin.facebook.FacebookStandIn;
import standin.riak.RiakStandIn;

/**
 * Does the host's part once per test JVM: the Riak stand-in, an actor system, Riak with every
 * entity class, and UserStateHelper; and starts the Facebook stand-in for the tests that need it.
 */
public class Host {

    /**
     * Every class here gets its bucket set up by start. An entity missing from this list is never
     * registered.
     */
    public static final Class[] ENTITIES = {Level1AccountEntity.class, Level2AccountEntity.class,
            Level3DNAAccountEntity.class, EventQueueEntity.class, StateHistoryEntity.class, FbUserStateEntity.class,
            FormulaArgumentsEntity.class};

    public static MessageDispatcher dispatcher;

    public static synchronized void start() throws Exception {
        // The null dispatcher check, together with synchronized, runs the setup once per JVM
        // whichever test class comes first. Riak must be initialized before the entity classes are
        // added.
        if (dispatcher == null) {
            RiakStandIn.start();
            dispatcher = ActorSystem.create("test").dispatchers().lookup("akka.actor.default-dispatcher");
            Riak.initialize("test", dispatcher);
            for (Class eachEntity : ENTITIES) {
                Riak.addEntityClass(eachEntity);
            }
            UserStateHelper.initialize(dispatcher);
        }
    }

    /**
     * Starts the Facebook stand-in on the shipped data and points the FbConstants settings at it;
     * must run before the provider is first used.
     */
    public static synchronized void startFacebook() throws Exception {
        // An fb.host setting means it is already running, so it is started at most once per JVM.
        if (System.getProperty("fb.host") == null) {
            FacebookStandIn.start(0, FacebookStandIn.DEFAULT_DATA_FILE).pointSettingsHere();
        }
    }

    /**
     * Writes the entity as a writer that read before another wrote: with no vector clock, so that
     * in a bucket allowing siblings it stands beside what is there.
     */
    public static void storeWithoutVectorClock(final Object entity) throws Exception {
        // withoutFetch skips reading the stored object, so no vector clock is sent; the properties
        // of the bucket are loaded lazily.
        Riak.pbcClient().fetchBucket(Riak.getFinalBucketName(entity.getClass())).lazyLoadBucketProperties().execute()
                .store(entity).withoutFetch().execute();
    }

    /**
     * The keys that an account's Riak links point at.
     */
    public static Set<String> linkedKeys(final Level3DNAAccountEntity account) {
        final Set<String> keys = new HashSet<String>();
        for (RiakLink eachLink : account.getRiakLinks()) {
            keys.add(eachLink.getKey());
        }
        return keys;
    }

    public static <T> T await(final Future<T> future) throws Exception {
        // Await.result rethrows the future's failure, and throws TimeoutException after 60
        // seconds.
        return Await.result(future, Duration.create(60, TimeUnit.SECONDS));
    }
}
