package org.cocos2dx.lib;

/**
 * Stand-in for the engine's script bridge: the script engine is not rebuilt, so each line handed
 * to it is recorded in EngineRecord.
 */
public class Cocos2dxJavascriptJavaBridge {
    public static int evalString(String value) {
        EngineRecord.record("eval " + value);
        return 0;
    }
}
