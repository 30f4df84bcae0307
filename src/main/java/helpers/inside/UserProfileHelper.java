/*
 * Builds a UserProfileVO tagged as Facebook from one JSON row in either the FQL user shape or the
 * Graph shape, accepting both key spellings for the id, sex and picture. An "error" field yields
 * ForbiddenException for the token's account. Optional text fields that are absent or hold the
 * text "null" become null.
 */
package helpers.inside;

import constants.SocialNetworks;

import entities.common.UserProfileVO;
import entities.interfaces.UserProfile;

import exceptions.ForbiddenException;

import identity.Token;

import org.json.JSONException;
import org.json.JSONObject;

public class UserProfileHelper {

    public static UserProfile constructUserProfile(final String sourceObject, final SocialNetworks socialNetwork, final Token token)throws JSONException {
        switch (socialNetwork) {
            case Facebook:
                return createFacebookUserProfileFromFqlJSON(sourceObject, token);
            default:
                throw new IllegalArgumentException("Illegal social network");
        }
    }

    private static UserProfileVO createFacebookUserProfileFromFqlJSON(final String jsonString, final Token token) throws JSONException, ForbiddenException {
        final JSONObject object = new JSONObject(jsonString);
        if (object.has("error")) {
            throw new ForbiddenException("Facebook communication failed." + object.getString("error"), token.getAccountId());
        }

        // "uid" and "name" are required; every other field is optional. Graph rows, such as those of
        // the subscribers edge, name the id "id" and the sex "gender", and give the picture as
        // "picture": {"data": {"url": ...}} in place of "pic".
        final String id = object.has("uid") ? object.getString("uid") : object.getString("id");
        final String name = object.getString("name");

        // Read from "sex" when present, otherwise from "gender"; if neither key exists, or the
        // value is the text "null" in any case, gender stays null.
        String gender = null;
        final String sexKey = object.has("sex") ? "sex" : "gender";
        if (object.has(sexKey) && !object.getString(sexKey).equalsIgnoreCase("null"))  gender = object.getString(sexKey);

        String locale = null;
        if (object.has("locale")  && !object.getString("locale").equalsIgnoreCase("null")) locale = object.getString("locale");

        String email = null;
        if (object.has("email")  && !object.getString("email").equalsIgnoreCase("null")) email = object.getString("email");

        String pictureUrl = null;
        final JSONObject picture = object.optJSONObject("picture");
        // The flat "pic" wins when present or when there is no picture object; otherwise the
        // nested data.url is used. So {"picture":{"data":{"url":"u"}}} gives "u", and a picture
        // object lacking "data" throws JSONException.
        final String pic = object.has("pic") || picture == null ? object.optString("pic", "null") : picture.getJSONObject("data").optString("url", "null");
        if (!pic.equalsIgnoreCase("null")) pictureUrl = pic;

        // Three outcomes: no friend_count key leaves 0, the text "null" gives -1, and "250" gives
        // 250; non-integer text makes parseInt throw NumberFormatException.
        int friendCount = 0;
        if (object.has("friend_count")) {
            final String friendCountString = object.getString("friend_count");
            if (friendCountString != null && !friendCountString.equalsIgnoreCase("null")) {
                friendCount = Integer.parseInt(friendCountString);
            } else {
                friendCount = -1;
            }
        }

        return new UserProfileVO(id, name, gender, locale, email, pictureUrl, friendCount, SocialNetworks.Facebook.name());
    }
}
