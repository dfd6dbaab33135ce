/*
 * main runs Start as a JUnit test so that Robolectric sets up the environment, and exits with 0
 * only on success. The dump covers the instance fields declared in main.* classes between the
 * activity and Activity, skipping names that start with __.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the device: starts the program under Robolectric as the launcher would (the
 * application and the manifest's launcher activity), then prints the activity's state and what
 * reached the engine stand-in.
 */
public class Launcher {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Start.class);
        result.getFailures().forEach(f -> System.out.println("FAILED: " + f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Start {
        @Test
        public void start() throws Exception {
            Application app = RuntimeEnvironment.getApplication();
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, launch).setup();
            shadowOf(android.os.Looper.getMainLooper()).idle();

            Activity activity = controller.get();
            System.out.println("application: " + app.getClass().getName());
            System.out.println("activity: " + activity.getClass().getName() + " (" + ((androidx.activity.ComponentActivity) activity).getLifecycle().getCurrentState() + ")");
            for (Class<?> c = activity.getClass(); c != Activity.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if (field.getDeclaringClass().getName().startsWith("main.") && !field.getName().startsWith("__") && !java.lang.reflect.Modifier.isStatic(field.getModifiers())) {
                        field.setAccessible(true);
                        Object value = field.get(activity);
                        System.out.println("  " + field.getName() + " = " + (value == null ? "null"
                                : value instanceof Enum || value instanceof Number ? value : value.getClass().getName()));
                    }
                }
            }
            System.out.println("push token: " + main.NativeCallBase.getToken());
            System.out.println("engine record:");
            EngineRecord.lines().forEach(line -> System.out.println("  " + line));
        }
    }
}
