package entities.interfaces;

import identity.Token;

import java.util.List;
import java.util.Map;
import java.util.Set;

import scala.concurrent.Future;

/**
 * Defines what a class implementation should doing and what
 * it should be implemented in order to be recognized as NetworkProvider
 */
public interface NetworkProvider {

    /**
     * Check if the user has given the permissions listed
     *
     * @param accessToken social network access token, e.g. facebook
     * @param permissions the permissions that should be granted by the user
     * @param token
     * @return Future of Map, key is permission, value is boolean
     */
    Future<Map<String,Boolean>> checkPermissionsStatusByAccessToken(String accessToken, List<String> permissions, Token token);

    /**
     * Blocking form of checkPermissionsStatusByAccessToken. Provider errors are thrown to the
     * caller instead of failing a future.
     */
    Map<String,Boolean> checkPermissionsStatusByAccessTokenSync(String accessToken, List<String> permissions, Token token) throws Exception;

    /**
     * Get all the objects the user has liked
     *
     * @param accessToken social network access tooken
     * @param token
     * @return Future set of liked object ids
     */
    Future<Set<String>> fetchUserAllUserLikesByAccessToken(String accessToken, Token token);

    /**
     * Blocking form of fetchUserAllUserLikesByAccessToken, returning the liked object ids
     * directly.
     */
    Set<String> fetchUserAllUserLikesByAccessTokenSync(String accessToken, Token token) throws Exception;

    /**
     * Fetches the likes of the given social network user rather than the token owner. The access
     * token is still needed to authorise the call.
     */
    Set<String> fetchUserAllUserLikesByUserId(String accessToken, String socialNetworkUserId, Token token);

    /**
     * Get user own profile from social network
     *
     * @param accessToken social network access token
     * @param token
     * @return Future UserProfile object
     */
    Future<UserProfile> fetchUserProfileByAccessToken(String accessToken, Token token);

    /**
     * Blocking form of fetchUserProfileByAccessToken. Failures are thrown as exceptions.
     */
    UserProfile fetchUserProfileByAccessTokenSync(String accessToken, Token token) throws Exception;

    /**
     * Fetches another user's profile by their social network id, using the caller's access token.
     */
    Future<UserProfile> fetchUserProfileByUserId(String accessToken, String socialNetworkUserId, Token token);

    /**
     * Blocking form of fetchUserProfileByUserId. Failures are thrown as exceptions.
     */
    UserProfile fetchUserProfileByUserIdSync(String accessToken, String socialNetworkUserId, Token token) throws Exception;

    /**
     * Get user's own posts from social network
     *
     * @param accessToken social network access token
     * @param token
     * @return Future Set of Post objects
     */
    Future<Set<Post>> fetchUserPostsFromOwnWallByAccessToken(String accessToken, Token token);

    /**
     * Blocking form of fetchUserPostsFromOwnWallByAccessToken. Failures are thrown as exceptions.
     */
    Set<Post> fetchUserPostsFromOwnWallByAccessTokenSync(String accessToken, Token token) throws Exception;

    /**
     * Fetches posts from the wall of the given user id, using the caller's access token.
     */
    Future<Set<Post>> fetchUserPostsFromFriendWallByUserId(String accessToken, String socialNetworkUserId, Token token);

    /**
     * Blocking form of fetchUserPostsFromFriendWallByUserId. Failures are thrown as exceptions.
     */
    Set<Post> fetchUserPostsFromFriendWallByUserIdSync(String accessToken, String socialNetworkUserId, Token token) throws Exception;

    /**
     * Get user's subscribers from social network
     *
     * @param accessToken social network access token
     * @param token
     * @return Future Set of UserProfile objects
     */
    Future<Set<UserProfile>> fetchUserSubscribersByAccessToken(String accessToken, Token token);

    /**
     * Blocking form of fetchUserSubscribersByAccessToken. Failures are thrown as exceptions.
     */
    Set<UserProfile> fetchUserSubscribersByAccessTokenSync(String accessToken, Token token) throws Exception;

    /**
     * Fetches the subscribers of the given user id, using the caller's access token.
     */
    Future<Set<UserProfile>> fetchUserSubscribersByUserId(String accessToken, String socialNetworkUserId, Token token);

    /**
     * Blocking form of fetchUserSubscribersByUserId. Failures are thrown as exceptions.
     */
    Set<UserProfile> fetchUserSubscribersByUserIdSync(String accessToken, String socialNetworkUserId, Token token) throws Exception;

    /**
     * Get user's friends from social network
     *
     * @param accessToken social network access token
     * @param token
     * @return Future Set of UserProfile objects
     */
    Future<Set<UserProfile>> fetchUserFriendsByAccessToken(String accessToken, Token token);

    /**
     * Blocking form of fetchUserFriendsByAccessToken. Failures are thrown as exceptions.
     */
    Set<UserProfile> fetchUserFriendsByAccessTokenSync(String accessToken, Token token) throws Exception;

    /**
     * Fetches the friends of the given user id. This one has no future-returning form.
     */
    Set<UserProfile> fetchUserFriendsByUserId(String accessToken, String socialNetworkUserId, Token token);

    /**
     * Extend the social network access token
     *
     * @param accessToken access token from social network
     * @param token
     * @return Future Map, whose key is token, value is newly
     * extended access token from social network
     */
    Future<Map<String,String>> extendSocialNetworkAccessToken(String accessToken, Token token);

    /**
     * Blocking form of extendSocialNetworkAccessToken, returning the same map shape directly.
     */
    Map<String,String> extendSocialNetworkAccessTokenSync(String accessToken, Token token) throws Exception;
}
