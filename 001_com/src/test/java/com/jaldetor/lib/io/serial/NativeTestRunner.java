/*
 * Runs test classes in a Robolectric sandbox like the default runner's, but with SerialPort and
 * HWControl left uninstrumented, so their library loading and native methods stay real.
 */
package com.jaldetor.lib.io.serial;

import com.jaldetor.lib.control.HWControl;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric runner for tests that reach the native stand-ins (stubs/src/main/c) through the
 * project's own SerialPort and HWControl. Robolectric turns System.loadLibrary into a no-op and
 * native methods into stubs in the classes it instruments, so these two classes stay
 * uninstrumented here. They load their libraries once, when first used in the sandbox: set
 * Build.MODEL to a supported handheld before that.
 */
public class NativeTestRunner extends RobolectricTestRunner {
    public NativeTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Builds on the default configuration, so packages named in @Config are still
        // instrumented; the two classes are excluded by name.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotInstrumentClass(SerialPort.class.getName())
                .doNotInstrumentClass(HWControl.class.getName())
                .build();
    }
}
