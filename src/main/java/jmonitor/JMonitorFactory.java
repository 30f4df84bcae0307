package jmonitor;

/**
 * Starts timing monitors.
 */
public class JMonitorFactory {

    public static JMonitor start(final String label) {
        return new JMonitor(label);
    }
}
