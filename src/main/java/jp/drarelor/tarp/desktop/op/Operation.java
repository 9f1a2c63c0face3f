package jp.drarelor.tarp.desktop.op;

/**
 * アンドゥマネージャで使用されるオペレーション.
 * 
 */
public interface Operation {
	/**
	 * 各オペレーションの終了時に呼ばれることになるハンドラ.
	 */
	public interface OnFinishHandler {
		/**
		 * 終了した.
		 * @param op 終了したオペレーション.
		 */
		void finished(final Operation op);
	}
	
	/**
	 * 後片付け.
	 */
	void dispose();
	
	/**
	 * 名前を取得する.
	 * @return 名前.
	 */
	String getName();
	
	/**
	 * 実行する.
	 * @param handler 終了時処理.
	 */
	void executeDo(final OnFinishHandler handler);
	
	/**
	 * アンドゥできるようにする.
	 * @param handler 終了時処理.
	 */
	void executeUndo(final OnFinishHandler handler);
	
	/**
	 * 繰り返すことができる.
	 * @return 繰り返すことができる.
	 */
	boolean canRepeat();
	
	/**
	 * この操作を複製する.
	 * 繰り返し操作をサポートするときには
	 * このメソッドをオーバーライドする.
	 * @return 複製されたオブジェクト.
	 */
	Operation createCopy();
}
