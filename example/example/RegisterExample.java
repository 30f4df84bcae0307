/*
 * Starts an actor system and the Riak layer, registers a Facebook login for a device, then prints
 * the resulting level3 account and its waiting events. Riak and UserStateHelper share the default
 * dispatcher, and every entity class is registered with Riak before any read or write. A level1
 * token is derived from the device id, the registration future is awaited for at most sixty
 * seconds, and the event queue is then fetched synchronously under the same token. Riak and the
 * actor system are torn down in the finally block whether or not registration succeeds.
 */
package example;

import akka.actor.ActorSystem;
import akka.dispatch.MessageDispatcher;

import com.basho.riak.client.RiakLink;

import constants.SocialNetworks;

import entities.common.ContextVO;
import entities.common.EventQueueEntity;
import entities.common.EventVO;
import entities.common.FormulaArgumentsEntity;
import entities.common.Level1AccountEntity;
import entities.common.Level2AccountEntity;
import entities.common.Level3DNAAccountEntity;
import entities.common.StateHistoryEntity;
import entities.fb.FbUserStateEntity;

import helpers.UserStateHelper;

import identity.Token;

import java.util.concurrent.TimeUnit;

import riak.Riak;
import riak.RiakCommon;

import scala.concurrent.Await;
import scala.concurrent.duration.Duration;

import util.AccountIdGenerator;
import util.SocialNetworkService;

/**
 * Does the host's part, then registers a Facebook login on a device and prints the level3 account
 * it gets and the events waiting for it. Arguments: a Facebook access token and a device id.
 */
public class RegisterExample {

    /**
     * Handed to registerSocialNetwork as its expiry argument, as a string.
     */
    private static final String SECONDS_UNTIL_TOKEN_EXPIRES = "5183999";

    public static void main(final String[] args) throws Exception {
        final ActorSystem system = ActorSystem.create("example");
        final MessageDispatcher dispatcher = system.dispatchers().lookup("akka.actor.default-dispatcher");
        Riak.initialize("example", dispatcher);
        for (Class eachEntity : new Class[]{Level1AccountEntity.class, Level2AccountEntity.class, Level3DNAAccountEntity.class,
                EventQueueEntity.class, StateHistoryEntity.class, FbUserStateEntity.class, FormulaArgumentsEntity.class}) {
            Riak.addEntityClass(eachEntity);
        }
        UserStateHelper.initialize(dispatcher);

        try {
            // args[1] is the device id and args[0] the access token; with fewer than two arguments
            // this throws ArrayIndexOutOfBoundsException before anything is registered, and the
            // finally block still runs.
            final Token token = new Token(AccountIdGenerator.createLevel1AccountId(args[1]));
            // Await.result blocks this thread and throws if the future fails or is not complete
            // within sixty seconds.
            final Level3DNAAccountEntity account = Await.result(SocialNetworkService.registerSocialNetwork(args[0],
                    SECONDS_UNTIL_TOKEN_EXPIRES, SocialNetworks.Facebook, token), Duration.create(60, TimeUnit.SECONDS));

            System.out.println("level3 account : " + account.getLevel3DNAAccountId());
            System.out.println("name           : " + account.getName());
            for (ContextVO eachContext : account.getDnaContexts()) {
                System.out.println(eachContext.getContextName() + " score     : " + eachContext.getScore());
            }
            for (RiakLink eachLink : account.getRiakLinks()) {
                System.out.println("link           : " + eachLink.getTag() + " -> " + eachLink.getKey());
            }
            final EventQueueEntity events = RiakCommon.fetchEntityByIdSync(account.getLevel3DNAAccountId(), EventQueueEntity.class, token);
            // A queue that is not stored counts as zero events.
            System.out.println("events waiting : " + ((events == null) ? 0 : events.getQueue().size()));
            if (events != null) {
                for (EventVO eachEvent : events.getQueue()) {
                    System.out.println("event          : " + eachEvent.getDescription());
                }
            }
        } finally {
            Riak.tearDown();
            system.shutdown();
        }
    }
}
