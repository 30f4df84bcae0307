package entities.interfaces;

import java.util.Set;

/**
 * Defines what a class implementation should doing and what
 * it should be implemented in order to be recognized as a Post
 */
public interface Post {
    /**
     * Get id of the post
     *
     * @return postId
     */
    String getPostId();

    /**
     * Get the message included in the post
     *
     * @return message
     */
    String getMessage();

    /**
     * Get number of likes achieved in the post
     *
     * @return likes
     */
    int getLikes();

    /**
     * Get the comments for the post
     *
     * @return comments
     */
    Set<Comment> getComments();

    /**
     * Deep compare with another post object
     *
     * @param obj other post object
     * @return true, same post; otherwise, false
     */
    boolean deepEquals(Object obj);
}
