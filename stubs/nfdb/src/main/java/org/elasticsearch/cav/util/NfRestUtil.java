/*
 * Stand-in for NFDB's NfRestUtil: NFDB serves its REST endpoints under a base URL; stock
 * Elasticsearch serves them at the root, so the base URL is the node setting nf.base.url, empty
 * by default.
 */
package org.elasticsearch.cav.util;

import org.elasticsearch.common.settings.Setting;
import org.elasticsearch.common.settings.Setting.Property;
import org.elasticsearch.common.settings.Settings;

public class NfRestUtil {

    public static final Setting<String> BASE_URL = Setting.simpleString("nf.base.url", Property.NodeScope);

    public static String applyBaseUrl(Settings settings) {
        return BASE_URL.get(settings);
    }
}
