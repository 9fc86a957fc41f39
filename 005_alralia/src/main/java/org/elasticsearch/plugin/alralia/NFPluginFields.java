/*
 * Holds the known fields of one log line as strings, bound by their JSON names.
 */
package org.elasticsearch.plugin.alralia;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The fields of a log line that the agent sends. NFParseAction copies each declared field into the
 * script's log object; every other key of the line is an extra field.
 */
public class NFPluginFields {
	/**
	 * A text flag; with "true" the line is parsed by the parser chosen through ad_tech, as
	 * NFParseActionTest checks.
	 */
	private String adEnabled;
	private String timezone_offset;
	private String message;
	/**
	 * env and tier together select the stored parser script, kept in parser_plugin_<env>_<tier>.
	 */
	private String env;
	private String tier;
	private String ad_tech;
	private String dc;
	private String type;
	/**
	 * The text "true" adds a logsequence field to the stored document.
	 */
	private String count;
	private String server;
	private String source;
	@JsonProperty("@timestamp")
	private String timestamp;

	public String getAdEnabled() {
		return adEnabled;
	}

	public void setAdEnabled(String adEnabled) {
		this.adEnabled = adEnabled;
	}

	public String getTimezone_offset() {
		return timezone_offset;
	}

	public void setTimezone_offset(String timezone_offset) {
		this.timezone_offset = timezone_offset;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getEnv() {
		return env;
	}

	public void setEnv(String env) {
		this.env = env;
	}

	public String getTier() {
		return tier;
	}

	public void setTier(String tier) {
		this.tier = tier;
	}

	public String getAd_tech() {
		return ad_tech;
	}

	public void setAd_tech(String ad_tech) {
		this.ad_tech = ad_tech;
	}

	public String getDc() {
		return dc;
	}

	public void setDc(String dc) {
		this.dc = dc;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getCount() {
		return count;
	}

	public void setCount(String count) {
		this.count = count;
	}

	public String getServer() {
		return server;
	}

	public void setServer(String server) {
		this.server = server;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}
}
