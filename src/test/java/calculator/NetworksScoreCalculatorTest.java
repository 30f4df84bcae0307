/*
 * Checks that the score calculator turns one user's friends, subscribers and posts into a single
 * MAIN context. That context's score is 100 times the mean of six normal-distribution cumulative
 * probabilities under the default formula arguments. The expected value is computed independently
 * with commons-math, so the test fixes which statistic feeds each distribution.
 */
package calculator;

import static org.junit.Assert.assertEquals;

import constants.Contexts;
import constants.SocialNetworks;

import entities.common.CommentVO;
import entities.common.ContextVO;
import entities.common.FormulaArgumentsEntity;
import entities.common.PostVO;
import entities.common.UserProfileVO;
import entities.interfaces.Comment;

import identity.Token;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.math3.distribution.NormalDistribution;
import org.junit.BeforeClass;
import org.junit.Test;

import support.Host;

public class NetworksScoreCalculatorTest {

    @BeforeClass
    public static void start() throws Exception {
        Host.start();
    }

    /**
     * Minimal Facebook profile whose id is also its name, with the optional fields null and friend
     * count 0.
     */
    private static UserProfileVO profile(final String id) {
        return new UserProfileVO(id, id, null, null, null, null, 0, "Facebook");
    }

    @Test
    public void mainScoreIsTheMeanProbabilityOfTheSixStatisticsUnderTheDefaults() {
        // Read against the expected values below: c1 and c3 are by users 2 and 3, giving 2
        // comments by others. c2 is by user 1, and its 3 likes give the likes-on-user-comments
        // statistic.
        final Set<Comment> comments = new HashSet<Comment>(Arrays.<Comment>asList(
                new CommentVO("c1", "2", 1, "by a friend", 5),
                new CommentVO("c2", "1", 1, "by the user", 3),
                new CommentVO("c3", "3", 1, "by another friend", 0)));
        // p2 has no comments, so only p1 contributes comments. The posts' like counts 10 and 4 sum
        // to the 14 used below.
        final Set<PostVO> posts = new HashSet<PostVO>(Arrays.asList(new PostVO("p1", "m", 10, comments), new PostVO("p2", "m", 4, null)));

        // User "1" has friends 2 and 3, giving a count of 2, and one subscriber, 4, giving a count
        // of 1.
        final Set<ContextVO> contexts = NetworksScoreCalculator.calculateScores("1",
                new HashSet<UserProfileVO>(Arrays.asList(profile("2"), profile("3"))),
                new HashSet<UserProfileVO>(Arrays.asList(profile("4"))), posts, SocialNetworks.Facebook, new Token("BAscore"));

        final FormulaArgumentsEntity defaults = FormulaArgumentsEntity.defaultValue();
        // Each cumulative probability lies in [0,1], so their sum divided by 6 and times 100 lies
        // in [0,100].
        final double expected = 100 * (
                new NormalDistribution(defaults.getFriendsMean(), defaults.getFriendsStandartDeviation()).cumulativeProbability(2)
                + new NormalDistribution(defaults.getSubscribersMean(), defaults.getSubscribersStandartDeviation()).cumulativeProbability(1)
                + new NormalDistribution(defaults.getPostsMean(), defaults.getPostsStandartDeviation()).cumulativeProbability(2)
                + new NormalDistribution(defaults.getOtherCommentsOnUserPostMean(), defaults.getOtherCommentsOnUserPostStandartDeviation()).cumulativeProbability(2)
                + new NormalDistribution(defaults.getOtherLikesOnUserPostMean(), defaults.getOtherLikesOnUserPostStandartDeviation()).cumulativeProbability(14)
                + new NormalDistribution(defaults.getOtherLikesOnUserCommentsMean(), defaults.getOtherLikesOnUserCommentsStandartDeviation()).cumulativeProbability(3)
        ) / 6;

        assertEquals(1, contexts.size());
        final ContextVO main = contexts.iterator().next();
        assertEquals(Contexts.MAIN.name(), main.getContextName());
        assertEquals("1", main.getRank());
        // The 1e-9 tolerance only absorbs floating-point rounding.
        assertEquals(expected, main.getScore(), 1e-9);
    }
}
