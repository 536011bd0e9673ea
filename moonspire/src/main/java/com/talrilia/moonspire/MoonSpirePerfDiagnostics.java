package com.talrilia.moonspire;

/**
 * Opt-in timing of the tower's server ticks and the client warmups. It is off unless the JVM runs with
 * -Dmoonspire.perfDiagnostics=true; the flag is read on every call, so it can be switched on in a running game.
 * Callers time a section with now() and report it with mark(), which logs only sections slower than their threshold.
 */
public final class MoonSpirePerfDiagnostics {
    private static final String PROPERTY = "moonspire.perfDiagnostics";

    private MoonSpirePerfDiagnostics() {
    }

    public static boolean enabled() {
        return Boolean.getBoolean(PROPERTY);
    }

    /** Nanoseconds from an arbitrary origin; only differences mean anything. */
    public static long now() {
        return System.nanoTime();
    }

    /** Logs a section that took at least thresholdNanos; faster sections are the normal case and stay silent. */
    public static void mark(String label, long elapsedNanos, long thresholdNanos, String details) {
        if (!enabled() || elapsedNanos < thresholdNanos) {
            return;
        }
        MoonSpire.LOGGER.info("[perf] {} took {} ms ({})", label, String.format("%.2f", elapsedNanos / 1_000_000.0D), details);
    }

    /** Logs an event without a timing, such as a generated area becoming ready. */
    public static void log(String label, String details) {
        if (enabled()) {
            MoonSpire.LOGGER.info("[perf] {} {}", label, details);
        }
    }
}
