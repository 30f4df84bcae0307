package entities.interfaces;

import entities.common.ContextVO;

import java.util.Set;

/**
 * Defines what a class implementation should doing and what
 * it should be implemented in order to be recognized as a UserState
 */
public interface UserState {

    /**
     * Id under which this user state is stored. Level2 accounts refer to it by this id.
     */
    String getUserStateId();

    /**
     * Id of the user on the social network named by getSocialNetworkName.
     */
    String getSocialNetworkUserId();

    /**
     * Get the social network name which the current user belongs to
     *
     * @return socialNetworkName
     */
    String getSocialNetworkName();

    /**
     * Ids of every object the user has liked. May be null if the likes fetch returned none.
     */
    Set<String> getAllLikedObjectId();

    /**
     * Get current user's profile from the social network
     *
     * @return me
     */
    UserProfile getMe();


    /**
     * Friends of the user as fetched from the social network.
     */
    Set<? extends UserProfile> getFriends();


    /**
     * Subscribers of the user as fetched from the social network.
     */
    Set<? extends UserProfile> getSubscribers();


    /**
     * Posts from the user's own wall.
     */
    Set<? extends Post> getPosts();

    /**
     * Get scores calculated for the current user
     *
     * @return contexts
     */
    Set<ContextVO> getContexts();

    /**
     * Deep compare with another UserState object
     *
     * @param obj another UserState object
     * @return true, if the two entities are the same; otherwise, false
     */
    boolean deepEquals(Object obj);

}
