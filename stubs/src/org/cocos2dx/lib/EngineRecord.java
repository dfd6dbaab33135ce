package org.cocos2dx.lib;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the game engine (cocos2d-x): the one place that records what reaches the engine,
 * the script lines passed to evalString and each call of a native method with its arguments.
 */
public final class EngineRecord {
    private static final List<String> lines = new ArrayList<>();

    private EngineRecord() {}

    public static synchronized void record(String line) {
        lines.add(line);
    }

    public static synchronized List<String> lines() {
        return new ArrayList<>(lines);
    }

    public static synchronized void clear() {
        lines.clear();
    }
}
