/*
 * Builds each test's Robolectric class-loader setup from the default and leaves the engine package
 * out of it, so those classes come from the parent loader.
 */
package com.aldabex.powerone;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric runner that leaves the engine package to the JVM's own class loader. A native
 * library can be bound in one class loader only, so the engine classes must be the same ones in
 * every Robolectric sandbox and in the plain engine tests.
 */
public class AppTestRunner extends RobolectricTestRunner {

	public AppTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// doNotAcquirePackage keeps Robolectric from instrumenting and reloading the engine
		// classes in each sandbox.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("com.aldabex.powerone.engine").build();
	}
}
