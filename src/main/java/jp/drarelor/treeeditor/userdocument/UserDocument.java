/*
 * Rich content holding a map of string keys to values, with HTML under "content"; it neither saves
 * to nor reads from a data store. getValues and setValues copy the map at the boundary, so later
 * puts or removes on either side do not reach the other.
 */
package jp.drarelor.treeeditor.userdocument;

import java.util.HashMap;
import java.util.Map;

import jp.drarelor.treeeditor.DataStore;
import jp.drarelor.treeeditor.RichContent;
import jp.drarelor.treeeditor.RichContentFactory;

/**
 * ノードの文書. キー"content"にHTMLの文字列を持つ. データストアは使わない.
 */
public class UserDocument implements RichContent {
	/**
	 * 作成する. 引数は(String HTML)で、それを"content"とする.
	 */
	public static final RichContentFactory FACTORY = new RichContentFactory() {
		@Override
		public RichContent create(final DataStore ds, final Object... args) {
			UserDocument doc = new UserDocument();
			// args[0] must exist and be a String, or the index or the cast throws; a null argument
			// is stored as null content.
			doc.values.put("content", (String) args[0]);
			return doc;
		}
	};

	/** 値. */
	private HashMap<String, Object> values = new HashMap<String, Object>();

	/**
	 * 値を取得する.
	 * @param key キー.
	 * @return 値. なければnull.
	 */
	public Object getValue(final String key) {
		return values.get(key);
	}

	public Map<String, Object> getValues() {
		return new HashMap<String, Object>(values);
	}

	public void setValues(final Map<String, Object> values) {
		this.values = new HashMap<String, Object>(values);
	}

	/**
	 * Nothing was saved to a store, so there is nothing to remove.
	 */
	@Override
	public void dispose(final DataStore ds) {
	}

	@Override
	public RichContent copy(final DataStore src, final DataStore dst) {
		UserDocument doc = new UserDocument();
		// setValues builds a new map, but the value objects themselves are shared between the
		// original and the copy.
		doc.setValues(values);
		return doc;
	}
}
