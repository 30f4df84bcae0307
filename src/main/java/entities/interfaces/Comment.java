package entities.interfaces;

/**
 * Defines what a class implementation should doing and what
 * it should be implemented in order to be recognized as a Comment.
 */
public interface Comment {
    /**
     * Get id of the comment
     *
     * @return id
     */
    String getId();

    /**
     * Get id of who made the comment
     *
     * @return from_id
     */
    String getFromId();

    /**
     * Get time when comment was made
     *
     * @return time
     */
    long getTime();

    /**
     * Get the message in the comment
     *
     * @return text
     */
    String getText();

    /**
     * Get number of likes which are got by the comment
     *
     * @return likes
     */
    int getLikes();

    /**
     * Deep compare another comment
     *
     * @param obj other comment object
     * @return true, same comment; otherwise, false
     */
    boolean deepEquals(Object obj);
}
