/*
 * Tests start the app through launch or start and read engine traffic through engine. Each read
 * both idles the main looper and clears EngineRecord, so it returns only the lines recorded since
 * the previous read.
 */
package om;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.util.List;
import java.util.stream.Collectors;

import org.cocos2dx.lib.EngineRecord;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the program as the launcher does and reads what reached the engine.
 */
public final class Program {
    private Program() {}

    /**
     * Clears the record, builds the launcher intent for this package, adds any extras, runs the
     * activity through setup to the resumed state, and then idles the looper.
     */
    public static ActivityController<AppActivity> launch(Intent extras) {
        EngineRecord.clear();
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (extras != null) launch.putExtras(extras);
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class, launch).setup();
        idle();
        return controller;
    }

    public static AppActivity start() {
        AppActivity activity = launch(null).get();
        // Clearing again drops startup output, so a test's first engine read shows only what its
        // own calls produced.
        EngineRecord.clear();
        return activity;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What reached the engine since the last read, after running what is queued on the GL thread. */
    public static List<String> engine() {
        idle();
        List<String> lines = EngineRecord.lines();
        EngineRecord.clear();
        return lines;
    }

    /**
     * Filters by substring, but the read also consumes the lines that do not match, since engine
     * clears the whole record.
     */
    public static List<String> engine(String prefix) {
        return engine().stream().filter(l -> l.contains(prefix)).collect(Collectors.toList());
    }
}
