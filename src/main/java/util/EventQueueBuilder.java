/*
 * Compares the MAIN context score of an old and a new level-3 DNA account. When the score moved by
 * at least one point either way, it saves an increase or decrease event to the account's event
 * queue. The score difference is computed asynchronously on the Riak execution context, and a
 * flatMap then chooses and stores the event. The returned future completes with the new entity
 * once any save finishes. A JAMon monitor times the whole chain.
 */
package util;

import akka.dispatch.Futures;
import akka.dispatch.Mapper;
import akka.dispatch.OnComplete;

import com.jamonapi.Monitor;
import com.jamonapi.MonitorFactory;

import constants.Contexts;
import constants.EventCollection;

import entities.common.ContextVO;
import entities.common.EventQueueEntity;
import entities.common.EventVO;
import entities.common.Level3DNAAccountEntity;

import identity.Token;

import java.util.Set;
import java.util.concurrent.Callable;

import riak.Riak;

import scala.concurrent.Future;

public class EventQueueBuilder {

    public static Future<Level3DNAAccountEntity> compare(final Level3DNAAccountEntity old,
                                                         final Level3DNAAccountEntity newOne,
                                                         final Token token) {
        final Monitor monitor = MonitorFactory.start("DATA: EventQueueBuilder.compare");

        // The difference is the new MAIN score minus the old one. If either set has no MAIN
        // context the result is 0.0, which later produces no event.
        Future<Double> finalScoreFuture = Futures.future(new Callable<Double>() {
            @Override
            public Double call() throws Exception {
                // compare
                Set<ContextVO> oldContexts = old.getDnaContexts();
                Set<ContextVO> newContexts = newOne.getDnaContexts();

                ContextVO oldMainContext = findMainContext(oldContexts);
                ContextVO newMainContext = findMainContext(newContexts);

                if (oldMainContext != null && newMainContext != null) {
                    return newMainContext.getScore() - oldMainContext.getScore();
                }

                return 0.0;
            }
        }, Riak.getExecutionContext());

        return finalScoreFuture.flatMap(new Mapper<Double, Future<Level3DNAAccountEntity>>() {
            @Override
            public Future<Level3DNAAccountEntity> apply(Double finalScore) {
                final EventCollection eventCollection;
                // The thresholds are inclusive. Old 4.2 and new 5.5 give 1.3, an increase; old 5.0
                // and new 4.5 give -0.5, no event; exactly -1 counts as a decrease.
                if (finalScore >= 1) {
                    eventCollection = EventCollection.INCREASE_OWN_SCORE;
                } else if (finalScore <= -1) {
                    eventCollection = EventCollection.DECREASE_OWN_SCORE;
                } else {
                    eventCollection = null;
                }

                ContextVO finalMainContext = findMainContext(newOne.getDnaContexts());
                // create event
                if (eventCollection != null && finalMainContext != null) {
                    // The description is built from the new MAIN score, not from the difference.
                    EventVO event = new EventVO(
                            eventCollection.getEventCode(),
                            eventCollection.getDescription(finalMainContext.getScore()),
                            eventCollection.getPictureUrl()
                    );

                    // save event
                    return EventQueueEntity.addEvent(newOne.getLevel3DNAAccountId(), event,
                            token).flatMap(new Mapper<EventQueueEntity, Future<Level3DNAAccountEntity>>() {
                                @Override
                                public Future<Level3DNAAccountEntity> apply(EventQueueEntity parameter) {
                                    // The saved queue entity is discarded and the chain continues
                                    // with the new account entity; a failed save fails the
                                    // returned future.
                                    return Futures.successful(newOne);
                                }
                            }, Riak.getExecutionContext()
                    );
                } else {
                    return Futures.successful(newOne);
                }

            }
        }, Riak.getExecutionContext())
                .andThen(new OnComplete<Level3DNAAccountEntity>() {
                    @Override
                    public void onComplete(Throwable throwable, Level3DNAAccountEntity level3DNAAccountEntity) throws Throwable {
                        // andThen runs on success and failure alike, so the monitor stops either
                        // way, and it does not change the result passed on.
                        monitor.stop();
                    }
                }, Riak.getExecutionContext());

    }

    /**
     * Linear scan that returns the first context whose name equals Contexts.MAIN's name, or null
     * when none matches.
     */
    private static ContextVO findMainContext(Set<ContextVO> contexts) {
        for (ContextVO eachContext : contexts) {
            if (eachContext.getContextName().equals(Contexts.MAIN.name())) {
                return eachContext;
            }
        }
        return null;
    }
}
