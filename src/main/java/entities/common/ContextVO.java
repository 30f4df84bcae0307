/*
 * Pairs a context name with a rank and a score, and stamps each instance with the current time in
 * milliseconds. equals and hashCode use only the name, while deepEquals also compares rank, score
 * and timestamp. plus and applyPenalty never change this object; each returns a new one with a
 * fresh timestamp.
 */
package entities.common;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.joda.time.DateTime;

public class ContextVO{

    @JsonProperty
    private String contextName;
    @JsonProperty
    private String rank;

    @JsonProperty
    private double score;

    /**
     * Both constructors set this to the current time. No constructor takes it as an argument.
     */
    @JsonProperty
    private long timestamp;

    @JsonCreator
    public ContextVO(@JsonProperty("contextName") String contextName,
                     @JsonProperty("rank") String rank,
                     @JsonProperty("score") double score) {
        this.contextName = contextName;
        this.rank = rank;
        this.score = score;
        this.timestamp = DateTime.now().getMillis();
    }

    /**
     * Keeps name, rank and score but takes a new timestamp. The copy is equal to the source, but
     * it is deepEquals to it only if both were made in the same millisecond.
     */
    public ContextVO(final ContextVO source) {
        this.contextName = source.contextName;
        this.rank = source.rank;
        this.score = source.score;
        this.timestamp = DateTime.now().getMillis();
    }

    public String getContextName() {
        return contextName;
    }

    public String getRank() {
        return rank;
    }

    public double getScore() {
        return score;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ContextVO contextVO = (ContextVO) o;

        if (!contextName.equals(contextVO.contextName)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return contextName.hashCode();
    }

    /**
     * Compares all fields, not only the context name.
     */
    public boolean deepEquals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ContextVO contextVO = (ContextVO) o;

        if (score != contextVO.score) return false;
        if (!contextName.equals(contextVO.contextName)) return false;
        if (!rank.equals(contextVO.rank)) return false;
        // Because creation time is compared, two separately built contexts with the same name,
        // rank and score usually fail deepEquals.
        if (timestamp != contextVO.timestamp) return false;

        return true;
    }

    /**
     * The names must match, or this throws IllegalArgumentException. The scores are summed and
     * this object's rank is kept, so the other context's rank is dropped. Example: scores 2.5 and
     * 1.0 give 3.5.
     */
    public ContextVO plus(final ContextVO anotherContext) {
        if(!contextName.equals(anotherContext.contextName)) throw new IllegalArgumentException("context name is not equals");
        final double finalScore = score + anotherContext.getScore();
        return new ContextVO(contextName, rank,finalScore);
    }


    public ContextVO applyPenalty(final double penalty) {
        // The penalty is a fraction removed from the score, and the cast truncates toward zero.
        // Example: score 10 with penalty 0.25 gives 7.5, which becomes 7, then 7.0 as the new
        // score. A penalty of 1 gives 0, and a penalty above 1 gives a negative score.
        final int finalScore = (int) ((1-penalty)*score);
        return new ContextVO(contextName,rank, finalScore);
    }

}
