/*
 * Exercises the Facebook NetworkProvider against the local Facebook service that
 * Host.startFacebook runs on its data file, with Riak and the dispatcher started by Host.start.
 * Methods without the Sync suffix return futures that Host.await blocks on for up to 60 seconds;
 * the Sync variants return the value directly. The access tokens map to fixture users ("ann-token"
 * is Ann Smith, id 1001). The tests cover permissions, likes, profiles, friends, subscribers,
 * posts, token extension and how errors from the service turn into exception types.
 */
package helpers.inside.fb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import constants.SocialNetworks;

import entities.interfaces.Comment;
import entities.interfaces.NetworkProvider;
import entities.interfaces.Post;
import entities.interfaces.UserProfile;

import exceptions.ForbiddenException;
import exceptions.SocialNetworkException;
import exceptions.internal.SessionHasExpiredException;

import helpers.inside.NetworkProviderFactory;

import identity.Token;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

import support.Host;

import util.SocialNetworkPermissions;

public class FbNetwokProviderTest {

    private static NetworkProvider provider;
    private final Token token = new Token("BAprovider");

    @BeforeClass
    public static void start() throws Exception {
        // Order matters: the Facebook settings must point at the local service before the provider
        // is created and first used.
        Host.startFacebook();
        Host.start();
        provider = NetworkProviderFactory.createProvider(SocialNetworks.Facebook, Host.dispatcher);
    }

    /**
     * Reduces profiles to their ids so expected sets can be compared by id alone.
     */
    private static Set<String> ids(final Set<UserProfile> profiles) {
        final Set<String> ids = new HashSet<String>();
        for (UserProfile eachProfile : profiles) {
            ids.add(eachProfile.getId());
        }
        return ids;
    }

    @Test
    public void readsPermissionsAndLikes() throws Exception {
        final Map<String, Boolean> permissions = Host.await(provider.checkPermissionsStatusByAccessToken("bob-token",
                SocialNetworkPermissions.requiredPermissionListOfString(SocialNetworks.Facebook), token));
        // Five permission names are requested for Facebook, and five entries come back: a granted
        // name maps to true, a refused one such as user_subscriptions to false.
        assertEquals(5, permissions.size());
        assertTrue(permissions.get("read_stream"));
        assertFalse(permissions.get("user_subscriptions"));
        // Likes come back as a set of liked page ids for the token's user, not as a count.
        assertEquals(new HashSet<String>(Arrays.asList("2001", "2002", "2003")),
                provider.fetchUserAllUserLikesByAccessTokenSync("ann-token", token));
    }

    @Test
    public void readsProfilesFriendsAndSubscribers() throws Exception {
        final UserProfile ann = Host.await(provider.fetchUserProfileByAccessToken("ann-token", token));
        assertEquals("1001", ann.getId());
        assertEquals("female", ann.getGender());
        // Ann's friend count of 2 matches the two friends, 1002 and 1003, returned further down.
        assertEquals(2, ann.getFriendCount());
        assertEquals("Cid Brown", provider.fetchUserProfileByUserIdSync("ann-token", "1003", token).getName());
        try {
            // An unknown user id must surface as SocialNetworkException rather than as a null or
            // empty profile.
            provider.fetchUserProfileByUserIdSync("ann-token", "999", token);
            throw new AssertionError("a missing user gave a profile");
        } catch (SocialNetworkException expected) {
        }

        assertEquals(new HashSet<String>(Arrays.asList("1002", "1003")), ids(provider.fetchUserFriendsByAccessTokenSync("ann-token", token)));
        final Set<UserProfile> subscribers = provider.fetchUserSubscribersByAccessTokenSync("ann-token", token);
        assertEquals(new HashSet<String>(Arrays.asList("1004", "1005")), ids(subscribers));
        for (UserProfile eachSubscriber : subscribers) {
            assertEquals("female", eachSubscriber.getGender());
            // Only subscriber 1004 has a picture in the data, so 1005 must come back with a null
            // picture URL.
            assertEquals(eachSubscriber.getId().equals("1004") ? "http://pictures.example.com/1004.jpg" : null, eachSubscriber.getPictureUrl());
        }
        // Looked up by user id, subscribers are those of user 1002, which has only 1004.
        assertEquals(new HashSet<String>(Arrays.asList("1004")), ids(provider.fetchUserSubscribersByUserIdSync("ann-token", "1002", token)));
    }

    @Test
    public void readsRecentOwnPostsWithCommentsAndFriendPosts() throws Exception {
        final Set<Post> posts = provider.fetchUserPostsFromOwnWallByAccessTokenSync("ann-token", token);
        final Set<String> postIds = new HashSet<String>();
        for (Post eachPost : posts) {
            postIds.add(eachPost.getPostId());
            if (eachPost.getPostId().equals("1001_1")) {
                // Post 1001_1 has 40 likes and its comments' like counts must add up to 4, so
                // likes are parsed for each comment, not only for the post.
                assertEquals(40, eachPost.getLikes());
                int commentLikes = 0;
                for (Comment eachComment : eachPost.getComments()) {
                    commentLikes += eachComment.getLikes();
                }
                assertEquals(4, commentLikes);
            }
        }
        // Exact set equality means the own-wall fetch may return no posts besides these two.
        assertEquals(new HashSet<String>(Arrays.asList("1001_1", "1001_2")), postIds);
        assertEquals("1002_1", provider.fetchUserPostsFromFriendWallByUserIdSync("ann-token", "1002", token).iterator().next().getPostId());
    }

    @Test
    public void extendsTokensOnlyForTheApplication() throws Exception {
        // The extension result is a map with the new access_token and an "expires" value as text;
        // the new token must still read Ann's profile on the next line.
        final Map<String, String> extended = Host.await(provider.extendSocialNetworkAccessToken("ann-token", token));
        assertEquals("5183999", extended.get("expires"));
        assertEquals("Ann Smith", provider.fetchUserProfileByAccessTokenSync(extended.get("access_token"), token).getName());

        // The application secret is saved and restored in finally, so later tests in the same JVM
        // that extend tokens still see the right value.
        final String secret = System.getProperty("fb.applicationSecret");
        System.setProperty("fb.applicationSecret", "wrong-secret");
        try {
            // With a wrong application secret, extension must fail with SocialNetworkException.
            provider.extendSocialNetworkAccessTokenSync("ann-token", token);
            throw new AssertionError("a wrong secret extended a token");
        } catch (SocialNetworkException expected) {
        } finally {
            System.setProperty("fb.applicationSecret", secret);
        }
    }

    @Test
    public void graphErrorsAreMapped() throws Exception {
        try {
            // Errors map by kind: an expired token gives SessionHasExpiredException, an unknown
            // token ForbiddenException, and an unknown user path a plain SocialNetworkException.
            provider.fetchUserProfileByAccessTokenSync("ann-expired-token", token);
            throw new AssertionError("an expired token was accepted");
        } catch (SessionHasExpiredException expected) {
        }
        try {
            provider.fetchUserFriendsByAccessTokenSync("unknown-token", token);
            throw new AssertionError("an unknown token was accepted");
        } catch (ForbiddenException expected) {
        }
        try {
            provider.fetchUserSubscribersByUserIdSync("ann-token", "nobody", token);
            throw new AssertionError("an unknown path was accepted");
        } catch (SocialNetworkException expected) {
        }
    }
}
