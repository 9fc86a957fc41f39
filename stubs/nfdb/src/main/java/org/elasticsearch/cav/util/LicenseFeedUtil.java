/*
 * Stand-in for NFDB's LicenseFeedUtil: keeps the count of bytes that the plug-ins report as
 * consumed. It grants nothing and checks nothing.
 */
package org.elasticsearch.cav.util;

import java.util.concurrent.atomic.AtomicLong;

import org.elasticsearch.common.settings.Settings;

public class LicenseFeedUtil {

    private static final LicenseFeedUtil INSTANCE = new LicenseFeedUtil();

    private final AtomicLong consumed = new AtomicLong();

    public static LicenseFeedUtil getInstance(Settings settings) {
        return INSTANCE;
    }

    public void addConsumption(long bytes) {
        consumed.addAndGet(bytes);
    }
}
