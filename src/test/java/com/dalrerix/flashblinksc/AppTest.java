/*
 * Base for the app tests: each test starts with the night rule off and ends with App.stop.
 */
package com.dalrerix.flashblinksc;

import org.junit.After;
import org.junit.Before;

/** Each test starts in daytime terms (the night rule off) and leaves no flash or service behind. */
abstract class AppTest {

	@Before
	public void dayOrNight() {
		App.store("sleep_time", false);
	}

	@After
	public void stop() {
		App.stop();
	}
}
