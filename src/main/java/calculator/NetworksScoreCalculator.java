/*
 * Turns a user's friends, subscribers and posts into a single MAIN context score. calculateScores
 * dispatches on the network and handles only Facebook. calculateFacebookScores counts comments and
 * likes from the posts, feeds six counts into normal distributions read from DataCache under the
 * caller's token, and averages the resulting probabilities. Each calculation is timed by a JAMon
 * monitor that is stopped in finally, even when a distribution lookup throws.
 */
package calculator;

import com.jamonapi.Monitor;
import com.jamonapi.MonitorFactory;

import constants.Contexts;
import constants.SocialNetworks;

import entities.common.ContextVO;
import entities.interfaces.Comment;
import entities.interfaces.Post;
import entities.interfaces.UserProfile;

import identity.Token;

import java.util.HashSet;
import java.util.Set;

import util.DataCache;

/**
 * Scores a user's social network state: each of the six statistics goes through its normal
 * distribution from DataCache, and the MAIN score is 100 times the mean of the six probabilities.
 */
public class NetworksScoreCalculator {

    public static Set<ContextVO> calculateScores(final String socialNetworkUserId,
                                                 final Set<? extends UserProfile> friends,
                                                 final Set<? extends UserProfile> subscribers,
                                                 final Set<? extends Post> posts,
                                                 final SocialNetworks socialNetwork,
                                                 final Token token) {
        // Any network other than Facebook, SocialDNA included, is rejected with
        // IllegalArgumentException.
        switch (socialNetwork) {
            case Facebook:
                return calculateFacebookScores(socialNetworkUserId, friends, subscribers, posts, token);
            default:
                throw new IllegalArgumentException("Illegal social network");
        }
    }

    private static Set<ContextVO> calculateFacebookScores(final String socialNetworkUserId,
                                                          final Set<? extends UserProfile> friends,
                                                          final Set<? extends UserProfile> subscribers,
                                                          final Set<? extends Post> posts,
                                                          final Token token) {
        final Monitor monitor = MonitorFactory.start("CALC: NetworksScoreCalculator.calculateFacebookScores");
        try {
            int otherCommentsOnUserPost = 0;
            int otherLikesOnUserPost = 0;
            int otherLikesOnUserComments = 0;
            // Null posts leave all three counts at zero; socialNetworkUserId must be non-null
            // whenever posts have comments, because equals is called on it.
            if (posts != null) {
                for (Post eachPost : posts) {
                    // Every like on a post is counted, without checking who gave it.
                    otherLikesOnUserPost += eachPost.getLikes();
                    for (Comment eachComment : eachPost.getComments()) {
                        // A comment written by the user counts for its likes, any other for
                        // itself.
                        if (socialNetworkUserId.equals(eachComment.getFromId())) {
                            otherLikesOnUserComments += eachComment.getLikes();
                        } else {
                            otherCommentsOnUserPost++;
                        }
                    }
                }
            }

            // Each cumulative probability lies between 0 and 1, so the sum lies between 0 and 6;
            // null friend, subscriber or post sets count as size zero.
            final double probabilitySum =
                    DataCache.getFriendsNormalDistribution(token).cumulativeProbability(size(friends)) +
                    DataCache.getSubscribersNormalDistribution(token).cumulativeProbability(size(subscribers)) +
                    DataCache.getPostsNormalDistribution(token).cumulativeProbability(size(posts)) +
                    DataCache.getOtherCommentsOnUserPostNormalDistribution(token).cumulativeProbability(otherCommentsOnUserPost) +
                    DataCache.getOtherLikesOnUserPostNormalDistribution(token).cumulativeProbability(otherLikesOnUserPost) +
                    DataCache.getOtherLikesOnUserCommentsNormalDistribution(token).cumulativeProbability(otherLikesOnUserComments);

            // MAIN is the only context, so it ranks first.
            final Set<ContextVO> contexts = new HashSet<ContextVO>();
            // Scales the mean probability to the range 0 to 100: probabilities 0.5, 0.5, 0.8, 0.2,
            // 0.6 and 0.4 sum to 3.0, giving 100 * 3.0 / 6 = 50.
            contexts.add(new ContextVO(Contexts.MAIN.name(), "1", 100 * probabilitySum / 6));
            return contexts;
        } finally {
            monitor.stop();
        }
    }

    /**
     * Lets absent sets score as empty ones instead of throwing.
     */
    private static int size(final Set<?> set) {
        return (set == null) ? 0 : set.size();
    }
}
