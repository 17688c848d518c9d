package net.belrazo.podtrapper.app;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Base of the tests that start the program: each ends by destroying the service it started. */
@RunWith(RobolectricTestRunner.class)
public abstract class ProgramTest {
	@After
	public void stopService() {
		Host.stopService();
	}
}
