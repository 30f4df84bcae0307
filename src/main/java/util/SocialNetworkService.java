/*
 * Links a social network login to the caller's device and returns the resulting level3 DNA account
 * as a Scala future. registerSocialNetwork runs three asynchronous stages in order. First it
 * builds a user state from the access token. Then it fetches or creates the level2 account and
 * loads any level3 that account points to. Last it fetches or creates the level1 account for the
 * token and loads any level3 linked to it. The second and third stages each produce a Bundle, and
 * the final step picks one of five cases from which level3 references are present and whether
 * their ids match. Every stage runs on Riak's execution context and times itself with a JAMon
 * monitor.
 */
package util;

import akka.dispatch.Futures;
import akka.dispatch.Mapper;
import akka.dispatch.OnComplete;

import com.jamonapi.Monitor;
import com.jamonapi.MonitorFactory;

import constants.SocialNetworks;

import entities.common.Level1AccountEntity;
import entities.common.Level2AccountEntity;
import entities.common.Level3DNAAccountEntity;
import entities.interfaces.Level2Account;
import entities.interfaces.UserState;

import exceptions.ServiceException;

import helpers.UserStateHelper;

import identity.Token;

import java.util.concurrent.Callable;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import riak.Riak;

import scala.concurrent.Future;

/**
 * All members are static and share only the logger, so calls do not depend on each other through
 * state; the order of work comes only from how the futures are chained.
 */
public class SocialNetworkService {

    private static final Logger logger = LoggerFactory.getLogger(SocialNetworkService.class);

    /**
     * The returned future fails if any stage fails, because an exception thrown inside a Mapper
     * fails the mapped future and each later flatMap is then skipped. An example is a non-numeric
     * numberOfSecondsUntilTokenExpire, which makes Integer.parseInt throw in the level2 stage. The
     * token is passed to every entity call and is the only input the level1 lookup uses.
     */
    public static Future<Level3DNAAccountEntity> registerSocialNetwork(
            final String socialNetworkAccessToken,
            final String numberOfSecondsUntilTokenExpire,
            final SocialNetworks socialNetwork,
            final Token token) {
        // Started before any future is built, so the measured span covers the whole chain from
        // this call until the final result or failure, and it overlaps the two helper monitors.
        final Monitor monitor = MonitorFactory.start("DATA: SocialNetworkService.registerSocialNetwork");

        //----------------------------------------------------------------
        // preparations
        //----------------------------------------------------------------
        final Future<UserState> userStateFuture = UserStateHelper.constructUserStateFromSocialNetworkWithAccessToken(
                socialNetworkAccessToken,
                socialNetwork,
                token);

        // This stage starts only once userStateFuture succeeds. Its Bundle always has
        // level1AccountEntity and level3relatedToLevel1account set to null; the next stage fills
        // those in.
        final Future<Bundle> firstBundleFuture =
                findLevel3ByUserStateAndUpdateAccessTokeInsideLevel2OrCreateLevel2(
                        userStateFuture,
                        socialNetworkAccessToken,
                        numberOfSecondsUntilTokenExpire,
                        token);

        // The level1 lookup is chained on firstBundleFuture, so it never runs in parallel with the
        // level2 work and never runs if that stage failed.
        final Future<Bundle> completedBundleFuture =
                findLevel3AccountAtachedToThisLevel1AccountAndCreateLevel1AccountIfNotExist(
                        firstBundleFuture,
                        token);

        //----------------------------------------------------------------
        // main consideration over all possible cases
        //----------------------------------------------------------------
        final Future<Level3DNAAccountEntity> level3DNAAccountEntityFuture =
            completedBundleFuture.flatMap(new Mapper<Bundle, Future<Level3DNAAccountEntity>>() {
                @Override
                public Future<Level3DNAAccountEntity> apply(final Bundle completedBundle) {
                    // Case one: the network's level2 has no usable level3, and this device's
                    // level1 has none either, so a fresh level3 is built from the user state,
                    // level1 and level2 together.
                    if ((completedBundle.level3relatedToSocialNetwork == null) &&
                         completedBundle.level3relatedToLevel1account == null) {

                        logger.info("SocialNetworkService : registerSocialNetwork() : new user with new device");

                        return Level3DNAAccountEntity
                                .create(completedBundle.userState, completedBundle.level1AccountEntity, completedBundle.level2Account, token);

                    } else if ((completedBundle.level3relatedToSocialNetwork != null) &&
                               (completedBundle.level3relatedToLevel1account == null)) {

                        // Case two: the network already belongs to a level3 but the device does
                        // not. The device's level1 is attached to that existing level3, and the
                        // level3 returned by that call becomes the result.
                        logger.info("SocialNetworkService : registerSocialNetwork() : user try to use previously attached network on new device");

                        return completedBundle
                                .level3relatedToSocialNetwork
                                .attachLevel1Account(completedBundle.level1AccountEntity, token);

                    } else if ((completedBundle.level3relatedToSocialNetwork == null) &&
                               (completedBundle.level3relatedToLevel1account != null)) {

                        // Case three: the device already has a level3 but the network's level2
                        // does not. The existing level3 is extended with the user state and level2
                        // of the network.
                        logger.info("SocialNetworkService : registerSocialNetwork() : user try to attach new network to existing level3 account");

                        return completedBundle
                                .level3relatedToLevel1account
                                .updateWithSocialNetwork(completedBundle.userState, completedBundle.level2Account, token);

                    } else if ((completedBundle.level3relatedToSocialNetwork != null) &&
                               (completedBundle.level3relatedToLevel1account != null) &&
                               (completedBundle.level3relatedToSocialNetwork.getLevel3DNAAccountId().equals(
                                       completedBundle.level3relatedToLevel1account.getLevel3DNAAccountId()))) {

                        // Case four: both references name the same level3 id, so nothing needs
                        // linking. The already-loaded account is returned as a completed future
                        // without any further write.
                        logger.info("SocialNetworkService : registerSocialNetwork() : user try to attach existing network to existing level3 without conflicts (possible only by mistake)");

                        return Futures.successful(completedBundle.level3relatedToSocialNetwork);

                    } else if ((completedBundle.level3relatedToSocialNetwork != null) &&
                               (completedBundle.level3relatedToLevel1account != null) &&
                               (!completedBundle.level3relatedToSocialNetwork.getLevel3DNAAccountId().equals(
                                       completedBundle.level3relatedToLevel1account.getLevel3DNAAccountId()))) {

                        // Case five: the network and the device point at two different level3
                        // accounts. The resolver receives the network's account first and the
                        // device's account second, and its result becomes the returned account.
                        logger.info("SocialNetworkService : registerSocialNetwork() : case of mergering level3 accounts");

                        return DNAAccountConflictResolver.mergeTwoConflictsAccounts(
                                completedBundle.level3relatedToSocialNetwork,
                                completedBundle.level3relatedToLevel1account,
                                token);

                    } else {
                        // The four checks above cover every null and non-null pairing, and split
                        // the both-present pairing by whether the ids are equal. Throwing here,
                        // inside the mapper, fails the returned future with a ServiceException
                        // that carries the caller's account id.
                        throw new ServiceException("Unable connect the network", token.getAccountId());
                    }
                }
            }, Riak.getExecutionContext());

        // andThen passes the result or failure through unchanged. The callback ignores both
        // arguments, so the monitor stops whether the chain succeeded or failed.
        return level3DNAAccountEntityFuture
                .andThen(new OnComplete<Level3DNAAccountEntity>() {
                    @Override
                    public void onComplete(final Throwable throwable, final Level3DNAAccountEntity level3DNAAccountEntity) throws Throwable {
                        monitor.stop();
                    }
                }, Riak.getExecutionContext());
    }

    //----------------------------------------------------------------
    // helpers
    //----------------------------------------------------------------
    private static Future<Bundle> findLevel3ByUserStateAndUpdateAccessTokeInsideLevel2OrCreateLevel2(
            final Future<UserState> userStateFuture,
            final String socialNetworkAccessToken,
            final String numberOfSecondsUntilTokenExpire,
            final Token token) {

        // Produces the first Bundle: the user state, the level2 account for the network user with
        // its access token refreshed, and the level3 that level2 points to. The level3 is set only
        // if the id resolves to a stored record; otherwise it is null. The level1 slot and the
        // device-level3 slot are always null here.
        final Monitor monitor = MonitorFactory.start("DATA: SocialNetworkService.findLevel3ByUserStateAndUpdateAccessTokeInsideLevel2OrCreateLevel2");

        return userStateFuture
                .flatMap(new Mapper<UserState, Future<Bundle>>() {
                    @Override
                    public Future<Bundle> apply(final UserState userState) {
                        //----------------------------------------------------------------
                        // trying to find existing level2 within social network user id from user state
                        // and in case of no level2 we are going to create level2 account
                        //----------------------------------------------------------------
                        logger.info("SocialNetworkService : findLevel3ByUserStateAndUpdateAccessTokeInsideLevel2OrCreateLevel2() : fetch or create new level2account");

                        // The expiry passed on creation is an absolute time in milliseconds: now
                        // plus the given seconds. With "3600" at time T it is T + 3,600,000.
                        // Integer.parseInt fails on text that is not numeric or exceeds int range.
                        // SocialNetworks.valueOf fails unless the stored network name matches a
                        // constant exactly. Either failure fails this stage.
                        final Future<Level2Account> level2AccountFuture = Level2AccountEntity.fetchOrCreate(
                                userState.getSocialNetworkUserId(),
                                userState.getUserStateId(),
                                SocialNetworks.valueOf(userState.getSocialNetworkName()),
                                socialNetworkAccessToken,
                                DateTime.now().plusSeconds(Integer.parseInt(numberOfSecondsUntilTokenExpire)).getMillis(),
                                token);

                        return
                            level2AccountFuture.flatMap(new Mapper<Level2Account, Future<Bundle>>() {
                                @Override
                                public Future<Bundle> apply(final Level2Account fetchedOrCreatedLevel2Account) {
                                    //----------------------------------------------------------------
                                    // updating accessToken
                                    //----------------------------------------------------------------
                                    logger.info("SocialNetworkService : findLevel3ByUserStateAndUpdateAccessTokeInsideLevel2OrCreateLevel2() : update accessToken in level2account");

                                    // The token is refreshed on both paths, whether the level2 was
                                    // just fetched or just created. Here the raw seconds string is
                                    // handed over rather than the computed millisecond expiry. The
                                    // level3 lookup that follows reads the account returned by
                                    // this update, not the one fetched earlier.
                                    final Future<Level2Account> updateAccessTokenFuture =
                                            fetchedOrCreatedLevel2Account.updateAccessToken(
                                                    socialNetworkAccessToken,
                                                    numberOfSecondsUntilTokenExpire,
                                                    token);

                                    //----------------------------------------------------------------
                                    // try to load level3 from result level2
                                    //----------------------------------------------------------------
                                    return
                                            updateAccessTokenFuture
                                                    .flatMap(new Mapper<Level2Account, Future<Bundle>>() {
                                                        @Override
                                                        public Future<Bundle> apply(final Level2Account updatedLevel2account) {
                                                            // A level2 that was never linked, including one just
                                                            // created, yields a Bundle holding only the user
                                                            // state and the level2.
                                                            if (updatedLevel2account.getLevel3DNAAccountId() == null) {
                                                                logger.info("SocialNetworkService : findLevel3ByUserStateAndUpdateAccessTokeInsideLevel2OrCreateLevel2() : current level2account does not related to dnaAccount");

                                                                return Futures.successful(
                                                                        new Bundle(userState,
                                                                                null,
                                                                                updatedLevel2account,
                                                                                null,
                                                                                null));
                                                            } else {
                                                                logger.info("SocialNetworkService : findLevel3ByUserStateAndUpdateAccessTokeInsideLevel2OrCreateLevel2() : current level2account has related to dnaAccount");

                                                                // The fetch runs only for a non-null id. Its result
                                                                // goes into the level3relatedToSocialNetwork slot
                                                                // that registerSocialNetwork branches on.
                                                                return Level3DNAAccountEntity.fetch(updatedLevel2account.getLevel3DNAAccountId(), token).flatMap(new Mapper<Level3DNAAccountEntity, Future<Bundle>>() {
                                                                    @Override
                                                                    public Future<Bundle> apply(final Level3DNAAccountEntity fetchedLevel3) {
                                                                        // A stored id that resolves to no record is treated
                                                                        // exactly like a missing link. registerSocialNetwork
                                                                        // then ends in case one or case three, depending on
                                                                        // the device.
                                                                        if (fetchedLevel3 == null) {
                                                                            logger.info("SocialNetworkService : findLevel3ByUserStateAndUpdateAccessTokeInsideLevel2OrCreateLevel2() : there is no dnaAccount");

                                                                            return Futures.successful(
                                                                                    new Bundle(userState,
                                                                                            null,
                                                                                            updatedLevel2account,
                                                                                            null,
                                                                                            null));
                                                                        } else {
                                                                            logger.info("SocialNetworkService : findLevel3ByUserStateAndUpdateAccessTokeInsideLevel2OrCreateLevel2() : there is dnaAccount");

                                                                            // The fourth constructor argument is
                                                                            // level3relatedToSocialNetwork; the fifth, for the
                                                                            // device, stays null until the next stage.
                                                                            return Futures.successful(
                                                                                    new Bundle(userState,
                                                                                            null,
                                                                                            updatedLevel2account,
                                                                                            fetchedLevel3,
                                                                                            null));
                                                                        }
                                                                    }
                                                                }, Riak.getExecutionContext());
                                                            }
                                                        }
                                                    }, Riak.getExecutionContext());
                                }
                            }, Riak.getExecutionContext());
                    }
                }, Riak.getExecutionContext())
                .andThen(new OnComplete<Bundle>() {
                    @Override
                    public void onComplete(final Throwable throwable, final Bundle bundle) throws Throwable {
                        // Stops this helper's monitor on success or failure; the throwable and
                        // bundle are ignored.
                        monitor.stop();
                    }
                }, Riak.getExecutionContext());
    }

    private static Future<Bundle> findLevel3AccountAtachedToThisLevel1AccountAndCreateLevel1AccountIfNotExist(
            final Future<Bundle> bundleFuture,
            final Token token) {
        // Completes the Bundle from the previous stage by adding the level1 account for the token
        // and any level3 that level1 points to. The fields copied from the given Bundle are passed
        // on unchanged.
        final Monitor monitor = MonitorFactory.start("DATA: SocialNetworkService.findLevel3AccountAtachedToThisLevel1AccountAndCreateLevel1AccountIfNotExist");

        return bundleFuture.flatMap(new Mapper<Bundle, Future<Bundle>>() {
            @Override
            public Future<Bundle> apply(final Bundle givenBundle) {
                logger.info("SocialNetworkService : findLevel3AccountAtachedToThisLevel1AccountAndCreateLevel1AccountIfNotExist() : first check is user already have level1account on this device connected to dnaAccount");

                // The level1 account is found or created from the token alone, so the same device
                // token always resolves to the same record.
                final Future<Level1AccountEntity> level1AccountFuture =
                        Level1AccountEntity.fetchOrCreate(token);

                return
                        level1AccountFuture.flatMap(new Mapper<Level1AccountEntity, Future<Bundle>>() {
                    @Override
                    public Future<Bundle> apply(final Level1AccountEntity fetchedOrCreatedLevel1account) {
                        // No level3 id on the level1 means the device is not yet part of any DNA
                        // account, so the fifth slot is left null.
                        if (fetchedOrCreatedLevel1account.getLevel3DNAAccountId() == null) {
                            logger.info("SocialNetworkService : findLevel3AccountAtachedToThisLevel1AccountAndCreateLevel1AccountIfNotExist() : user does not have level1account on this device connected to dnaAccount");

                            // Futures.future runs the Callable as a task on Riak's execution
                            // context. The result is the same Bundle a completed future would
                            // carry, but it is produced asynchronously.
                            return Futures.future(new Callable<Bundle>() {
                                @Override
                                public Bundle call() throws Exception {
                                    return new Bundle(
                                            givenBundle.userState,
                                            fetchedOrCreatedLevel1account,
                                            givenBundle.level2Account,
                                            givenBundle.level3relatedToSocialNetwork,
                                            null);
                                }
                            }, Riak.getExecutionContext());

                        } else {
                            logger.info("SocialNetworkService : findLevel3AccountAtachedToThisLevel1AccountAndCreateLevel1AccountIfNotExist() : user has level1account on this device connected to dnaAccount");

                            // The fetched account is placed in the fifth slot as returned. If the
                            // lookup yields null, registerSocialNetwork treats the device as
                            // unlinked, just as it does when the id itself is null.
                            return Level3DNAAccountEntity
                                    .fetch(fetchedOrCreatedLevel1account.getLevel3DNAAccountId(), token)
                                    .flatMap(new Mapper<Level3DNAAccountEntity, Future<Bundle>>() {
                                        @Override
                                        public Future<Bundle> apply(final Level3DNAAccountEntity fetchedOldLevel3account) {
                                            return Futures.future(new Callable<Bundle>() {
                                                @Override
                                                public Bundle call() throws Exception {
                                                    return new Bundle(
                                                            givenBundle.userState,
                                                            fetchedOrCreatedLevel1account,
                                                            givenBundle.level2Account,
                                                            givenBundle.level3relatedToSocialNetwork,
                                                            fetchedOldLevel3account);
                                                }
                                            }, Riak.getExecutionContext());
                                        }
                                    }, Riak.getExecutionContext());
                        }
                    }
                }, Riak.getExecutionContext());
            }
        }, Riak.getExecutionContext())
        .andThen(new OnComplete<Bundle>() {
            @Override
            public void onComplete(final Throwable throwable, final Bundle bundle) throws Throwable {
                // Stops this helper's monitor once the completed Bundle or its failure is
                // available.
                monitor.stop();
            }
        }, Riak.getExecutionContext());

    }

    /**
     * Immutable carrier of the partial results passed between the stages. Each stage builds a new
     * instance instead of changing the previous one, and it copies forward whatever it does not
     * fill itself.
     */
    public static class Bundle {
        /**
         * The user state built from the social network access token. It is set by the first stage
         * and copied unchanged after that.
         */
        public final UserState userState;
        /**
         * The level1 account for the device token. It is null in the first stage's Bundle and set
         * by the second stage.
         */
        public final Level1AccountEntity level1AccountEntity;
        /**
         * The level2 account returned after its access token was updated.
         */
        public final Level2Account level2Account;
        /**
         * The level3 linked through the network's level2, or null when there is no id or the id
         * resolves to nothing.
         */
        public final Level3DNAAccountEntity level3relatedToSocialNetwork;
        /**
         * The level3 linked through the device's level1. It is always null after the first stage
         * and may still be null after the second.
         */
        public final Level3DNAAccountEntity level3relatedToLevel1account;

        public Bundle(final UserState userState,
                      final Level1AccountEntity level1AccountEntity,
                      final Level2Account level2Account,
                      final Level3DNAAccountEntity level3relatedToSocialNetwork,
                      final Level3DNAAccountEntity level3relatedToLevel1account) {
            this.userState = userState;
            this.level1AccountEntity = level1AccountEntity;
            this.level2Account = level2Account;
            this.level3relatedToSocialNetwork = level3relatedToSocialNetwork;
            this.level3relatedToLevel1account = level3relatedToLevel1account;
        }
    }
}
