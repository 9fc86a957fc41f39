/*
 * Stand-in for the NFDB server: starts an Elasticsearch 7.6.2 node in this process, with HTTP on
 * 127.0.0.1, and every NFDB plug-in whose plugin-descriptor.properties is on the classpath.
 *
 * Arguments: key=value node settings, or the path of a settings file (YAML or properties).
 * Defaults: http.port 9200, transport.port 9300, path.home ./nfdb-home.
 */
package org.elasticsearch.cav;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.http.HttpServerTransport;
import org.elasticsearch.node.InternalSettingsPreparer;
import org.elasticsearch.node.Node;
import org.elasticsearch.plugins.Plugin;
import org.elasticsearch.transport.Netty4Plugin;

public class NfdbNode extends Node {

    public NfdbNode(Settings settings, List<Class<? extends Plugin>> plugins) {
        super(InternalSettingsPreparer.prepareEnvironment(settings, Collections.emptyMap(), null,
                () -> settings.get("node.name")), plugins, true);
    }

    /** Starts a node with the given settings over the defaults, and waits for its cluster to be yellow. */
    public static NfdbNode startNode(Settings settings) throws Exception {
        String home = settings.get("path.home", "nfdb-home");
        Settings all = Settings.builder()
                .put("cluster.name", "nfdb")
                .put("node.name", "nfdb-node")
                .put("path.home", home)
                .put("path.data", Paths.get(home, "data").toString())
                .put("discovery.type", "single-node")
                .put("network.host", "127.0.0.1")
                .put("http.port", "9200")
                .put("transport.port", "9300")
                .put(settings)
                .build();
        List<Class<? extends Plugin>> plugins = new ArrayList<>();
        plugins.add(Netty4Plugin.class);
        plugins.add(NfdbPlugin.class);
        Enumeration<URL> descriptors = NfdbNode.class.getClassLoader().getResources("plugin-descriptor.properties");
        while (descriptors.hasMoreElements()) {
            Properties descriptor = new Properties();
            try (InputStream in = descriptors.nextElement().openStream()) {
                descriptor.load(in);
            }
            plugins.add(Class.forName(descriptor.getProperty("classname")).asSubclass(Plugin.class));
        }
        NfdbNode node = new NfdbNode(all, plugins);
        node.start();
        node.client().admin().cluster().prepareHealth().setWaitForYellowStatus().get();
        return node;
    }

    public int httpPort() {
        return injector().getInstance(HttpServerTransport.class).boundAddress().publishAddress().getPort();
    }

    public static void main(String[] args) throws Exception {
        Settings.Builder settings = Settings.builder();
        for (String arg : args) {
            int eq = arg.indexOf('=');
            if (eq > 0) {
                settings.put(arg.substring(0, eq), arg.substring(eq + 1));
            } else {
                settings.loadFromPath(Paths.get(arg));
            }
        }
        NfdbNode node = startNode(settings.build());
        System.out.println("NFDB stand-in listening on http://127.0.0.1:" + node.httpPort());
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                node.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }));
        // The node's threads are daemons: keep the process alive until it is stopped.
        Thread.currentThread().join();
    }
}
