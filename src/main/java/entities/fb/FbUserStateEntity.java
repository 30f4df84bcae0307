/*
 * Immutable snapshot of one user's state on a social network: profile, friends, subscribers,
 * posts, liked object ids and contexts, stored in the Riak bucket fb.user.state and keyed by
 * userStateId. Every set is copied into a new HashSet on construction and again on each getter
 * call, so neither the caller's input nor a returned set can change the stored state. Identity in
 * equals and hashCode rests on userStateId alone, while deepEquals compares content.
 */
package entities.fb;

import com.basho.riak.client.convert.RiakKey;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import entities.common.ContextVO;
import entities.common.PostVO;
import entities.common.UserProfileVO;
import entities.interfaces.UserState;

import java.util.HashSet;
import java.util.Set;

import riak.RiakEntity;

@RiakEntity(bucketName = "fb.user.state", lastWriteWins = true)
public class FbUserStateEntity implements UserState {

    @JsonProperty
    @RiakKey
    private final String userStateId;

    @JsonProperty
    private final String socialNetworkUserId;

    @JsonProperty
    private final String socialNetworkName;

    @JsonProperty
    private final UserProfileVO me;

    @JsonProperty
    private final Set<UserProfileVO> friends;

    @JsonProperty
    private final Set<UserProfileVO> subscribers;

    @JsonProperty
    private final Set<PostVO> posts;

    @JsonProperty
    private final Set<String> allLikedObjectId;

    @JsonProperty
    private final Set<ContextVO> contexts;

    /**
     * Jackson uses this constructor to rebuild stored entities. Each collection argument is
     * copied, and a null or empty one becomes an empty, non-null set, so the getters and
     * deepEquals never see a null set. The scalar fields and me are kept as given.
     */
    @Deprecated
    @JsonCreator
    public FbUserStateEntity(@JsonProperty("userStateId") String userStateId,
                             @JsonProperty("socialNetworkUserId") String socialNetworkUserId,
                             @JsonProperty("socialNetworkName") String socialNetworkName,
                             @JsonProperty("me") UserProfileVO me,
                             @JsonProperty("friends") Set<UserProfileVO> friends,
                             @JsonProperty("subscribers") Set<UserProfileVO> subscribers,
                             @JsonProperty("posts") Set<PostVO> posts,
                             @JsonProperty("allLikedObjectId") Set<String> allLikedObjectId,
                             @JsonProperty("contexts") Set<ContextVO> contexts) {
        this.userStateId = userStateId;
        this.socialNetworkUserId = socialNetworkUserId;
        this.socialNetworkName = socialNetworkName;
        this.me = me;
        this.friends = new HashSet<UserProfileVO>();
        if (friends != null && !friends.isEmpty()) {
            this.friends.addAll(friends);
        }
        this.subscribers = new HashSet<UserProfileVO>();
        if (subscribers != null && !subscribers.isEmpty()) {
            this.subscribers.addAll(subscribers);
        }
        this.posts = new HashSet<PostVO>();
        if (posts != null && !posts.isEmpty()) {
            this.posts.addAll(posts);
        }
        this.allLikedObjectId = new HashSet<String>();
        if (allLikedObjectId != null && !allLikedObjectId.isEmpty()) {
            this.allLikedObjectId.addAll(allLikedObjectId);
        }
        this.contexts = new HashSet<ContextVO>();
        if (contexts != null && !contexts.isEmpty()) {
            this.contexts.addAll(contexts);
        }
    }

    @Override
    public String getUserStateId() {
        return userStateId;
    }

    @Override
    public String getSocialNetworkUserId() {
        return socialNetworkUserId;
    }

    @Override
    public String getSocialNetworkName() {
        return socialNetworkName;
    }

    @Override
    public Set<String> getAllLikedObjectId() {
        // Each set getter builds a fresh HashSet from its field, so callers can freely modify what
        // they receive.
        Set<String> result = new HashSet<String>();
        if (allLikedObjectId != null && !allLikedObjectId.isEmpty()) {
            result.addAll(allLikedObjectId);
        }
        return result;
    }

    @Override
    public UserProfileVO getMe() {
        return me;
    }

    @Override
    public Set<UserProfileVO> getFriends() {
        Set<UserProfileVO> result = new HashSet<UserProfileVO>();
        if (friends != null && !friends.isEmpty()) {
            result.addAll(friends);
        }
        return result;
    }

    @Override
    public Set<UserProfileVO> getSubscribers() {
        Set<UserProfileVO> result = new HashSet<UserProfileVO>();
        if (subscribers != null && !subscribers.isEmpty()) {
            result.addAll(subscribers);
        }
        return result;
    }

    @Override
    public Set<PostVO> getPosts() {
        Set<PostVO> result = new HashSet<PostVO>();
        if (posts != null && !posts.isEmpty()) {
            result.addAll(posts);
        }
        return result;
    }

    @Override
    public Set<ContextVO> getContexts() {
        Set<ContextVO> result = new HashSet<ContextVO>();
        if (contexts != null && !contexts.isEmpty()) {
            result.addAll(contexts);
        }
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FbUserStateEntity that = (FbUserStateEntity) o;

        // userStateId must be non-null, or equals and hashCode throw NullPointerException. Two
        // states with the same id are equal even when their contents differ.
        if (!userStateId.equals(that.userStateId)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return userStateId.hashCode();
    }

    /**
     * Compares liked ids, friends, me, posts, network user id and name, subscribers and
     * userStateId; contexts are not compared.
     */
    public boolean deepEquals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FbUserStateEntity that = (FbUserStateEntity) o;

        // Set comparisons use each element type's equals. For posts that is PostVO.equals, which
        // looks only at postId, so posts with the same ids but different messages or likes still
        // match.
        if (!allLikedObjectId.equals(that.allLikedObjectId)) return false;
        if (!friends.equals(that.friends)) return false;
        // me, socialNetworkUserId and socialNetworkName must be non-null here, since they are
        // dereferenced without a null check. The sets cannot be null because the constructor
        // always creates them.
        if (!me.equals(that.me)) return false;
        if (!posts.equals(that.posts)) return false;
        if (!socialNetworkUserId.equals(that.socialNetworkUserId)) return false;
        if (!socialNetworkName.equals(that.socialNetworkName)) return false;
        if (!subscribers.equals(that.subscribers)) return false;
        if (!userStateId.equals(that.userStateId)) return false;

        return true;
    }
}
