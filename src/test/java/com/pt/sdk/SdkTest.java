/*
 * Checks that Sdk forwards every TLog call to the installed Logger and that nothing is forwarded
 * once the logger is removed. The proxy flattens each call into its method, tag, message and
 * throwable message, so the whole sequence can be compared at once.
 */
package com.pt.sdk;

import static org.junit.Assert.assertEquals;

import com.pt.TLog;

import org.junit.After;
import org.junit.Test;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SdkTest {
    @After
    public void clearLogger() {
        // Sdk is a singleton, so the logger is removed after the test to keep it from reaching
        // other tests.
        Sdk.getInstance().setLogger(null);
    }

    @Test
    public void loggerGetsEveryTLogCallAndNothingWithoutOne() {
        List<String> got = new ArrayList<>();
        Sdk.getInstance().setLogger((Logger) Proxy.newProxyInstance(Logger.class.getClassLoader(),
                new Class<?>[]{Logger.class}, (proxy, m, a) -> {
                    got.add(m.getName() + "|" + a[0] + "|" + a[1] + (a.length > 2 ? "|" + ((Throwable) a[2]).getMessage() : ""));
                    return null;
                }));
        Exception tr = new Exception("boom");
        Sdk.getInstance().initialize(null);
        TLog.e("T", "m");
        TLog.e("T", "m", tr);
        TLog.w("T", "m");
        TLog.w("T", "m", tr);
        TLog.d("T", "m");
        TLog.d("T", "m", tr);
        TLog.v("T", "m");
        TLog.v("T", "m", tr);
        TLog.i("T", "m", tr);
        // initialize logs the first entry. Calls that pass a throwable have the SDK version put in
        // front of their message, and calls without one pass it unchanged.
        assertEquals(Arrays.asList("i|PT|PT SDK version:6.9.0,19",
                "e|T|m", "e|T|6.9.0,m|boom", "w|T|m", "w|T|6.9.0,m|boom",
                "d|T|m", "d|T|6.9.0,m|boom", "v|T|m", "v|T|6.9.0,m|boom", "i|T|6.9.0,m|boom"), got);

        Sdk.getInstance().setLogger(null);
        TLog.e("T", "dropped");
        TLog.i("T", "dropped", tr);
        // The count is still ten, so both calls made after the logger was removed were dropped.
        assertEquals(10, got.size());
    }
}
