package support;

import akka.actor.ActorSystem;
import akka.dispatch.MessageDispatcher;

import entities.common.EventQueueEntity;
import entities.common.FormulaArgumentsEntity;
import entities.common.Level1AccountEntity;
import entities.common.Level2AccountEntity;
import entities.common.Level3DNAAccountEntity;
import entities.common.StateHistoryEntity;
import entities.fb.FbUserStateEntity;

import helpers.UserStateHelper;

import java.util.concurrent.TimeUnit;

import riak.Riak;

import scala.concurrent.Await;
import scala.concurrent.Future;
import scala.concurrent.duration.Duration;

import standin.riak.RiakStandIn;

/**
 * Does the host's part once per test JVM: the Riak stand-in, an actor system, Riak with every
 * entity class, and UserStateHelper.
 */
public class Host {

    public static final Class[] ENTITIES = {Level1AccountEntity.class, Level2AccountEntity.class,
            Level3DNAAccountEntity.class, EventQueueEntity.class, StateHistoryEntity.class, FbUserStateEntity.class,
            FormulaArgumentsEntity.class};

    public static MessageDispatcher dispatcher;

    public static synchronized void start() throws Exception {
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

    public static <T> T await(final Future<T> future) throws Exception {
        return Await.result(future, Duration.create(60, TimeUnit.SECONDS));
    }
}
