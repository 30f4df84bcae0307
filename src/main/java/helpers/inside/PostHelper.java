/*
 * Parses a Facebook post JSON string into a PostVO, reading its id, message and like count, and
 * builds each nested comment through CommentHelper with the same token. An "error" field at the
 * top level, or in any comment, aborts the whole post with ForbiddenException; other networks are
 * rejected with IllegalArgumentException.
 */
package helpers.inside;

import constants.SocialNetworks;

import entities.common.PostVO;
import entities.interfaces.Comment;
import entities.interfaces.Post;

import exceptions.ForbiddenException;

import identity.Token;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostHelper {

    public static Post constructPost(final String sourceObject, final SocialNetworks socialNetwork, final Token token)throws JSONException {
        switch (socialNetwork) {
            case Facebook:
                return createFacebookPostFromJSON(sourceObject, token);
            default:
                throw new IllegalArgumentException("Illegal social network");
        }
    }

    private static PostVO createFacebookPostFromJSON(final String jsonString, final Token token) throws JSONException, ForbiddenException {
        final JSONObject object = new JSONObject(jsonString);
        if (object.has("error")) {
            throw new ForbiddenException("Facebook communication failed." + object.getString("error"), token.getAccountId());
        }

        final String post_id = object.getString("post_id");
        final String message = object.getString("message");
        //TODO deal with null
        final String likesAsString = object.get("likes").toString();
        int likes = 0 ;
        // Likes arrive either as an object with a count or as some other value, and only the
        // object form is read: {"likes":{"count":5}} gives 5, while {"likes":7} leaves 0.
        if (likesAsString.startsWith("{")) {
            final JSONObject likesJsonObject = object.getJSONObject("likes");
            likes = likesJsonObject.getInt("count");
        }

        final JSONObject commentsJsonObject = object.getJSONObject("comments");
        final JSONArray commentListJsonObject = commentsJsonObject.getJSONArray("comment_list");

        // A HashSet, so a comment equal to one already added is kept once, and the order of the
        // comment_list array is not kept.
        final Set<Comment> comments = new HashSet<>();
        for (int i=0; i< commentListJsonObject.length(); i++) {
            final JSONObject eachJsonObject =  commentListJsonObject.getJSONObject(i);
            final Comment facebookPostCommentVO = CommentHelper.constructComment(eachJsonObject.toString(), SocialNetworks.Facebook, token);
            comments.add(facebookPostCommentVO);
        }

        return new PostVO(post_id, message, likes, comments);
    }
}
