package ua.in.citybus;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * The Application opens ObjectBox stores, whose native library loads once per JVM: io.objectbox
 * stays outside Robolectric's sandboxes so that every test class can use it.
 */
public class ObjectBoxTestRunner extends RobolectricTestRunner {

	public ObjectBoxTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("io.objectbox")
				.doNotAcquireClass("io.objectbox.BoxStore")
				.build();
	}
}
