/*
 * An entry point whose main method takes its arguments and does nothing.
 */
package org.elasticsearch.plugin.serbianplugin;

public class App {
	public static void main(String[] args) {
	}
}
