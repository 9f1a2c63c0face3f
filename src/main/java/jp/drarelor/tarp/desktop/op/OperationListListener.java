package jp.drarelor.tarp.desktop.op;

/**
 * {@link OperationList}の状態変化を受け取るリスナ.
 * 
 */
public interface OperationListListener {
	/**
	 * プロパティが変化した.
	 * プロパティは 0 dirty, 1 canUndo, 2 canRedo, 3 canRepeat,
	 * 4 undo名, 5 redo名, 6 repeat名.
	 * @param source 変化した{@link OperationList}.
	 * @param prop プロパティ.
	 */
	void propertyChanged(OperationList source, int prop);
}
