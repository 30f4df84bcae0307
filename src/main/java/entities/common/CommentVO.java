/*
 * Holds one comment: its id, its author's id, a time, its text and a like count. Jackson builds it
 * through the annotated constructor. Only the getters read the fields, and nothing here changes
 * them after construction. equals and hashCode use the id alone, while deepEquals compares every
 * field.
 */
package entities.common;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import entities.interfaces.Comment;

public class CommentVO implements Comment{

    @JsonProperty
    private String id;
    @JsonProperty
    private String fromId;
    @JsonProperty
    private long time;
    @JsonProperty
    private String text;
    @JsonProperty
    private int likes;

    /**
     * Jackson matches each constructor parameter to the JSON property of the same name, so
     * renaming a property string breaks reading of data already stored.
     */
    @Deprecated
    @JsonCreator
    public CommentVO(@JsonProperty("id") String id,
                     @JsonProperty("fromId") String fromId,
                     @JsonProperty("time") long time,
                     @JsonProperty("text") String text,
                     @JsonProperty("likes") int likes) {
        this.id = id;
        this.fromId = fromId;
        this.time = time;
        this.text = text;
        this.likes = likes;
    }

    public String getId() {
        return id;
    }

    public String getFromId() {
        return fromId;
    }

    public long getTime() {
        return time;
    }

    public String getText() {
        return text;
    }

    public int getLikes() {
        return likes;
    }

    /**
     * Two comments with the same id are equal even when their text or likes differ, so a HashSet
     * keeps only one of them. The id must be non-null, or this method and hashCode throw
     * NullPointerException.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CommentVO commentVO = (CommentVO) o;

        if (!id.equals(commentVO.id)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }


    /**
     * Compares all fields, not only the id.
     */
    public boolean deepEquals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CommentVO commentVO = (CommentVO) o;

        // The cheap primitive fields are checked first. Only text is compared null-safely, so a
        // null fromId or id on this object throws.
        if (likes != commentVO.likes) return false;
        if (time != commentVO.time) return false;
        if (!fromId.equals(commentVO.fromId)) return false;
        if (!id.equals(commentVO.id)) return false;
        if (text != null ? !text.equals(commentVO.text) : commentVO.text != null) return false;

        return true;
    }
}
