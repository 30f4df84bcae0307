/*
 * Pairs each score-change event with its description text and picture path; the description
 * appends the new score rounded to a whole number.
 */
package constants;

/**
 * Events queued for a level3 account when its MAIN score changes.
 */
public enum EventCollection {
    INCREASE_OWN_SCORE("Your score has risen to ", "/assets/images/events/increase_own_score.png"),
    DECREASE_OWN_SCORE("Your score has fallen to ", "/assets/images/events/decrease_own_score.png");

    private final String descriptionPrefix;
    private final String pictureUrl;

    private EventCollection(final String descriptionPrefix, final String pictureUrl) {
        this.descriptionPrefix = descriptionPrefix;
        this.pictureUrl = pictureUrl;
    }

    public String getEventCode() {
        return name();
    }

    /**
     * Math.round rounds half up, so 72.5 gives "Your score has risen to 73".
     */
    public String getDescription(final double newScore) {
        return descriptionPrefix + Math.round(newScore);
    }

    public String getPictureUrl() {
        return pictureUrl;
    }
}
