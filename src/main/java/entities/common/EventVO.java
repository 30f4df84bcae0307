/*
 * Holds one immutable event, stamped at construction with the current time in milliseconds and a
 * random UUID as its id. Identity, for equals and hashCode, is the id. Ordering, for
 * PriorityQueue, is the timestamp, oldest first.
 */
package entities.common;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.UUID;

import org.joda.time.DateTime;

public class EventVO implements Comparable<EventVO>{

    @JsonProperty
    private final String eventCode;

    @JsonProperty
    private final String description;

    @JsonProperty
    private final String pictureUrl;

    @JsonProperty
    private final long timeStamp;

    @JsonProperty
    private final String eventId;


    @JsonCreator
    public EventVO(@JsonProperty("eventCode") String eventCode,
                   @JsonProperty("description") String description,
                   @JsonProperty("pictureUrl") String pictureUrl) {

        this.eventCode = eventCode;
        this.description = description;
        this.pictureUrl = pictureUrl;
        this.timeStamp = DateTime.now().getMillis();
        // A random id makes every constructed event distinct under equals, even when code,
        // description and picture match another's.
        this.eventId = UUID.randomUUID().toString();

    }

    public String getEventCode() {
        return eventCode;
    }

    public String getDescription() {
        return description;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public String getEventId() {
        return eventId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        EventVO eventVO = (EventVO) o;

        if (!eventId.equals(eventVO.eventId)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return eventId.hashCode();
    }

    /**
     * Events made in the same millisecond compare as 0 while not being equal, so a PriorityQueue
     * may return them in either order. The result is always -1, 0 or 1, never the difference of
     * the timestamps.
     */
    @Override
    public int compareTo(EventVO o) {
        if(timeStamp == o.timeStamp) return 0;
        if(timeStamp > o.timeStamp) return 1;
        return -1;
    }

    @Override
    public String toString() {
        return "EventVO{" +
                "eventCode='" + eventCode + '\'' +
                ", description='" + description + '\'' +
                ", pictureUrl='" + pictureUrl + '\'' +
                ", timeStamp=" + timeStamp +
                ", eventId='" + eventId + '\'' +
                '}';
    }
}
