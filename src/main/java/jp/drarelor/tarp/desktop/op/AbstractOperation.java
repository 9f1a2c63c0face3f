package jp.drarelor.tarp.desktop.op;

/**
 * 抽象オペレーション.
 * 
 */
public abstract class AbstractOperation implements Operation {
	/**
	 * 名前.
	 */
	private String name;
	
	/**
	 * {@link AbstractOperation}オブジェクトを構築する.
	 * @param name 名前.
	 */
	public AbstractOperation(final String name) {
		this.name = name;
	}
	
	/**
	 * {@link AbstractOperation}オブジェクトを構築する.
	 */
	public AbstractOperation() {
		this("");
	}
	
	/**
	 * 実行する.
	 * @param handler 終了時処理.
	 */
	public void executeDo(final OnFinishHandler handler) {
		if (handler == null) throw new IllegalArgumentException();
		// finally makes sure the handler is told even when executeDo() throws; the exception still
		// reaches the caller.
		try {
			executeDo();
		} finally {
			handler.finished(this);
		}
	}
	
	/**
	 * アンドゥできるようにする.
	 * @param handler 終了時処理.
	 */
	public void executeUndo(final OnFinishHandler handler) {
		if (handler == null) throw new IllegalArgumentException();
		try {
			executeUndo();
		} finally {
			handler.finished(this);
		}
	}
	
	/**
	 * 後片付け.
	 */
	public void dispose() {
		// 何もしない.
	}
	
	/**
	 * 名前を取得する.
	 * @return 名前.
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * 繰り返すことができる.
	 * @return 繰り返すことができる.
	 */
	public boolean canRepeat() {
		return false;
	}
	
	/**
	 * この操作を複製する.
	 * 繰り返し操作をサポートするときには
	 * このメソッドをオーバーライドする.
	 * @return 複製されたオブジェクト.
	 */
	public Operation createCopy() {
		// OperationList calls this only when canRepeat() is true, so a subclass that returns true
		// there must override it.
		throw new UnsupportedOperationException();
	}
	
	/**
	 * 実行する抽象メソッド.
	 */
	protected abstract void executeDo();

	/**
	 * アンドゥできるようにする抽象メソッド.
	 */
	protected abstract void executeUndo();
}
