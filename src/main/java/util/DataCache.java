/*
 * Builds and caches one normal distribution per social metric (friends, subscribers, posts, and
 * three kinds of activity by others on the user's content), with means and standard deviations
 * read from a stored formula-arguments record. A single Guava loading cache maps a metric key to
 * its distribution. Each public getter asks the cache for its fixed key and turns a load failure
 * into a ServiceException carrying the caller's account id. The caller's token is used only for
 * that error, because loading always uses the background token. Entries expire thirty minutes
 * after they are written, so changed stored arguments take effect at the next load.
 */
package util;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import entities.common.FormulaArgumentsEntity;

import exceptions.ServiceException;

import identity.Token;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.commons.math3.distribution.NormalDistribution;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataCache {
    private static final Logger logger = LoggerFactory.getLogger(DataCache.class);

    /**
     * These are the cache keys. The loader compares the requested key against them with equals,
     * and each getter passes exactly one of them, so every key a getter requests matches one
     * loader branch.
     */
    private static final String FRIENDS = "friends";
    private static final String SUBSCRIBERS = "subscribers";
    private static final String POSTS = "posts";
    private static final String OTHER_COMMENTS_ON_USER_POST = "otherCommentsOnUserPost";
    private static final String OTHER_LIKES_ON_USER_POST = "otherLikesOnUserPost";
    private static final String OTHER_LIKES_ON_USER_COMMENTS = "otherLikesOnUserComments";

    /**
     * The cache is static, so one instance is shared by all callers in the process. On a miss
     * Guava runs load for that key, and other threads asking for the same key wait for that
     * result. Thirty minutes after the write the entry is dropped and the next get reloads it.
     * Checked exceptions thrown by load reach the getters as ExecutionException.
     */
    private static final LoadingCache<String, NormalDistribution> normalDitributionCache =
            CacheBuilder.newBuilder()
                    .expireAfterWrite(30, TimeUnit.MINUTES)
                    .build(new CacheLoader<String, NormalDistribution>() {
                        public NormalDistribution load(String key) throws Exception {
                            // Each key loads on its own, so six cold misses fetch the arguments
                            // record six times. Keys loaded at different moments can come from
                            // different versions of the record.
                            FormulaArgumentsEntity argumentsEntity = FormulaArgumentsEntity.fetchSync(
                                    Token.backGroundAccessToke());
                            // A missing record does not fail the load; the built-in defaults are
                            // used and stay cached for the full expiry period, just like fetched
                            // values.
                            if (argumentsEntity == null) {
                                argumentsEntity = FormulaArgumentsEntity.defaultValue();
                                logger.debug("Could not fetch FormulaArgumentsEntity from DB : use default : "
                                        + argumentsEntity);
                            } else {
                                logger.debug("FormulaArgumentsEntity was fetched : " + argumentsEntity);
                            }

                            NormalDistribution normalDistribution = null;

                            // Picks the mean and standard deviation pair that matches the key; for
                            // example, a FRIENDS load builds from getFriendsMean and
                            // getFriendsStandartDeviation. The commons-math constructor requires a
                            // strictly positive standard deviation.
                            if (key.equals(FRIENDS)) {
                                normalDistribution = new NormalDistribution(argumentsEntity.getFriendsMean(),
                                        argumentsEntity.getFriendsStandartDeviation()
                                );
                                logger.debug("Construct NormalDistribution for friends");
                            } else if (key.equals(SUBSCRIBERS)) {
                                normalDistribution = new NormalDistribution(argumentsEntity.getSubscribersMean(),
                                        argumentsEntity.getSubscribersStandartDeviation()
                                );
                                logger.debug("Construct NormalDistribution for subscribers");
                            } else if (key.equals(POSTS)) {
                                normalDistribution = new NormalDistribution(argumentsEntity.getPostsMean(),
                                        argumentsEntity.getPostsStandartDeviation()
                                );
                                logger.debug("Construct NormalDistribution for posts");
                            } else if (key.equals(OTHER_COMMENTS_ON_USER_POST)) {
                                normalDistribution = new NormalDistribution(argumentsEntity.getOtherCommentsOnUserPostMean(),
                                        argumentsEntity.getOtherCommentsOnUserPostStandartDeviation()
                                );
                                logger.debug("Construct NormalDistribution for otherCommentsOnUserPost");
                            } else if (key.equals(OTHER_LIKES_ON_USER_POST)) {
                                normalDistribution = new NormalDistribution(argumentsEntity.getOtherLikesOnUserPostMean(),
                                        argumentsEntity.getOtherLikesOnUserPostStandartDeviation()
                                );
                                logger.debug("Construct NormalDistribution for otherLikesOnUserPost");
                            } else if (key.equals(OTHER_LIKES_ON_USER_COMMENTS)) {
                                normalDistribution = new NormalDistribution(argumentsEntity.getOtherLikesOnUserCommentsMean(),
                                        argumentsEntity.getOtherLikesOnUserCommentsStandartDeviation()
                                );
                                logger.debug("Construct NormalDistribution for otherLikesOnUserComments");
                            }

                            return normalDistribution;
                        }
                    });


    /**
     * Returns the cached friends distribution, loading it on first use or after expiry; the same
     * object goes to every caller until it expires.
     */
    public static NormalDistribution getFriendsNormalDistribution(Token token) {
        try {
            return normalDitributionCache.get(FRIENDS);
        } catch (ExecutionException e) {
            // ExecutionException wraps whatever load threw. It is rethrown as a ServiceException
            // with that cause and the account id from the caller's token.
            throw new ServiceException("Error while loading friends NormalDistribution from cache",
                    e,
                    token.getAccountId()
            );
        }
    }

    public static NormalDistribution getSubscribersNormalDistribution(Token token) {
        try {
            return normalDitributionCache.get(SUBSCRIBERS);
        } catch (ExecutionException e) {
            throw new ServiceException("Error while loading subscribers NormalDistribution from cache",
                    e,
                    token.getAccountId()
            );
        }
    }

    public static NormalDistribution getPostsNormalDistribution(Token token) {
        try {
            return normalDitributionCache.get(POSTS);
        } catch (ExecutionException e) {
            throw new ServiceException("Error while loading posts NormalDistribution from cache",
                    e,
                    token.getAccountId()
            );
        }
    }

    public static NormalDistribution getOtherCommentsOnUserPostNormalDistribution(Token token) {
        try {
            return normalDitributionCache.get(OTHER_COMMENTS_ON_USER_POST);
        } catch (ExecutionException e) {
            throw new ServiceException("Error while loading otherCommentsOnUserPost NormalDistribution from cache",
                    e,
                    token.getAccountId()
            );
        }
    }

    public static NormalDistribution getOtherLikesOnUserPostNormalDistribution(Token token) {
        try {
            return normalDitributionCache.get(OTHER_LIKES_ON_USER_POST);
        } catch (ExecutionException e) {
            throw new ServiceException("Error while loading otherLikesOnUserPost NormalDistribution from cache",
                    e,
                    token.getAccountId()
            );
        }
    }

    public static NormalDistribution getOtherLikesOnUserCommentsNormalDistribution(Token token) {
        try {
            return normalDitributionCache.get(OTHER_LIKES_ON_USER_COMMENTS);
        } catch (ExecutionException e) {
            throw new ServiceException("Error while loading otherLikesOnUserComments NormalDistribution from cache",
                    e,
                    token.getAccountId()
            );
        }
    }
}
