/*
 * Immutable value for one post: an id, message text, like count and a set of comments, which
 * Jackson reads through the annotated constructor. Identity in equals and hashCode rests on postId
 * alone, so a set of posts holds one entry per id, while deepEquals compares every field.
 */
package entities.common;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import entities.interfaces.Comment;
import entities.interfaces.Post;

import java.util.HashSet;
import java.util.Set;

public class PostVO implements Post {

    @JsonProperty
    private final String postId;

    @JsonProperty
    private final String message;

    @JsonProperty
    private final int likes;

    @JsonProperty
    private final Set<Comment> comments;

    /**
     * Jackson builds each comment element as a CommentVO. The incoming set is copied into a new
     * HashSet, so a null or empty argument gives an empty, non-null set.
     */
    @Deprecated
    @JsonCreator
    public PostVO(@JsonProperty("postId") String postId, @JsonProperty("message") String message,
                  @JsonProperty("likes") int likes,
                  @JsonProperty("comments") @JsonDeserialize(contentAs = CommentVO.class) Set<Comment> comments) {
        this.postId = postId;
        this.message = message;
        this.likes = likes;
        this.comments = new HashSet<Comment>();
        if (comments != null && !comments.isEmpty()) {
            this.comments.addAll(comments);
        }
    }

    @Override
    public String getPostId() {
        return postId;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public int getLikes() {
        return likes;
    }

    @Override
    public Set<Comment> getComments() {
        // Returns a fresh copy on each call, so callers can change the result without touching
        // this post.
        Set<Comment> result = new HashSet<Comment>();
        if (comments != null && !comments.isEmpty()) {
            result.addAll(comments);
        }
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PostVO postVO = (PostVO) o;

        // postId must be non-null, or this line and hashCode throw NullPointerException.
        if (!postId.equals(postVO.postId)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return postId.hashCode();
    }

    public boolean deepEquals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PostVO postVO = (PostVO) o;

        if (likes != postVO.likes) return false;
        if (message != null ? !message.equals(postVO.message) : postVO.message != null) return false;
        if (!postId.equals(postVO.postId)) return false;
        // comments is never null here because the constructor always creates it; comparison uses
        // the comment elements' own equals.
        if (!comments.equals(postVO.comments)) return false;

        return true;
    }
}
