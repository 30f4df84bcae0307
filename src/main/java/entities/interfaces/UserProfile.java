package entities.interfaces;

/**
 * Defines what a class implementation should doing and what
 * it should be implemented in order to be recognized as UserProfile
 */
public interface UserProfile {

    /**
     * Get the id in social network of the user.
     *
     * @return id
     */
    String getId();

    /**
     * Get user's name in social network
     *
     * @return name
     */
    String getName();

    /**
     * Get user's gender
     *
     * @return gender
     */
    String getGender();

    /**
     * Get user's locale
     *
     * @return locale
     */
    String getLocale();

    /**
     * Get user's email
     *
     * @return email
     */
    String getEmail();

    /**
     * Get profile picture's access url
     *
     * @return pictureUrl
     */
    String getPictureUrl();

    /**
     * Get number of friends which current user has
     *
     * @return friendCount
     */
    int getFriendCount();

    /**
     * Get the social network's name user profile was
     * fetched from.
     *
     * @return socialNetworkName
     */
    String getSocialNetworkName();


    /**
     * deep compare with another UserProfile object
     *
     * @param target another UserProfile object
     * @return if the two objects are the same user in terms of namely all field same
     */
    boolean deepEquals(Object target);
}
