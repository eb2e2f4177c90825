/*
 * Checks Util.getLocale on a language with and without a country. It also checks that EventDigest
 * still runs a waiting event at its own delay after a later event is added behind it.
 */
package b21.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Locale strings and the scheduled-event thread.
 */
public class UtilTest {

	@Test
	public void localeFromLanguageAloneOrWithCountry() {
		assertEquals(new Locale("es", "AR"), Util.getLocale("es_AR"));
		assertEquals(new Locale("en"), Util.getLocale("en"));
	}

	@Test
	public void addingAnEventLeavesTheWaitingOneToItsTime() throws Exception {
		final long start = System.currentTimeMillis();
		// One-element array so the anonymous Runnable can store the time it first ran.
		final long[] ranAt = {0};
		final CountDownLatch ran = new CountDownLatch(1);
		Runnable tick = new Runnable() {
			public void run() {
				if (ran.getCount() > 0) ranAt[0] = System.currentTimeMillis();
				ran.countDown();
			}
		};
		EventDigest digest = new EventDigest();
		digest.addLateEvent(tick, 1000);
		Thread.sleep(200);
		digest.addLateEvent(new Runnable() { public void run() {} }, 5000);
		assertTrue(ran.await(3, TimeUnit.SECONDS));
		digest.removeEvent(tick);
		// The tick was due 1000 ms after a start taken just before scheduling; the 900 ms floor
		// leaves slack for timer granularity.
		assertTrue("ran after " + (ranAt[0] - start) + " ms", ranAt[0] - start >= 900);
	}
}
