package jmonitor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Times one labelled piece of work from its start until stop, which logs the label and the time
 * taken.
 */
public class JMonitor {

    private static final Logger logger = LoggerFactory.getLogger(JMonitor.class);

    private final String label;
    private final long startNanos;

    JMonitor(final String label) {
        this.label = label;
        this.startNanos = System.nanoTime();
    }

    public void stop() {
        logger.debug(label + " : " + (System.nanoTime() - startNanos) / 1000000 + " ms");
    }
}
