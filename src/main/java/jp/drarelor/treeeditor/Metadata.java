package jp.drarelor.treeeditor;

/**
 * ノードの属性値.
 */
public class Metadata {
	/**
	 * テキスト.
	 */
	private String text;

	/**
	 * 空のテキストで構築する.
	 */
	public Metadata() {
		this("");
	}

	/**
	 * インスタンスを構築する.
	 * @param text テキスト.
	 */
	public Metadata(final String text) {
		setText(text);
	}

	/**
	 * 複製を返す.
	 * @return 複製.
	 */
	public Metadata copy() {
		return new Metadata(text);
	}

	/**
	 * テキストを取得する.
	 * @return テキスト. nullにはならない.
	 */
	public String getText() {
		return text;
	}

	/**
	 * テキストを設定する.
	 * @param text テキスト. nullは空文字列とする.
	 */
	public void setText(final String text) {
		this.text = (text == null) ? "" : text;
	}
}
