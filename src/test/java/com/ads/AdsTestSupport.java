package com.ads;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ads.manager.AdsManager;

import java.lang.reflect.Field;
import java.net.URI;
import java.util.function.BooleanSupplier;

import org.junit.After;

/** What every ad test shares: the ports the settings name, waiting on the main looper, and a clean SDK after each test. */
public abstract class AdsTestSupport {

    public static int configPort() {
        return URI.create(System.getProperty("ads.config.url")).getPort();
    }

    public static int reportPort() {
        return Integer.parseInt(System.getProperty("ads.report.server").split(":")[1]);
    }

    /** Runs the main looper until the condition holds (background threads post to it). */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    public static void resetStatic(String className, String... fields) throws Exception {
        Class<?> cls = Class.forName(className);
        for (String name : fields) {
            Field field = cls.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, field.getType() == long.class ? 0L : field.getType() == boolean.class ? false : null);
        }
    }

    @After
    public void resetSdk() throws Exception {
        AdsManager.getInstance().onDestroy();
        resetStatic("com.ads.utils.AdsShowUtil", "instance");
        resetStatic("com.ixlebex.ad.AdsAppManager", "instance");
    }
}
