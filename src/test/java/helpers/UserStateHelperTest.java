/*
 * Runs the user state helper with the Facebook side supplied through Host.startFacebook. It covers
 * building a state from an access token, storing and reading it back, the sync variants, the
 * failure for an expired token, and the permission check. The expected counts of two friends, two
 * subscribers, three liked objects and three comments depend on what that Facebook side returns
 * for the ann token.
 */
package helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import constants.Contexts;
import constants.SocialNetworks;

import entities.common.ContextVO;
import entities.common.PostVO;
import entities.fb.FbUserStateEntity;
import entities.interfaces.UserState;

import exceptions.ServiceException;
import exceptions.internal.SessionHasExpiredException;

import identity.Token;

import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import support.Host;

import util.SocialNetworkPermissions;

public class UserStateHelperTest {

    private final Token token = new Token("BAuserstate");

    @BeforeClass
    public static void start() throws Exception {
        // Facebook is started before the rest of the host.
        Host.startFacebook();
        Host.start();
    }

    @Test
    public void buildsStoresAndReadsBackAUserState() throws Exception {
        final UserState built = Host.await(UserStateHelper.constructUserStateFromSocialNetworkWithAccessToken(
                "ann-token", SocialNetworks.Facebook, token));
        assertEquals("1001", built.getSocialNetworkUserId());
        assertEquals(2, built.getFriends().size());
        assertEquals(2, built.getSubscribers().size());
        assertEquals(3, built.getAllLikedObjectId().size());
        final ContextVO main = built.getContexts().iterator().next();
        assertEquals(Contexts.MAIN.name(), main.getContextName());

        // Read back by the built state's id. deepEquals and the matching MAIN score show the
        // stored copy equals what was built.
        final FbUserStateEntity stored = (FbUserStateEntity) Host.await(UserStateHelper.fetchUserState(built.getUserStateId(),
                SocialNetworks.Facebook, token));
        assertTrue(stored.deepEquals(built));
        assertEquals(main.getScore(), stored.getContexts().iterator().next().getScore(), 0);
        // Sums comments over every stored post, expecting 3, so comment sets survive storage.
        int comments = 0;
        for (PostVO eachPost : stored.getPosts()) {
            comments += eachPost.getComments().size();
        }
        assertEquals(3, comments);
    }

    @Test
    public void buildsAUserStateSynchronously() throws Exception {
        final UserState built = UserStateHelper.constructUserStateFromSocialNetworkWithAccessTokenSync(
                "bob-token", SocialNetworks.Facebook, token);
        assertEquals("Bob Jones", UserStateHelper.fetchUserStateSync(built.getUserStateId(), SocialNetworks.Facebook, token)
                .getMe().getName());
        // An expired token must fail. The sync call raises a ServiceException whose cause is the
        // SessionHasExpiredException, not that exception itself.
        try {
            UserStateHelper.constructUserStateFromSocialNetworkWithAccessTokenSync("ann-expired-token", SocialNetworks.Facebook, token);
            throw new AssertionError("an expired token built a state");
        } catch (ServiceException expected) {
            assertTrue(expected.getCause() instanceof SessionHasExpiredException);
        }
    }

    @Test
    public void checksPermissions() throws Exception {
        // Asks about the network's required permissions. The map gives one granted flag per
        // permission name: here user_likes is granted and friends_likes is not.
        final Map<String, Boolean> permissions = Host.await(UserStateHelper.checkPermissionsStatusFromSocialNetworkByAccessToken(
                "bob-token", SocialNetworks.Facebook, SocialNetworkPermissions.requiredPermissionListOfString(SocialNetworks.Facebook), token));
        assertTrue(permissions.get("user_likes"));
        assertFalse(permissions.get("friends_likes"));
    }
}
