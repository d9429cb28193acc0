package com.zenvetia;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric runner for every test that reaches the native engine stand-ins (stubs/native): the
 * JNI wrappers stay out of the sandboxes, so their library binds once for all test classes.
 */
public class NativeTestRunner extends RobolectricTestRunner {
	public NativeTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// These classes load outside Robolectric's per-test class loaders; the JVM binds a native
		// library to one loader only, so the names must match the JNI classes exactly.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquireClass("com.zenvetia.skb.JNISDK_SKB")
				.doNotAcquireClass("com.zenvetia.ime.hwr.JNISDK_HWR")
				.doNotAcquireClass("com.zenvetia.ime.asw.JNISDK_ASW")
				.build();
	}
}
