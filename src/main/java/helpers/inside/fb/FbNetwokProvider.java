/*
 * Fetches Facebook user data (permissions, likes, profiles, wall posts, subscribers and friends)
 * and exchanges short-lived access tokens, by sending HTTP GETs through Play WS to the Graph host,
 * mostly as FQL queries. Each asynchronous method builds its URL with the static query helpers and
 * createFullRequestWithFql, sends it, then flatMaps the response into a Futures.future task on the
 * shared dispatcher. That task checks the status, reads the "data" array with org.json and builds
 * results through UserProfileHelper or PostHelper. A JAMon monitor started per call is stopped in
 * andThen on success or failure, and each Sync variant blocks up to 15 seconds on its asynchronous
 * twin.
 */
package helpers.inside.fb;

import akka.dispatch.Futures;
import akka.dispatch.Mapper;
import akka.dispatch.MessageDispatcher;
import akka.dispatch.OnComplete;

import com.jamonapi.Monitor;
import com.jamonapi.MonitorFactory;

import constants.FbConstants;
import constants.SocialNetworks;

import entities.interfaces.NetworkProvider;
import entities.interfaces.Post;
import entities.interfaces.UserProfile;

import exceptions.ForbiddenException;
import exceptions.ServiceException;
import exceptions.SocialNetworkException;
import exceptions.internal.SessionHasExpiredException;

import helpers.inside.PostHelper;
import helpers.inside.UserProfileHelper;

import identity.Token;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import play.api.libs.ws.Response;
import play.api.libs.ws.WS;

import scala.concurrent.Await;
import scala.concurrent.Future;
import scala.concurrent.duration.Duration;

/**
 * Singleton NetworkProvider for Facebook; the private constructor means getInstance is the only
 * way to obtain it, and every asynchronous method schedules its parsing and monitor callbacks on
 * the static dispatcher that getInstance stored.
 */
public class FbNetwokProvider implements NetworkProvider {

    /**
     * Common prefix of every FQL request, ending in "/fql?" so that createFullRequestWithFql can
     * append the q and access_token parameters directly.
     */
    private final static String BASE_REQUEST = FbConstants.HTTPS_SCHEMA.asString() + "://" + FbConstants.FACEBOOK_GRAPH_HOST
            .asString() + "/fql?";
    /**
     * Comma-separated field list passed as the fields parameter of the two Graph subscriber
     * requests, which do not go through FQL.
     */
    private static final String FACEBOOK_USER_PROFILE_FIELDS =
            "id,name,locale,gender,email,picture";

    /**
     * Lazily created single instance, guarded by the synchronized getInstance.
     */
    private static FbNetwokProvider INSTANCE;
    /**
     * Static and set only by the constructor, so the dispatcher from the first getInstance call
     * stays in use for the lifetime of the class and later arguments are ignored.
     */
    private static MessageDispatcher dispatcher;


    /** web service utils methods **/

    private static String fqlQueryFetchPermissionsStatus(List<String> permissions) {
        // Joins the permission names with commas; for example ["email","user_likes"] builds
        // "email,user_likes," and then loses its trailing comma.
        StringBuilder permissionStringBuilder = new StringBuilder();
        for (String eachPermission : permissions) {
            permissionStringBuilder.append(eachPermission);
            permissionStringBuilder.append(",");
        }
        // Requires a non-empty list: with no permissions the builder holds no comma, lastIndexOf
        // returns -1 and deleteCharAt(-1) throws StringIndexOutOfBoundsException before any
        // request is made.
        int indexOfLastComma = permissionStringBuilder.lastIndexOf(",");
        String permissionString = permissionStringBuilder.deleteCharAt(indexOfLastComma).toString();
        // The "+" characters stand for spaces in the query string, so the example yields
        // SELECT+email,user_likes+from+permissions+where+uid=me(), one row whose columns are the
        // requested permissions.
        return "SELECT+" + permissionString + "+from+permissions+where+uid=me()";
    }

    private static String fqlQueryFetchAllLikesByAccessToken() {
        // Returns at most 500 liked object ids for the token's owner; any likes beyond that limit
        // are not fetched.
        return "SELECT+object_id+FROM+like+WHERE+user_id=me()+LIMIT+500";
    }

    private static String fqlQueryFetchUserProfileByAccessToken() {
        // Same column list as the user-id and friends queries, so
        // UserProfileHelper.constructUserProfile receives rows of a single shape from all three.
        return "SELECT+uid,+name,+locale,+email,+pic,+sex,+friend_count+FROM+user+WHERE+uid=me()";
    }

    private static String fqlQueryFetchUserProfileByUserId(String userId) {
        // userId is concatenated as given, so it must already be a value that is valid in an FQL
        // where clause and in a URL.
        return "SELECT+uid,+name,+locale,+email,+pic,+sex,+friend_count+FROM+user+WHERE+uid=" +
                userId;
    }

    private static String fqlQueryFetchAllFriendsByAccessToken() {
        // The inner select collects the uid2 of every friend row whose uid1 is the token owner,
        // and the outer select returns the profile columns for those users.
        return "SELECT+uid,+name,+locale,+email,+pic,+sex,+friend_count" +
                "+FROM+user" +
                "+WHERE+uid+IN" +
                "+(SELECT+uid2+FROM+friend+WHERE+uid1=me())";
    }

    private static String fqlQueryFetchPostsFromOwnWall(int allAfterDaysAgo) {
        // Cutoff is the current time minus the given number of days; callers in this class pass
        // 90.
        DateTime cutoff = DateTime.now().minusDays(allAfterDaysAgo);
        // FQL compares created_time in Unix seconds, so milliseconds are divided by 1000, e.g.
        // 1,700,000,000,000 ms becomes 1,700,000,000.
        long unixTimeInSeconds = cutoff.getMillis() / 1000;
        // %3E is the percent-encoded ">" so only posts created after the cutoff are selected;
        // source_id and actor_id both equal to me() keep posts the owner wrote on their own wall,
        // up to 500 of them.
        String finalQuery = "SELECT+post_id,+message,+likes.count,+comments.count," +
                "+comments.comment_list" +
                "+FROM+stream+WHERE+source_id=me()+AND+actor_id=me()+AND+created_time+%3E" +
                "+" + unixTimeInSeconds + "+LIMIT+500";
        return finalQuery;
    }

    private static String fqlQueryFetchPostsFromFriendWall(String friendFacebookId, int
            allAfterDaysAgo) {
        // Same cutoff arithmetic as the own-wall query, days converted to Unix seconds.
        DateTime cutoff = DateTime.now().minusDays(allAfterDaysAgo);
        long unixTimeInSeconds = cutoff.getMillis() / 1000;
        // friendFacebookId is used for both source_id and actor_id, so only posts the friend wrote
        // on their own wall match; the id is inserted verbatim.
        String finalQuery = "SELECT+post_id,+message,+likes.count,+comments.count," +
                "+comments.comment_list" +
                "+FROM+stream+WHERE+source_id=" + friendFacebookId + "+AND+actor_id=" +
                friendFacebookId + "+AND+created_time+%3E" +
                "+" + unixTimeInSeconds + "+LIMIT+500";
        return finalQuery;
    }

    private static String createFullRequestWithFql(String accessToken, String fqlRequest) {
        // Produces BASE_REQUEST + "q=" + fql + "&access_token=" + token; neither value is encoded
        // here, so the FQL must already use "+" for spaces.
        StringBuilder queryBuilder = new StringBuilder(BASE_REQUEST);
        queryBuilder.append("q=");
        queryBuilder.append(fqlRequest);
        queryBuilder.append("&");
        queryBuilder.append("access_token=");
        queryBuilder.append(accessToken);
        return queryBuilder.toString();
    }


    /**
     * Synchronized so that concurrent first calls create one instance; once created, the
     * messageDispatcher argument has no effect.
     */
    public static synchronized FbNetwokProvider getInstance(MessageDispatcher messageDispatcher) {
        if (INSTANCE == null) {
            INSTANCE = new FbNetwokProvider(messageDispatcher);
        }
        return INSTANCE;
    }

    private FbNetwokProvider(MessageDispatcher messageDispatcher) {
        // Writes the static field from an instance constructor, which runs only once because of
        // the null check in getInstance.
        dispatcher = messageDispatcher;
    }


    @Override
    public Future<Map<String, Boolean>> checkPermissionsStatusByAccessToken(String
            socialNetworkAccessToken, final List<String> permissions, final Token token) {
        // Starts a JAMon timer under this label; it is stopped in the andThen callback so the
        // recorded time spans the request and the parsing.
        final Monitor monitor = MonitorFactory.start("Network: FbNetwokProvider.checkPermissionsStatusByAccessToken");
        String url = createFullRequestWithFql(socialNetworkAccessToken,
                fqlQueryFetchPermissionsStatus(permissions));
        // flatMap runs on the dispatcher after the HTTP response arrives, and the inner
        // Futures.future moves the JSON parsing onto that dispatcher too; an exception thrown in
        // call fails the returned future.
        return WS.url(url).get().flatMap(new Mapper<Response, Future<Map<String, Boolean>>>() {
            @Override
            public Future<Map<String, Boolean>> apply(final Response response) {
                return Futures.future(new Callable<Map<String, Boolean>>() {
                    @Override
                    public Map<String, Boolean> call() throws Exception {
                        try {
                            int statusCode = response.status();
                            // throwExceptionDependsOnError throws on every path, so the code below
                            // runs only for status 200; a body that is not JSON throws
                            // JSONException here, which the catch turns into ServiceException.
                            if (statusCode != 200) {
                                JSONObject object = new JSONObject(response.body());
                                throwExceptionDependsOnError(object, token);
                            }

                            // The response body is parsed again because the object from the error
                            // branch is scoped to that block.
                            JSONObject object = new JSONObject(response.body());
                            JSONArray jsonMainArr = object.getJSONArray("data");
                            Map<String, Boolean> resultMap = new HashMap<String, Boolean>();

                            // The permissions table gives one row for me(); more than one row is
                            // treated as an unparseable response.
                            if (jsonMainArr.length() > 1) {
                                throw new ServiceException("Cannot parse Facebook fql response : " +
                                        object.toString(), token.getAccountId());
                            }

                            // With an empty data array getJSONObject(0) throws JSONException,
                            // which ends as ServiceException rather than an all-false map.
                            JSONObject childJSONObject = jsonMainArr.getJSONObject(0);
                            // Every requested permission gets an entry, so the map's key set
                            // equals the request list; duplicate names just write the same key
                            // again.
                            for (String eachPermission : permissions) {
                                if (childJSONObject.has(eachPermission)) {
                                    int perm = childJSONObject.getInt(eachPermission);
                                    // Facebook reports each permission as an integer: 0 maps to
                                    // false and any other value to true; e.g.
                                    // {"email":1,"user_likes":0} gives email=true,
                                    // user_likes=false.
                                    if (perm == 0) {
                                        resultMap.put(eachPermission, false);
                                    } else {
                                        resultMap.put(eachPermission, true);
                                    }
                                } else {
                                    // A column absent from the row counts as not granted rather
                                    // than as an error.
                                    resultMap.put(eachPermission, false);
                                }
                            }
                            return resultMap;
                        } catch (JSONException e) {
                            // Covers missing "data", non-integer permission values and malformed
                            // JSON; the account id from the token is attached to the exception.
                            throw new ServiceException("Cannot parse Facebook fql response", e,
                                    token.getAccountId());
                        }
                    }
                }, dispatcher);
            }
        }, dispatcher).andThen(new OnComplete<Map<String, Boolean>>() {
            @Override
            public void onComplete(Throwable throwable, Map<String, Boolean> stringBooleanMap) throws
                    Throwable {
                // Runs whether the future succeeded or failed, and andThen passes the original
                // result or failure through unchanged.
                monitor.stop();
            }
        }, dispatcher);

    }

    @Override
    public Map<String, Boolean> checkPermissionsStatusByAccessTokenSync(String
                                                                                         socialNetworkAccessToken, final
                                                                     List<String> permissions, Token
                                                                                 token) throws Exception {
        // Blocks the calling thread; Await.result rethrows the future's failure, or throws a
        // TimeoutException after 15 seconds while the underlying request keeps running.
        return Await.result(checkPermissionsStatusByAccessToken(socialNetworkAccessToken,
                permissions, token), Duration.create(15, TimeUnit.SECONDS));
    }

    @Override
    public Future<Set<String>> fetchUserAllUserLikesByAccessToken(String socialNetworkAccessToken, final Token token) {
        // Timer label for this method, stopped in the andThen callback below.
        final Monitor monitor = MonitorFactory.start("Network: FbNetwokProvider.fetchUserAllUserLikesByAccessToken");
        String url = createFullRequestWithFql(socialNetworkAccessToken,
                fqlQueryFetchAllLikesByAccessToken());
        // Same response pipeline as the permission check: status test, then parsing in a
        // dispatcher task.
        return WS.url(url).get().flatMap(new Mapper<Response, Future<Set<String>>>() {
            @Override
            public Future<Set<String>> apply(final Response response) {
                return Futures.future(new Callable<Set<String>>() {
                    @Override
                    public Set<String> call() throws Exception {
                        try {
                            int statusCode = response.status();
                            if (statusCode != 200) {
                                JSONObject object = new JSONObject(response.body());
                                // Always throws, so a non-200 response never reaches the parsing
                                // below.
                                throwExceptionDependsOnError(object, token);
                            }
                            JSONObject object = new JSONObject(response.body());
                            JSONArray jsonMainArr = object.getJSONArray("data");
                            Set<String> allLikes = new HashSet<String>();
                            for (int i = 0; i < jsonMainArr.length(); i++) {
                                JSONObject childJSONObject = jsonMainArr.getJSONObject(i);
                                // Rows without an object_id or with an empty one are skipped
                                // rather than failing the whole result.
                                if (childJSONObject.has("object_id") && !childJSONObject.getString
                                        ("object_id").isEmpty()) {
                                    // A Set, so an id that appears in several rows is kept once;
                                    // with the query limit the result holds at most 500 ids.
                                    allLikes.add(childJSONObject.getString("object_id"));
                                }
                            }
                            return allLikes;
                        } catch (JSONException e) {
                            throw new ServiceException("Cannot parse Facebook fql response", e,
                                    token.getAccountId());
                        }
                    }
                }, dispatcher);
            }
        }, dispatcher).andThen(new OnComplete<Set<String>>() {
            @Override
            public void onComplete(Throwable throwable, Set<String> strings) throws Throwable {
                monitor.stop();
            }
        }, dispatcher);
    }

    @Override
    public Set<String> fetchUserAllUserLikesByAccessTokenSync(String socialNetworkAccessToken, Token token)
            throws Exception {
        // Blocking wrapper with the same 15-second limit as the other Sync methods.
        return Await.result(fetchUserAllUserLikesByAccessToken(socialNetworkAccessToken, token),
                Duration.create(15, TimeUnit.SECONDS));
    }

    @Override
    public Set<String> fetchUserAllUserLikesByUserId(String socialNetworkAccessToken, String
            userId, Token token) {
        // Throws IllegalStateException on every call, synchronously, before any request is sent.
        throw new IllegalStateException("Unsupported operation");
    }

    @Override
    public Future<UserProfile> fetchUserProfileByAccessToken(String socialNetworkAccessToken,
                                                             final Token token) {
        // Timer label for the token-owner profile fetch.
        final Monitor monitor = MonitorFactory.start("Network: FbNetwokProvider.fetchUserProfileByAccessToken");
        String url = createFullRequestWithFql(socialNetworkAccessToken,
                fqlQueryFetchUserProfileByAccessToken());
        return WS.url(url).get().flatMap(new Mapper<Response, Future<UserProfile>>() {
            @Override
            public Future<UserProfile> apply(final Response response) {
                return Futures.future(new Callable<UserProfile>() {
                    @Override
                    public UserProfile call() throws Exception {
                        try {
                            int statusCode = response.status();
                            if (statusCode != 200) {
                                JSONObject object = new JSONObject(response.body());
                                // Always throws, so only status 200 continues to profile parsing.
                                throwExceptionDependsOnError(object, token);
                            }
                            JSONObject object = new JSONObject(response.body());
                            JSONArray jsonMainArr = object.getJSONArray("data");
                            List<UserProfile> userProfileList = new ArrayList<UserProfile>();
                            for (int i = 0; i < jsonMainArr.length(); i++) {
                                JSONObject childJSONObject = jsonMainArr.getJSONObject(i);
                                // Each row is passed to the helper as a JSON string, tagged as
                                // Facebook and carrying the caller's token.
                                UserProfile userProfile = UserProfileHelper.constructUserProfile(childJSONObject
                                        .toString(), SocialNetworks.Facebook, token);
                                userProfileList.add(userProfile);
                            }
                            // Accepts exactly one row; an empty data array (for example when the
                            // query matches no user) or several rows give SocialNetworkException
                            // containing the raw body.
                            if (!userProfileList.isEmpty() && userProfileList.size() == 1) {
                                return userProfileList.get(0);
                            } else {
                                throw new SocialNetworkException("Can not parse user profile : " +
                                        "response : " + response.body(), token.getAccountId());
                            }
                        } catch (JSONException e) {
                            // JSON problems, including a missing "data" key, become
                            // ServiceException, which differs from the SocialNetworkException
                            // thrown for a wrong row count.
                            throw new ServiceException("Cannot parse Facebook profile response",
                                    e, token.getAccountId());
                        }
                    }
                }, dispatcher);
            }
        }, dispatcher).andThen(new OnComplete<UserProfile>() {
            @Override
            public void onComplete(Throwable throwable, UserProfile userProfile) throws Throwable {
                // Stops the timer on both outcomes.
                monitor.stop();
            }
        }, dispatcher);
    }

    @Override
    public UserProfile fetchUserProfileByAccessTokenSync(String socialNetworkAccessToken, Token
            token) throws Exception {
        // Blocks up to 15 seconds for the profile or rethrows its failure.
        return Await.result(fetchUserProfileByAccessToken(socialNetworkAccessToken, token),
                Duration.create(15, TimeUnit.SECONDS));
    }

    @Override
    public Future<UserProfile> fetchUserProfileByUserId(String socialNetworkAccessToken, String
            userId, final Token token) {
        // Timer label for the profile fetch by user id.
        final Monitor monitor = MonitorFactory.start("Network: FbNetwokProvider.fetchUserProfileByUserId");
        // Same pipeline as the token-owner profile, with the user id placed in the FQL where
        // clause.
        String url = createFullRequestWithFql(socialNetworkAccessToken,
                fqlQueryFetchUserProfileByUserId(userId));
        return WS.url(url).get().flatMap(new Mapper<Response, Future<UserProfile>>() {
            @Override
            public Future<UserProfile> apply(final Response response) {
                return Futures.future(new Callable<UserProfile>() {
                    @Override
                    public UserProfile call() throws Exception {
                        try {
                            int statusCode = response.status();
                            if (statusCode != 200) {
                                JSONObject object = new JSONObject(response.body());
                                // Always throws, so error responses never reach the row loop.
                                throwExceptionDependsOnError(object, token);
                            }
                            JSONObject object = new JSONObject(response.body());
                            JSONArray jsonMainArr = object.getJSONArray("data");
                            List<UserProfile> userProfileList = new ArrayList<UserProfile>();
                            for (int i = 0; i < jsonMainArr.length(); i++) {
                                JSONObject childJSONObject = jsonMainArr.getJSONObject(i);
                                // Profiles are built by the same helper and tags as the
                                // token-owner fetch.
                                UserProfile userProfile = UserProfileHelper.constructUserProfile(childJSONObject
                                        .toString(), SocialNetworks.Facebook, token);
                                userProfileList.add(userProfile);
                            }
                            // Exactly one row is required; an unknown user id yields an empty
                            // array and so a SocialNetworkException.
                            if (!userProfileList.isEmpty() && userProfileList.size() == 1) {
                                return userProfileList.get(0);
                            } else {
                                throw new SocialNetworkException("Can not parse user profile : " +
                                        "response : " + response.body(), token.getAccountId());
                            }
                        } catch (JSONException e) {
                            // Parse failures are wrapped with the account id taken from the
                            // caller's token, not from userId.
                            throw new ServiceException("Cannot parse Facebook profile response",
                                    e, token.getAccountId());
                        }
                    }
                }, dispatcher);
            }
        }, dispatcher).andThen(new OnComplete<UserProfile>() {
            @Override
            public void onComplete(Throwable throwable, UserProfile userProfile) throws Throwable {
                // Stops the timer on both outcomes.
                monitor.stop();
            }
        }, dispatcher);
    }

    @Override
    public UserProfile fetchUserProfileByUserIdSync(String socialNetworkAccessToken, String
            userId, Token token) throws Exception {
        // Blocking form of the user-id profile fetch with the same 15-second limit.
        return Await.result(fetchUserProfileByUserId(socialNetworkAccessToken, userId, token),
                Duration.create(15, TimeUnit.SECONDS));
    }

    @Override
    public Future<Set<Post>> fetchUserPostsFromOwnWallByAccessToken(String socialNetworkAccessToken, final Token token) {
        // Timer label for the own-wall post fetch.
        final Monitor monitor = MonitorFactory.start("Network: FbNetwokProvider.fetchUserPostsFromOwnWallByAccessToken");
        // Fixed window of 90 days: only posts created after now minus 90 days are requested.
        String url = createFullRequestWithFql(socialNetworkAccessToken,
                fqlQueryFetchPostsFromOwnWall(90));
        return WS.url(url).get().flatMap(new Mapper<Response, Future<Set<Post>>>() {
            @Override
            public Future<Set<Post>> apply(final Response response) {
                return Futures.future(new Callable<Set<Post>>() {
                    @Override
                    public Set<Post> call() throws Exception {
                        try {
                            int statusCode = response.status();
                            if (statusCode != 200) {
                                JSONObject object = new JSONObject(response.body());
                                // Always throws, so only status 200 proceeds to post parsing.
                                throwExceptionDependsOnError(object, token);
                            }
                            JSONObject object = new JSONObject(response.body());
                            JSONArray jsonMainArr = object.getJSONArray("data");
                            Set<Post> postList = new HashSet<Post>();
                            for (int i = 0; i < jsonMainArr.length(); i++) {
                                JSONObject childJSONObject = jsonMainArr.getJSONObject(i);
                                // Each stream row is converted by PostHelper from its JSON text;
                                // an exception from the helper fails the future.
                                Post postVO = PostHelper.constructPost(childJSONObject .toString(),
                                        SocialNetworks.Facebook, token);
                                // A HashSet, so posts that are equal by Post's equals and hashCode
                                // are collapsed.
                                postList.add(postVO);
                            }
                            return postList;
                        } catch (JSONException e) {
                            // JSON errors in the body or the data array become ServiceException.
                            throw new ServiceException("Cannot parse Facebook fql response", e,
                                    token.getAccountId());
                        }
                    }
                }, dispatcher);
            }
        }, dispatcher).andThen(new OnComplete<Set<Post>>() {
            @Override
            public void onComplete(Throwable throwable, Set<Post> posts) throws Throwable {
                // Stops the timer on both outcomes.
                monitor.stop();
            }
        }, dispatcher);
    }

    @Override
    public Set<Post> fetchUserPostsFromOwnWallByAccessTokenSync(String
                                                                                 socialNetworkAccessToken, Token
                                                                     token) throws Exception {
        // Blocking form of the own-wall fetch, limited to 15 seconds.
        return Await.result(fetchUserPostsFromOwnWallByAccessToken(socialNetworkAccessToken,
                token), Duration.create(15, TimeUnit.SECONDS));
    }

    @Override
    public Future<Set<Post>> fetchUserPostsFromFriendWallByUserId(String socialNetworkAccessToken, String
            userId, final Token token) {
        // Timer label for the friend-wall post fetch.
        final Monitor monitor = MonitorFactory.start("Network: FbNetwokProvider.fetchUserPostsFromFriendWallByUserId");
        // Same 90-day window as the own-wall fetch, but filtered on the given user id.
        String url = createFullRequestWithFql(socialNetworkAccessToken,
                fqlQueryFetchPostsFromFriendWall(userId, 90));
        return WS.url(url).get().flatMap(new Mapper<Response, Future<Set<Post>>>() {
            @Override
            public Future<Set<Post>> apply(final Response response) {
                return Futures.future(new Callable<Set<Post>>() {
                    @Override
                    public Set<Post> call() throws Exception {
                        try {
                            int statusCode = response.status();
                            if (statusCode != 200) {
                                JSONObject object = new JSONObject(response.body());
                                // Always throws, so only status 200 proceeds to parsing.
                                throwExceptionDependsOnError(object, token);
                            }
                            JSONObject object = new JSONObject(response.body());
                            JSONArray jsonMainArr = object.getJSONArray("data");
                            Set<Post> postSet = new HashSet<Post>();
                            for (int i = 0; i < jsonMainArr.length(); i++) {
                                JSONObject childJSONObject = jsonMainArr.getJSONObject(i);
                                // Rows are parsed exactly as in the own-wall fetch, through
                                // PostHelper with the caller's token.
                                Post postVO = PostHelper.constructPost(childJSONObject .toString(),
                                        SocialNetworks.Facebook, token);
                                postSet.add(postVO);
                            }
                            // An empty data array gives an empty set, not an error.
                            return postSet;
                        } catch (JSONException e) {
                            throw new ServiceException("Cannot parse Facebook fql response", e,
                                    token.getAccountId());
                        }
                    }
                }, dispatcher);
            }
        }, dispatcher).andThen(new OnComplete<Set<Post>>() {
            @Override
            public void onComplete(Throwable throwable, Set<Post> posts) throws Throwable {
                // Stops the timer on both outcomes.
                monitor.stop();
            }
        }, dispatcher);
    }

    @Override
    public Set<Post> fetchUserPostsFromFriendWallByUserIdSync(String socialNetworkAccessToken, String
            userId, Token token) throws Exception {
        // Blocking form of the friend-wall fetch, limited to 15 seconds.
        return Await.result(fetchUserPostsFromFriendWallByUserId(socialNetworkAccessToken,
                userId, token), Duration.create(15, TimeUnit.SECONDS));
    }

    @Override
    public Future<Set<UserProfile>> fetchUserSubscribersByAccessToken(String socialNetworkAccessToken, final Token token) {
        // Timer label for the token-owner subscriber fetch.
        final Monitor monitor = MonitorFactory.start("Network: FbNetwokProvider.fetchUserSubscribersByAccessToken");
        // Uses the Graph /me/subscribers endpoint instead of FQL, so the URL is built here rather
        // than by createFullRequestWithFql.
        String url = FbConstants.HTTPS_SCHEMA.asString() + "://" + FbConstants.FACEBOOK_GRAPH_HOST
                .asString() + "/me/subscribers?fields="+FACEBOOK_USER_PROFILE_FIELDS ;
        // The token is appended as given after the fields parameter.
        url += "&access_token=" + socialNetworkAccessToken;
        return WS.url(url).get().flatMap(new Mapper<Response, Future<Set<UserProfile>>>() {
            @Override
            public Future<Set<UserProfile>> apply(final Response response) {
                return Futures.future(new Callable<Set<UserProfile>>() {
                    @Override
                    public Set<UserProfile> call() throws Exception {
                        try {
                            int statusCode = response.status();
                            if (statusCode != 200) {
                                JSONObject object = new JSONObject(response.body());
                                // Always throws, so only status 200 proceeds; Graph errors use the
                                // same "error" object that this helper inspects.
                                throwExceptionDependsOnError(object, token);
                            }
                            JSONObject object = new JSONObject(response.body());
                            // The Graph response also lists its items under "data", so the same
                            // loop as the FQL methods applies.
                            JSONArray jsonMainArr = object.getJSONArray("data");
                            Set<UserProfile> subscriberSet = new HashSet<UserProfile>();
                            for (int i = 0; i < jsonMainArr.length(); i++) {
                                JSONObject childJSONObject = jsonMainArr.getJSONObject(i);
                                // Subscriber entries carry the fields named in
                                // FACEBOOK_USER_PROFILE_FIELDS, not the FQL column names, and are
                                // passed to the same profile helper.
                                UserProfile userProfile = UserProfileHelper.constructUserProfile(childJSONObject
                                        .toString(), SocialNetworks.Facebook, token);
                                subscriberSet.add(userProfile);
                            }
                            // Empty when there are no subscribers; equal profiles are collapsed by
                            // the HashSet.
                            return subscriberSet;
                        } catch (JSONException e) {
                            throw new ServiceException("Cannot parse Facebook fql response", e,
                                    token.getAccountId());
                        }
                    }
                }, dispatcher);
            }
        }, dispatcher).andThen(new OnComplete<Set<UserProfile>>() {
            @Override
            public void onComplete(Throwable throwable, Set<UserProfile> userProfiles) throws
                    Throwable {
                // Stops the timer on both outcomes.
                monitor.stop();
            }
        }, dispatcher);
    }

    @Override
    public Set<UserProfile> fetchUserSubscribersByAccessTokenSync(String
            socialNetworkAccessToken, Token token) throws Exception {
        // Blocking form of the subscriber fetch, limited to 15 seconds.
        return Await.result(fetchUserSubscribersByAccessToken(socialNetworkAccessToken, token),
                Duration.create(15, TimeUnit.SECONDS));
    }

    @Override
    public Future<Set<UserProfile>> fetchUserSubscribersByUserId(String socialNetworkAccessToken, String
            userId, final Token token) {
        // Timer label for the subscriber fetch by user id.
        final Monitor monitor = MonitorFactory.start("Network: FbNetwokProvider.fetchUserSubscribersByUserId");
        // Same Graph endpoint as above, with the given userId as the path segment in place of
        // "me".
        String url = FbConstants.HTTPS_SCHEMA.asString() + "://" + FbConstants.FACEBOOK_GRAPH_HOST
                .asString() + "/" + userId +"/subscribers?fields="+FACEBOOK_USER_PROFILE_FIELDS ;
        url += "&access_token=" + socialNetworkAccessToken;
        // Appends the fields parameter after the access token.
        url += "&fields=" + FACEBOOK_USER_PROFILE_FIELDS;
        return WS.url(url).get().flatMap(new Mapper<Response, Future<Set<UserProfile>>>() {
            @Override
            public Future<Set<UserProfile>> apply(final Response response) {
                return Futures.future(new Callable<Set<UserProfile>>() {
                    @Override
                    public Set<UserProfile> call() throws Exception {
                        try {
                            int statusCode = response.status();
                            if (statusCode != 200) {
                                JSONObject object = new JSONObject(response.body());
                                // Always throws, so only status 200 proceeds to parsing.
                                throwExceptionDependsOnError(object, token);
                            }
                            JSONObject object = new JSONObject(response.body());
                            // Reads the "data" array of subscriber objects.
                            JSONArray jsonMainArr = object.getJSONArray("data");
                            Set<UserProfile> subscriberSet = new HashSet<UserProfile>();
                            for (int i = 0; i < jsonMainArr.length(); i++) {
                                JSONObject childJSONObject = jsonMainArr.getJSONObject(i);
                                UserProfile userProfile = UserProfileHelper.constructUserProfile(childJSONObject
                                        .toString(), SocialNetworks.Facebook, token);
                                subscriberSet.add(userProfile);
                            }
                            // Set of subscriber profiles; an empty data array yields an empty set.
                            return subscriberSet;
                        } catch (JSONException e) {
                            throw new ServiceException("Cannot parse Facebook fql response", e,
                                    token.getAccountId());
                        }
                    }
                }, dispatcher);
            }
        }, dispatcher).andThen(new OnComplete<Set<UserProfile>>() {
            @Override
            public void onComplete(Throwable throwable, Set<UserProfile> userProfiles) throws
                    Throwable {
                // Stops the timer on both outcomes.
                monitor.stop();
            }
        }, dispatcher);
    }

    @Override
    public Set<UserProfile> fetchUserSubscribersByUserIdSync(String socialNetworkAccessToken, String
            userId, Token token) throws Exception {
        // Blocking form of the user-id subscriber fetch, limited to 15 seconds.
        return Await.result(fetchUserSubscribersByUserId(socialNetworkAccessToken, userId,
                token), Duration.create(15, TimeUnit.SECONDS));
    }

    @Override
    public Future<Set<UserProfile>> fetchUserFriendsByAccessToken(String socialNetworkAccessToken, final Token token) {
        // Timer label for the friends fetch.
        final Monitor monitor = MonitorFactory.start("Network: FbNetwokProvider.fetchUserFriendsByAccessToken");
        // Friends come from the FQL subquery on the friend table, so each row already has the
        // profile columns.
        String url = createFullRequestWithFql(socialNetworkAccessToken,
                fqlQueryFetchAllFriendsByAccessToken());
        return WS.url(url).get().flatMap(new Mapper<Response, Future<Set<UserProfile>>>() {
            @Override
            public Future<Set<UserProfile>> apply(final Response response) {
                return Futures.future(new Callable<Set<UserProfile>>() {
                    @Override
                    public Set<UserProfile> call() throws Exception {
                        try {
                            int statusCode = response.status();
                            if (statusCode != 200) {
                                JSONObject object = new JSONObject(response.body());
                                // Always throws, so only status 200 proceeds to parsing.
                                throwExceptionDependsOnError(object, token);
                            }
                            JSONObject object = new JSONObject(response.body());
                            JSONArray jsonMainArr = object.getJSONArray("data");
                            // Collects one profile per friend row; equal profiles are collapsed.
                            Set<UserProfile> friendSet = new HashSet<UserProfile>();
                            for (int i = 0; i < jsonMainArr.length(); i++) {
                                JSONObject childJSONObject = jsonMainArr.getJSONObject(i);
                                UserProfile userProfile = UserProfileHelper.constructUserProfile(childJSONObject
                                        .toString(), SocialNetworks.Facebook, token);
                                friendSet.add(userProfile);
                            }
                            // Empty when the data array is empty.
                            return friendSet;
                        } catch (JSONException e) {
                            throw new ServiceException("Cannot parse Facebook fql response", e,
                                    token.getAccountId());
                        }
                    }
                }, dispatcher);
            }
        }, dispatcher).andThen(new OnComplete<Set<UserProfile>>() {
            @Override
            public void onComplete(Throwable throwable, Set<UserProfile> userProfiles) throws Throwable {
                // Stops the timer on both outcomes.
                monitor.stop();
            }
        }, dispatcher);
    }

    @Override
    public Set<UserProfile> fetchUserFriendsByAccessTokenSync(String socialNetworkAccessToken,
                                                              Token token) throws Exception {
        // Blocking form of the friends fetch, limited to 15 seconds.
        return Await.result(fetchUserFriendsByAccessToken(socialNetworkAccessToken, token),
                Duration.create(15, TimeUnit.SECONDS));
    }

    @Override
    public Set<UserProfile> fetchUserFriendsByUserId(String socialNetworkAccessToken, String
            userId, Token token) {
        // Throws IllegalStateException on every call; friends are available only through the
        // access-token variant.
        throw new IllegalStateException("Unsupported operation");
    }

    @Override
    public Future<Map<String, String>> extendSocialNetworkAccessToken(String sourceShortLivedToken,
                                                                      final Token token) {
        // Timer label for the token exchange.
        final Monitor monitor = MonitorFactory.start("Network: FbNetwokProvider.extendSocialNetworkAccessToken");
        // Builds the token endpoint URL from FbConstants: grant type, client id, client secret and
        // the short-lived token as the exchange parameter, all joined with "&".
        StringBuilder queryBuilder = new StringBuilder(FbConstants.HTTPS_SCHEMA.asString() +
                "://" + FbConstants.FACEBOOK_GRAPH_HOST.asString() +
                FbConstants.FACEBOOK_TOCKEN_PATH.asString());
        queryBuilder.append("?");
        queryBuilder.append(FbConstants.PARAM_GRANT_TYPE.asString());
        queryBuilder.append("=");
        queryBuilder.append(FbConstants.PARAM_FB_EXCHANGE_TOKEN.asString());
        queryBuilder.append("&");
        queryBuilder.append(FbConstants.PARAM_CLIENT_ID.asString());
        queryBuilder.append("=");
        queryBuilder.append(FbConstants.APPLICATION_ID.asString());
        queryBuilder.append("&");
        queryBuilder.append(FbConstants.PARAM_CLIENT_SECRET.asString());
        queryBuilder.append("=");
        queryBuilder.append(FbConstants.APPLICATION_SECRET.asString());
        queryBuilder.append("&");
        queryBuilder.append(FbConstants.PARAM_FB_EXCHANGE_TOKEN.asString());
        queryBuilder.append("=");
        // The short-lived token is appended without encoding and is the only caller-supplied part
        // of the URL.
        queryBuilder.append(sourceShortLivedToken);
        String url = queryBuilder.toString();
        return WS.url(url).get().flatMap(new Mapper<Response, Future<Map<String, String>>>() {
            @Override
            public Future<Map<String, String>> apply(final Response responseWS) {
                return Futures.future(new Callable<Map<String, String>>() {
                    @Override
                    public Map<String, String> call() throws Exception {
                        // Unlike the other methods, a non-200 status here does not go through
                        // throwExceptionDependsOnError; it throws SocialNetworkException with the
                        // status code and body.
                        int statusCode = responseWS.status();
                        if (statusCode != 200) {
                            throw new SocialNetworkException("Facebook request returned error " +
                                    "status code : " + statusCode + " response : " + responseWS
                                    .body(), token.getAccountId());
                        }
                        String response = responseWS.body();
                        // The body is expected in form encoding, not JSON, so it is split on "&";
                        // e.g. "access_token=XYZ&expires=3600" gives two parts.
                        String[] responseArray = response.split("&");
                        // Fewer than two parts cannot hold both required values, so the response
                        // is rejected early.
                        if (responseArray.length < 2) {
                            throw new SocialNetworkException("Facebook request returned response" +
                                    " in wrong format : " + response, token.getAccountId());
                        }
                        Map<String, String> result = new HashMap<String, String>();
                        // Keeps only the access_token and expires pairs, dropping their prefixes;
                        // for the example the map becomes access_token=XYZ, expires=3600, and any
                        // other pairs are ignored.
                        for (String eachString : responseArray) {
                            if (eachString.startsWith("access_token=")) {
                                result.put("access_token",
                                        eachString.replaceFirst("access_token=", ""));
                            } else if (eachString.startsWith("expires=")) {
                                result.put("expires", eachString.replaceFirst("expires=", ""));
                            }

                        }
                        // Both keys must be present; a body with two parts but one of them missing
                        // still fails with SocialNetworkException.
                        if (result.get("access_token") != null && result.get("expires") != null) {
                            return result;
                        } else {
                            throw new SocialNetworkException("Facebook request returned response" +
                                    " in wrong format : " + response, token.getAccountId());
                        }
                    }
                }, dispatcher);
            }
        }, dispatcher).andThen(new OnComplete<Map<String, String>>() {
            @Override
            public void onComplete(Throwable throwable, Map<String, String> stringStringMap) throws
                    Throwable {
                // Stops the timer on both outcomes.
                monitor.stop();
            }
        }, dispatcher);
    }

    @Override
    public Map<String, String> extendSocialNetworkAccessTokenSync(String
                                                                                   sourceShortLivedToken, Token
                                                                               token) throws Exception {
        // Blocking form of the token exchange, limited to 15 seconds.
        return Await.result(extendSocialNetworkAccessToken(sourceShortLivedToken, token),
                Duration.create(15, TimeUnit.SECONDS));
    }


    /**
     * Maps a non-200 JSON error body to an exception and never returns normally: code 190 with
     * subcode 463 gives SessionHasExpiredException, any other code 190 gives ForbiddenException,
     * and all other bodies fall through to SocialNetworkException.
     */
    private void throwExceptionDependsOnError(JSONObject object, Token token) {
        try {
            // A body without "error", an error without "code" or a code other than 190 leaves the
            // try block without throwing and reaches the final throw below.
            if (object.has("error")) {
                JSONObject errorObject = object.getJSONObject("error");
                if (errorObject.has("code")) {
                    int code = errorObject.getInt("code");
                    // Only code 190 is singled out; every other error code is reported with the
                    // generic wrong-format exception.
                    if (code == 190) {
                        if (errorObject.has("error_subcode")) {
                            int subcode = errorObject.getInt("error_subcode");
                            // Subcode 463 is the one case reported as an expired session, which
                            // lets callers tell it apart from other code-190 failures.
                            if (subcode == 463) {
                                // session expire
                                throw new SessionHasExpiredException("Session has expired",
                                        token.getAccountId());
                            }
                            // Any other subcode under code 190 is reported as ForbiddenException,
                            // the same as code 190 with no subcode.
                            throw new ForbiddenException("Facebook communication failed." +
                                    object.getString("error"), token.getAccountId());
                        } else {
                            throw new ForbiddenException("Facebook communication failed." +
                                    object.getString("error"),
                                    token.getAccountId());
                        }
                    }
                }
            }
        } catch (JSONException e) {
            // Raised when the error fields exist but cannot be read with the expected types, such
            // as a non-integer code.
            throw new ServiceException("Cannot parse Facebook fql response", e,
                    token.getAccountId());
        }
        // Reached for every error body not handled above; the full JSON is included in the
        // message.
        throw new SocialNetworkException("Facebook request returned response in wrong format :" +
                " " + object.toString(), token.getAccountId());
    }
}
