package constants;

import org.joda.time.LocalDate;

/**
 * Fixed dates; BEGINNING_OF_TIME is the first day that the grab-from-beginning queries start from.
 */
public enum Dates {
    /**
     * Joda LocalDate months count from 1, unlike java.util.Calendar.
     */
    BEGINNING_OF_TIME(new LocalDate(2014, 1, 1));

    private final LocalDate date;

    private Dates(final LocalDate date) {
        this.date = date;
    }

    public LocalDate asDate() {
        return date;
    }
}
