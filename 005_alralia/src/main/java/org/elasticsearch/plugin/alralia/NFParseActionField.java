/*
 * Holds the parsed action line: the outer object has one key, index, whose value names the target
 * index and type, with accessors keeping the JSON names.
 */
package org.elasticsearch.plugin.alralia;

/**
 * The bulk action line before each log line: {"index":{"_index":"...","_type":"..."}}.
 */
public class NFParseActionField {
	private Index index;

	public Index getIndex() {
		return index;
	}

	public void setIndex(Index index) {
		this.index = index;
	}

	public static class Index {
		private String _index;
		private String _type;

		public String get_index() {
			return _index;
		}

		public void set_index(String _index) {
			this._index = _index;
		}

		public String get_type() {
			return _type;
		}

		public void set_type(String _type) {
			this._type = _type;
		}
	}
}
