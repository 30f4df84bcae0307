/*
 * Checks that stored formula arguments are read back and feed DataCache's six normal
 * distributions. The twelve constructor values are mean and standard-deviation pairs, in the order
 * friends, subscribers, posts, other comments on user post, other likes on user post and other
 * likes on user comments. For example, friends get mean 1 and subscribers get deviation 4.
 */
package entities.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import identity.Token;

import org.junit.BeforeClass;
import org.junit.Test;

import support.Host;

import util.DataCache;

public class FormulaArgumentsEntityTest {

    private final Token token = new Token("BAformula");

    @BeforeClass
    public static void start() throws Exception {
        Host.start();
    }

    @Test
    public void distributionsComeFromTheStoredArguments() throws Exception {
        // Before anything is stored, fetchSync gives null rather than default arguments.
        assertNull(FormulaArgumentsEntity.fetchSync(token));
        Host.await(FormulaArgumentsEntity.store(new FormulaArgumentsEntity(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12), token));
        assertEquals(3.0, Host.await(FormulaArgumentsEntity.fetch(token)).getSubscribersMean(), 0);

        assertEquals(1.0, DataCache.getFriendsNormalDistribution(token).getMean(), 0);
        assertEquals(4.0, DataCache.getSubscribersNormalDistribution(token).getStandardDeviation(), 0);
        assertEquals(5.0, DataCache.getPostsNormalDistribution(token).getMean(), 0);
        assertEquals(8.0, DataCache.getOtherCommentsOnUserPostNormalDistribution(token).getStandardDeviation(), 0);
        assertEquals(9.0, DataCache.getOtherLikesOnUserPostNormalDistribution(token).getMean(), 0);
        assertEquals(12.0, DataCache.getOtherLikesOnUserCommentsNormalDistribution(token).getStandardDeviation(), 0);
    }
}
