/*
 * Checks that the JSON helpers build profiles, posts and comments from raw Facebook-style JSON
 * strings. The tests cover numbers read back as text, the difference between an absent and a null
 * friend count, which field a post's likes are read from, and which payloads or networks make the
 * helpers throw.
 */
package helpers.inside;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import constants.SocialNetworks;

import entities.interfaces.Comment;
import entities.interfaces.Post;
import entities.interfaces.UserProfile;

import exceptions.ForbiddenException;

import identity.Token;

import org.json.JSONException;
import org.junit.Test;

public class JsonHelpersTest {

    /**
     * Host is never started in this class; the token is only passed through to each helper.
     */
    private final Token token = new Token("BA1");

    @Test
    public void profileReadsNumbersAsTextAndTellsMissingFromNullFriendCount() throws Exception {
        UserProfile profile = UserProfileHelper.constructUserProfile(
                "{\"uid\":100,\"name\":\"Ann\",\"sex\":\"null\",\"pic\":\"p.png\",\"friend_count\":12}", SocialNetworks.Facebook, token);
        assertEquals("100", profile.getId());
        // The gender field holds the text "null", not a JSON null, and the helper must still give
        // back a Java null.
        assertNull(profile.getGender());
        assertEquals("p.png", profile.getPictureUrl());
        // The numeric uid 100 came back as the string "100" above, while friend_count stays an
        // int.
        assertEquals(12, profile.getFriendCount());
        // An explicit JSON null friend count gives -1, while a missing key (next assertion) gives
        // 0, so the two cases stay distinguishable.
        assertEquals(-1, UserProfileHelper.constructUserProfile("{\"uid\":1,\"name\":\"B\",\"friend_count\":null}",
                SocialNetworks.Facebook, token).getFriendCount());
        assertEquals(0, UserProfileHelper.constructUserProfile("{\"uid\":1,\"name\":\"B\"}",
                SocialNetworks.Facebook, token).getFriendCount());
    }

    @Test(expected = JSONException.class)
    public void profileWithoutIdIsRefused() throws Exception {
        UserProfileHelper.constructUserProfile("{\"name\":\"Ann\"}", SocialNetworks.Facebook, token);
    }

    @Test
    public void postCountsLikesOnlyFromTheirObjectAndReadsComments() throws Exception {
        Post post = PostHelper.constructPost("{\"post_id\":\"1_2\",\"message\":\"hi\",\"likes\":{\"count\":7},"
                + "\"comments\":{\"count\":1,\"comment_list\":[{\"id\":\"c1\",\"fromid\":5,\"time\":10,\"text\":\"yo\",\"likes\":2}]}}",
                SocialNetworks.Facebook, token);
        // Post likes are read from the "count" field of the likes object, here 7.
        assertEquals(7, post.getLikes());
        Comment comment = post.getComments().iterator().next();
        // The numeric fromid 5 comes back as the text "5"; comment likes are a plain number, 2,
        // unlike post likes.
        assertEquals("5", comment.getFromId());
        assertEquals(2, comment.getLikes());
        // A bare number under "likes" is not read as a count, so this post gives 0 even though the
        // value is 7; a comments object with no count is accepted.
        assertEquals(0, PostHelper.constructPost("{\"post_id\":\"1_3\",\"message\":\"\",\"likes\":7,"
                + "\"comments\":{\"comment_list\":[]}}", SocialNetworks.Facebook, token).getLikes());
    }

    @Test
    public void errorPayloadsAndOtherNetworksAreRefused() throws Exception {
        try {
            // A payload carrying an "error" key raises ForbiddenException instead of producing a
            // comment.
            CommentHelper.constructComment("{\"error\":\"x\"}", SocialNetworks.Facebook, token);
            throw new AssertionError("error payload accepted");
        } catch (ForbiddenException expected) {
        }
        try {
            // SocialDNA is refused with IllegalArgumentException even for an empty object.
            PostHelper.constructPost("{}", SocialNetworks.SocialDNA, token);
            throw new AssertionError("SocialDNA accepted");
        } catch (IllegalArgumentException expected) {
        }
    }
}
