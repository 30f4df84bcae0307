/*
 * Turns a JSON string for one social-network comment into a Comment value, choosing the parser by
 * network. Only Facebook has a parser, and a payload carrying an "error" field becomes a
 * ForbiddenException for the token's account.
 */
package helpers.inside;

import constants.SocialNetworks;

import entities.common.CommentVO;
import entities.interfaces.Comment;

import exceptions.ForbiddenException;

import identity.Token;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentHelper {

    public static Comment constructComment(final String sourceObject, final SocialNetworks socialNetwork, final Token token) throws JSONException {
        // Any network other than Facebook is rejected with IllegalArgumentException rather than
        // returning null.
        switch (socialNetwork) {
            case Facebook:
                return createFacebookCommentFromJSON(sourceObject, token);
            default:
                throw new IllegalArgumentException("Illegal social network");
        }
    }

    private static CommentVO createFacebookCommentFromJSON(final String jsonString, final Token token)throws JSONException, ForbiddenException {

        final JSONObject object = new JSONObject(jsonString);
        if (object.has("error")) {
            throw new ForbiddenException("Facebook communication failed." + object.getString("error"), token.getAccountId());
        }

        // All five fields are required, because a missing key makes the getter throw
        // JSONException; "time" is read as a long and "likes" as an int.
        final String id = object.getString("id");
        final String fromid = object.getString("fromid");
        final long time = object.getLong("time");
        final int likes = object.getInt("likes");
        final String text = object.getString("text");

        return new CommentVO(id, fromid, time, text, likes);
    }
}
