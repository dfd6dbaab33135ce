/*
 * Adds one interceptor to Robolectric's list so that calls to System.exit in instrumented classes
 * run ExitInterceptor.exit, which keeps the status as a string property. Both ways Robolectric can
 * route an intercepted call, the handler function and the method handle, end in that same static
 * method.
 */
package om;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.Collection;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.Interceptor;
import org.robolectric.internal.bytecode.MethodRef;
import org.robolectric.internal.bytecode.MethodSignature;
import org.robolectric.util.Function;

/**
 * Runs tests with System.exit intercepted in the program's classes: the status is kept in the
 * system property "program.exit" instead of ending the test JVM.
 */
public class ExitRecordingRunner extends RobolectricTestRunner {
    public ExitRecordingRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected Collection<Interceptor> findInterceptors() {
        // Robolectric's default interceptors are copied first, so its own replacements keep
        // working alongside this one.
        Collection<Interceptor> interceptors = new ArrayList<>(super.findInterceptors());
        interceptors.add(new ExitInterceptor());
        return interceptors;
    }

    public static class ExitInterceptor extends Interceptor {
        public ExitInterceptor() {
            super(new MethodRef(System.class, "exit"));
        }

        public static void exit(int status) {
            System.setProperty("program.exit", String.valueOf(status));
        }

        @Override
        public Function<Object, Object> handle(MethodSignature methodSignature) {
            return (theClass, value, params) -> {
                // The status is the first argument, boxed as Integer; returning null stands for
                // the void result.
                exit((Integer) params[0]);
                return null;
            };
        }

        @Override
        public MethodHandle getMethodHandle(String methodName, MethodType type) throws NoSuchMethodException, IllegalAccessException {
            // The handle is looked up with the type Robolectric asks for, which for exit(int)
            // matches this static method's signature.
            return MethodHandles.lookup().findStatic(ExitInterceptor.class, "exit", type);
        }
    }
}
