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
	 * テキストを編集できるか.
	 */
	private boolean textEditable;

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
		textEditable = true;
	}

	/**
	 * 複製を返す.
	 * @return 複製.
	 */
	public Metadata copy() {
		Metadata m = new Metadata(text);
		m.setTextEditable(textEditable);
		return m;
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

	/**
	 * テキストを編集できるか.
	 * @return 編集できるならtrue.
	 */
	public boolean isTextEditable() {
		return textEditable;
	}

	/**
	 * テキストを編集できるかを設定する.
	 * @param textEditable 編集できるならtrue.
	 */
	public void setTextEditable(final boolean textEditable) {
		this.textEditable = textEditable;
	}
}
