/*
 * Builds a Facebook user state from data fetched through a NetworkProvider, scores it, copies
 * profiles and posts into value objects, stores the result in Riak, and reads stored states back
 * by id. All state is static: the dispatcher must be set through initialize before any public
 * method runs, and every public method checks it first and throws ServiceException otherwise. The
 * asynchronous build starts five provider fetches together, wraps each result in a one-key map,
 * sequences them, merges them by key, builds the entity and then stores it. The synchronous build
 * makes the same five calls one after another. Only Facebook is handled; any other network throws
 * IllegalArgumentException.
 */
package helpers;

import akka.dispatch.Futures;
import akka.dispatch.Mapper;
import akka.dispatch.MessageDispatcher;
import akka.dispatch.OnComplete;

import calculator.NetworksScoreCalculator;

import com.jamonapi.Monitor;
import com.jamonapi.MonitorFactory;

import constants.SocialNetworks;

import entities.common.ContextVO;
import entities.common.PostVO;
import entities.common.UserProfileVO;
import entities.fb.FbUserStateEntity;
import entities.interfaces.NetworkProvider;
import entities.interfaces.Post;
import entities.interfaces.UserProfile;
import entities.interfaces.UserState;

import exceptions.ServiceException;

import helpers.inside.NetworkProviderFactory;

import identity.Token;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import riak.Riak;
import riak.RiakCommon;

import scala.concurrent.Future;

import util.AccountIdGenerator;

/**
 * Get FB overview info to be converted to UserStateEntity of DB
 * But it also can construct UserState from network provider
 */

public class UserStateHelper {

	/**
	 * Shared executor for every future callback here and passed to the provider factory; it stays
	 * null until initialize is called.
	 */
	private static MessageDispatcher dispatcher = null;
	
	/**
	 * Must run before any other public method; calling it again replaces the dispatcher for all
	 * later calls.
	 */
	public static void initialize(MessageDispatcher messageDispatcher) {
		dispatcher = messageDispatcher;
	}
	
	/**
	 * Guard called first by every public method so an uninitialized helper fails fast with a
	 * ServiceException whose cause is null, rather than failing later inside a future.
	 */
	private static void isInitialized() {
		if (dispatcher == null)
			throw new ServiceException("UserStateHelper has not been initialized correctly", null);
	}
	
	/**
	 * Blocking variant: returns the stored entity, or throws. A null socialNetwork makes the enum
	 * switch throw NullPointerException before any network call.
	 */
	public static UserState constructUserStateFromSocialNetworkWithAccessTokenSync(
			String socialNetworkAccessToken, SocialNetworks socialNetwork, final Token token) {
		isInitialized();
		
		switch(socialNetwork) {
			case Facebook:
				return createFromFacebookByAccessTokenSync(socialNetworkAccessToken, token);

			default:
				throw new IllegalArgumentException("Illegal social network");
		}
	}
	
	/**
	 * Returns a future that completes only after the built entity has been stored. An unsupported
	 * network throws directly from this call instead of producing a failed future.
	 */
	public static Future<UserState> constructUserStateFromSocialNetworkWithAccessToken(
			String socialNetworkAccessToken, SocialNetworks socialNetwork, final Token token) {
		isInitialized();
		
		switch(socialNetwork) {
			case Facebook:
				return createFromFacebookByAccessToken(socialNetworkAccessToken, token);

			default:
				throw new IllegalArgumentException("Illegal social network");
		}
	}
	
	/**
	 * The returned map is keyed by permission name with a Boolean grant status per permission.
	 */
	public static Future<Map<String,Boolean>> checkPermissionsStatusFromSocialNetworkByAccessToken(
					String socialNetworkAccessToken, SocialNetworks socialNetwork, List<String> permissions, final Token token) {
		isInitialized();
		
		switch(socialNetwork) {
			case Facebook:
				return checkPermissionsStatusFromFacebookByAccessToken(socialNetworkAccessToken, permissions, token);

			default:
				throw new IllegalArgumentException("Illegal social network");
		}
	}
	
	/**
	 * Reads the stored FbUserStateEntity by id; a failed read comes back as a failed future, and
	 * the flatMap runs on the shared dispatcher.
	 */
	public static Future<UserState> fetchUserState(String userStateId, SocialNetworks socialNetwork, final Token token) {
		isInitialized();
		
		switch(socialNetwork) {
			case Facebook:
				return RiakCommon.fetchEntityById(userStateId, FbUserStateEntity.class, token)
					.flatMap(new Mapper<FbUserStateEntity, Future<UserState>>() {
						public Future<UserState> apply(FbUserStateEntity fbUserStateEntity) {
							// The stored entity already implements UserState, so it is only
							// wrapped.
							return Futures.successful(fbUserStateEntity);
						}
					}, dispatcher);

			default:
				throw new IllegalArgumentException("Illegal social network");
		}
	}
	
	/**
	 * Blocking read that returns the stored entity as a UserState; behavior on a missing id is
	 * whatever RiakCommon.fetchEntityByIdSync does.
	 */
	public static UserState fetchUserStateSync(String userStateId, SocialNetworks socialNetwork, final Token token) {
		isInitialized();
		
		switch(socialNetwork) {
			case Facebook:
				return RiakCommon.fetchEntityByIdSync(userStateId, FbUserStateEntity.class, token);

			default:
				throw new IllegalArgumentException("Illegal social network");
		}
	}
	
	private static Future<Map<String,Boolean>> checkPermissionsStatusFromFacebookByAccessToken(
					String facebookAccessToken, List<String> permissions, Token token) {
		
		// Started before the request so the recorded time covers the whole provider round trip.
		final Monitor monitor = MonitorFactory.start("Network: UserStateHelper.checkPermissionsStatusFromFacebookByAccessToken");
		
		// A fresh provider is created per call, bound to the shared dispatcher.
		final NetworkProvider facebookProvider = NetworkProviderFactory.createProvider(SocialNetworks.Facebook, dispatcher);
		
		// andThen leaves the result unchanged; OnComplete runs on success and on failure, so the
		// monitor is stopped either way.
		return 
				facebookProvider.checkPermissionsStatusByAccessToken(facebookAccessToken, permissions, token)
				.andThen(new OnComplete<Map<String,Boolean>>() {

					public void onComplete(Throwable throwable, Map<String, Boolean> stringBooleanMap) throws Throwable {
						monitor.stop();
					}
				}, dispatcher);
	}
	
	/**
	 * Each helper future starts its provider request as soon as it is created, so the five fetches
	 * overlap instead of running in sequence.
	 */
	private static Future<UserState> createFromFacebookByAccessToken(
								String facebookAccessToken, final Token token) {
		final Monitor monitor = MonitorFactory.start("Network: UserStateHelper.createFromFacebookByAccessToken");
		
		final NetworkProvider facebookProvider = NetworkProviderFactory.createProvider(SocialNetworks.Facebook, dispatcher);
		
		// The order in which futures are added does not matter, because the merge below finds each
		// result by its map key, not by position.
		List<Future<Map<String,Object>>> futures = new ArrayList<>();
		
		Future<Map<String,Object>> fetchMeFuture = meFuture(facebookAccessToken, facebookProvider, token);
		futures.add(fetchMeFuture);
		
		Future<Map<String,Object>> fetchFriendsFuture = friendsFuture(facebookAccessToken, facebookProvider, token);
		futures.add(fetchFriendsFuture);
		
		Future<Map<String,Object>> fetchSubscribersFuture = subscribersFuture(facebookAccessToken, facebookProvider, token);
		futures.add(fetchSubscribersFuture);
		
		Future<Map<String,Object>> fetchPostsFuture = postsFuture(facebookAccessToken, facebookProvider, token);
		futures.add(fetchPostsFuture);
		
		Future<Map<String,Object>> fetchAllLikedObjectIdFuture = likesFuture(facebookAccessToken, facebookProvider, token);
		futures.add(fetchAllLikedObjectIdFuture);
		
		// Sequencing fails as a whole if any single fetch fails, so one failed request fails the
		// entire user state build.
		Future<Iterable<Map<String,Object>>> finalFuture =
				Futures.sequence(futures, dispatcher);
		
		Future<UserState> createUserStateEntityFuture =
				finalFuture.flatMap(new Mapper<Iterable<Map<String,Object>>, Future<UserState>>() {
					@Override
					public Future<UserState> apply(final Iterable<Map<String,Object>> resultMap) {
						// Building the entity is handed to the dispatcher as a new task so score
						// calculation and copying do not run on the thread that completed the last
						// fetch.
						return Futures.future(new Callable<UserState>() {
							@Override
							public UserState call() throws Exception {
								
								// Each local stays null when its map held a null value: a provider
								// result of null is stored under its key, get returns null, and no
								// branch matches.
								UserProfile me = null;
								Set<UserProfile> friends = null;
								Set<UserProfile> subscribers = null;
								Set<Post> posts = null;
								Set<String> allLikedObjectId = null;
								
								// Every map produced by the helpers below has exactly one key, so
								// the else-if chain assigns each result once; for example the map
								// {"posts": set} fails the first three tests and sets posts.
								for (Map<String,Object> eachMap : resultMap) {
									if (eachMap.get("me") != null) {
										me = (UserProfile)eachMap.get("me");
									}
									else if (eachMap.get("friends") != null) {
										friends = (Set<UserProfile>)eachMap.get("friends");
									}
									else if (eachMap.get("subscribers") != null) {
										subscribers = (Set<UserProfile>)eachMap.get("subscribers");
									}
									else if (eachMap.get("posts") != null) {
										posts = (Set<Post>)eachMap.get("posts");
									}
									else if (eachMap.get("likes") != null) {
										allLikedObjectId = (Set<String>)eachMap.get("likes");
									}
								}
								
								// Requires a non-null profile; if the profile fetch produced null,
								// me.getId() throws and the returned future fails.
								String userStateId = AccountIdGenerator.createIdBasedOnSocialNetworkWithDate(me.getId(), SocialNetworks.Facebook);
								
								// Scores are computed from the raw provider sets, which may still
								// be null, before they are copied into value objects.
								Set<ContextVO> contexts = NetworksScoreCalculator.calculateScores(me.getId(),
										friends, subscribers, posts, SocialNetworks.Facebook, token);
								
								// Every copied profile is tagged with the Facebook network name
								// regardless of what the source profile reports.
								UserProfileVO meVO =
										new UserProfileVO(me.getId(), me.getName(), me.getGender(), me.getLocale(), me.getEmail(),
										me.getPictureUrl(), me.getFriendCount(), SocialNetworks.Facebook.name());
								
								// Friends, subscribers and posts become empty sets when missing or
								// empty; the liked ids and contexts are passed to the entity as
								// they are.
								Set<UserProfileVO> friendsVO = new HashSet<UserProfileVO>();
								if (friends != null && !friends.isEmpty()) {
									for (UserProfile eachFriend : friends) {
										friendsVO.add(new UserProfileVO(eachFriend.getId(), eachFriend.getName(), eachFriend.getGender(),
												eachFriend.getLocale(), eachFriend.getEmail(), eachFriend.getPictureUrl(),
												eachFriend.getFriendCount(), SocialNetworks.Facebook.name()));
									}
								}
								
								Set<UserProfileVO> subscribersVO = new HashSet<UserProfileVO>();
								if (subscribers != null && !subscribers.isEmpty()) {
									for (UserProfile eachSubscriber : subscribers) {
										subscribersVO.add(new UserProfileVO(eachSubscriber.getId(), eachSubscriber.getName(), eachSubscriber.getGender(),
												eachSubscriber.getLocale(), eachSubscriber.getEmail(), eachSubscriber.getPictureUrl(),
												eachSubscriber.getFriendCount(), SocialNetworks.Facebook.name()));
									}
								}
								
								Set<PostVO> postsVO = new HashSet<PostVO>();
								if (posts != null && !posts.isEmpty()) {
									// Each post keeps the comment set returned by the provider;
									// only the post fields are copied.
									for (Post eachPost : posts) {
										postsVO.add(new PostVO(eachPost.getPostId(), eachPost.getMessage(), 
												eachPost.getLikes(), eachPost.getComments()));
									}
								}
								
								// The social network user id of the entity is taken from the
								// copied profile, so it equals me.getId().
								return new FbUserStateEntity(userStateId,
											meVO.getId(),
											SocialNetworks.Facebook.name(),
											meVO, friendsVO,
											subscribersVO,
											postsVO,
											allLikedObjectId, contexts);
							}
						}, dispatcher);
					}
				}, dispatcher)
				.andThen(new OnComplete<UserState>() {

					@Override
					public void onComplete(Throwable throwable, UserState userState) throws Throwable {
						monitor.stop();
					}
				}, dispatcher);
		
		// Stores the built entity and then yields that same entity; a store failure fails the
		// returned future. Both steps run on the Riak execution context, not the shared
		// dispatcher.
		return 
			createUserStateEntityFuture
			.flatMap(new Mapper<UserState, Future<UserState>>() {
				@Override
				public Future<UserState> apply(final UserState createdEntity) {
					return RiakCommon.storeEntity(createdEntity, token)
							.flatMap(new Mapper<Void, Future<UserState>>() {
								@Override
								public Future<UserState> apply(Void parameter) {
									return Futures.successful(createdEntity);
								}
							}, Riak.getExecutionContext());
				}
			}, Riak.getExecutionContext());
	}
	
	/**
	 * Any exception while fetching or building is wrapped in a ServiceException carrying the
	 * token's account id. The store runs outside the try, so storage errors reach the caller
	 * unwrapped.
	 */
	private static UserState createFromFacebookByAccessTokenSync(
			String fbAccessToken, Token token) {
		final Monitor monitor = MonitorFactory.start("Network: UserStateHelper.createFromFacebookByAccessTokenSync");
		
		// Remains null only if the try block throws, and in that case the method exits before
		// reaching the store.
		FbUserStateEntity userState = null;
		try {
			NetworkProvider provider = NetworkProviderFactory.createProvider(SocialNetworks.Facebook, dispatcher);
			
			// The five fetches below run strictly one after another, so total latency is the sum
			// of all five requests.
			UserProfile me = provider.fetchUserProfileByAccessTokenSync(fbAccessToken, token);
			
			Set<UserProfile> friends = provider.fetchUserFriendsByAccessTokenSync(fbAccessToken, token);
			
			Set<UserProfile> subscribers = provider.fetchUserSubscribersByAccessTokenSync(fbAccessToken, token);
			
			Set<Post> posts = provider.fetchUserPostsFromOwnWallByAccessTokenSync(fbAccessToken, token);
			
			Set<String> allLikedObjectId = provider.fetchUserAllUserLikesByAccessTokenSync(fbAccessToken, token);
			
			String userStateId = AccountIdGenerator.createIdBasedOnSocialNetworkWithDate(me.getId(), SocialNetworks.Facebook);
			
			Set<ContextVO> contexts = NetworksScoreCalculator.calculateScores(me.getId(),
					friends, subscribers, posts, SocialNetworks.Facebook, token);
			
			UserProfileVO meVO =
					new UserProfileVO(me.getId(), me.getName(), me.getGender(), me.getLocale(), me.getEmail(),
					me.getPictureUrl(), me.getFriendCount(), SocialNetworks.Facebook.name());
			
			Set<UserProfileVO> friendsVO = new HashSet<UserProfileVO>();
			if (friends != null && !friends.isEmpty()) {
				for (UserProfile eachFriend : friends) {
					friendsVO.add(new UserProfileVO(eachFriend.getId(), eachFriend.getName(), eachFriend.getGender(),
							eachFriend.getLocale(), eachFriend.getEmail(), eachFriend.getPictureUrl(),
							eachFriend.getFriendCount(), SocialNetworks.Facebook.name()));
				}
			}
			
			Set<UserProfileVO> subscribersVO = new HashSet<UserProfileVO>();
			if (subscribers != null && !subscribers.isEmpty()) {
				for (UserProfile eachSubscriber : subscribers) {
					subscribersVO.add(new UserProfileVO(eachSubscriber.getId(), eachSubscriber.getName(), eachSubscriber.getGender(),
							eachSubscriber.getLocale(), eachSubscriber.getEmail(), eachSubscriber.getPictureUrl(),
							eachSubscriber.getFriendCount(), SocialNetworks.Facebook.name()));
				}
			}
			
			Set<PostVO> postsVO = new HashSet<PostVO>();
			if (posts != null && !posts.isEmpty()) {
				for (Post eachPost : posts) {
					postsVO.add(new PostVO(eachPost.getPostId(), eachPost.getMessage(), 
							eachPost.getLikes(), eachPost.getComments()));
				}
			}
			
			userState
				= new FbUserStateEntity(userStateId,
						meVO.getId(),
						SocialNetworks.Facebook.name(),
						meVO, friendsVO,
						subscribersVO,
						postsVO,
						allLikedObjectId, contexts);
		} catch (Exception e) {
			throw new ServiceException("Error in Connecting to FB", e, token.getAccountId());
		}
		finally {
			// Runs on both the success and the failure path, so the monitor is always stopped
			// before the store or the rethrow.
			monitor.stop();
		}
		
		// Storing happens after the monitor stops, so the recorded network time excludes Riak.
		RiakCommon.storeEntitySync(userState, token);
		
		return userState;
	}
	
	/**
	 * Wraps the profile in a map under the key "me" so the five differently typed results can be
	 * sequenced as one list of maps and told apart during the merge.
	 */
	private static Future<Map<String,Object>> meFuture(String facebookAccessToken,
			final NetworkProvider provider, final Token token) {
		final Monitor monitor = MonitorFactory.start("Network: UserStateHelper.meFuture");
		return 
				provider.fetchUserProfileByAccessToken(facebookAccessToken, token)
				.flatMap(new Mapper<UserProfile, Future<Map<String, Object>>>() {
					@Override
					public Future<Map<String, Object>> apply(final UserProfile me) {
						// The map is built in a separate task on the dispatcher; the provider's
						// failure, if any, skips this step and passes through.
						return Futures.future(new Callable<Map<String,Object>>() {
							@Override
							public Map<String,Object> call() throws Exception {
								Map<String,Object> resultMap = new HashMap<String, Object>();
								resultMap.put("me", me);
								
								return resultMap;
							}
						}, dispatcher);
					}
				}, dispatcher)
				.andThen(new OnComplete<Map<String,Object>>() {

					// Stops this fetch's own monitor whether the fetch succeeded or failed; the
					// result passes through unchanged.
					@Override
					public void onComplete(Throwable throwable,
							Map<String, Object> stringObjectMap) throws Throwable {
						monitor.stop();
					}
				}, dispatcher);
	}
	
	/**
	 * Same pattern as meFuture for the friend set under the key "friends".
	 */
	private static Future<Map<String,Object>> friendsFuture(String facebookAccessToken,
			final NetworkProvider provider, final Token token) {
		final Monitor monitor = MonitorFactory.start("Network: UserStateHelper.friendsFuture");
		return 
			provider.fetchUserFriendsByAccessToken(facebookAccessToken, token)
			.flatMap(new Mapper<Set<UserProfile>, Future<Map<String, Object>>>() {
				@Override
				public Future<Map<String, Object>> apply(final Set<UserProfile> friends) {
					return Futures.future(new Callable<Map<String,Object>>() {
						@Override
						public Map<String,Object> call() throws Exception {
							Map<String,Object> resultMap = new HashMap<String, Object>();
							resultMap.put("friends", friends);
							
							return resultMap;
						}
					}, dispatcher);
				}
			}, dispatcher)
			.andThen(new OnComplete<Map<String,Object>>() {
				@Override
				public void onComplete(Throwable throwable,
						Map<String, Object> stringObjectMap) throws Throwable {
					monitor.stop();
				}
			}, dispatcher);
	}
	
	/**
	 * Same pattern as meFuture for the subscriber set under the key "subscribers".
	 */
	private static Future<Map<String,Object>> subscribersFuture(String facebookAccessToken,
			final NetworkProvider provider, final Token token) {
		final Monitor monitor = MonitorFactory.start("Network: UserStateHelper.subscribersFuture");
		return 
			provider.fetchUserSubscribersByAccessToken(facebookAccessToken, token)
			.flatMap(new Mapper<Set<UserProfile>, Future<Map<String, Object>>>() {
				@Override
				public Future<Map<String, Object>> apply(final Set<UserProfile> subscribers) {
					return Futures.future(new Callable<Map<String,Object>>() {
						@Override
						public Map<String,Object> call() throws Exception {
							Map<String,Object> resultMap = new HashMap<String, Object>();
							resultMap.put("subscribers", subscribers);
							
							return resultMap;
						}
					}, dispatcher);
				}
			}, dispatcher)
			.andThen(new OnComplete<Map<String,Object>>() {

				@Override
				public void onComplete(Throwable throwable,
						Map<String, Object> stringObjectMap) throws Throwable {
					monitor.stop();
				}
			}, dispatcher);
	}
	
	/**
	 * Same pattern as meFuture for the user's own wall posts under the key "posts".
	 */
	private static Future<Map<String,Object>> postsFuture(String facebookAccessToken,
			final NetworkProvider provider, final Token token) {
		final Monitor monitor = MonitorFactory.start("Network: UserStateHelper.postsFuture");
		return 
			provider.fetchUserPostsFromOwnWallByAccessToken(facebookAccessToken, token)
			.flatMap(new Mapper<Set<Post>, Future<Map<String, Object>>>() {
				@Override
				public Future<Map<String, Object>> apply(final Set<Post> posts) {
					return Futures.future(new Callable<Map<String,Object>>() {
						@Override
						public Map<String,Object> call() throws Exception {
							Map<String,Object> resultMap = new HashMap<String, Object>();
							resultMap.put("posts", posts);
							
							return resultMap;
						}
					}, dispatcher);
				}
			}, dispatcher)
			.andThen(new OnComplete<Map<String,Object>>() {

				@Override
				public void onComplete(Throwable throwable,
						Map<String, Object> stringObjectMap) throws Throwable {
					monitor.stop();
				}
			}, dispatcher);
	}
	
	/**
	 * Same pattern as meFuture for the liked object ids under the key "likes".
	 */
	private static Future<Map<String,Object>> likesFuture(String facebookAccessToken,
			final NetworkProvider provider, final Token token) {
		final Monitor monitor = MonitorFactory.start("Network: UserStateHelper.likesFuture");
		return 
			provider.fetchUserAllUserLikesByAccessToken(facebookAccessToken, token)
			.flatMap(new Mapper<Set<String>, Future<Map<String, Object>>>() {
				@Override
				public Future<Map<String, Object>> apply(final Set<String> likes) {
					return Futures.future(new Callable<Map<String,Object>>() {
						@Override
						public Map<String,Object> call() throws Exception {
							Map<String,Object> resultMap = new HashMap<String, Object>();
							resultMap.put("likes", likes);
							
							return resultMap;
						}
					}, dispatcher);
				}
			}, dispatcher)
			.andThen(new OnComplete<Map<String,Object>>() {

				@Override
				public void onComplete(Throwable throwable,
						Map<String, Object> stringObjectMap) throws Throwable {
					monitor.stop();
				}
			}, dispatcher);
	}
}
