/*
 * Runs at JVM start: logs, loads the configuration, then registers the class transformer.
 */
package dev.calvirix;

import java.lang.instrument.Instrumentation;

/** Java agent entry point. */
public final class Agent {
    private Agent() {}

    public static void premain(String args, Instrumentation inst) {
        Hooks.log("starting (zoom + fullbright agent)");
        Config.load();
        inst.addTransformer(new Patcher(), false);
    }
}
