package jp.drarelor.tarp.desktop.op;

import java.util.ArrayList;
import java.util.HashMap;

import jp.drarelor.tarp.desktop.op.Operation.OnFinishHandler;

/**
 * {@link Operation}リスト.
 * 
 */
public class OperationList {
	/**
	 * デフォルトの最大値.
	 */
	public static final int DEFAULT_MAX = 100;
	
	/**
	 * 最大値.
	 */
	private int max;
	
	/**
	 * {@link Operation}リスト.
	 */
	private ArrayList<Operation> ops;
	
	/**
	 * リスナ.
	 */
	private ArrayList<OperationListListener> listeners;
	
	/**
	 * {@link Operation}ごとに登録された終了ハンドラ.
	 */
	private HashMap<Operation, OnFinishHandler> finishHandlers;
	
	/**
	 * 現在のインデックス.
	 * 値は0から始まる.
	 * インデックスはリストに追加された
	 * 操作を指しているので事実上undoが可能な
	 * 操作は(current - 1)である.
	 */
	private int current;
	
	/**
	 * 保存されたときの{@link #current}の値.
	 */
	private int savedCount;
	
	/**
	 * last dirty value.
	 */
	private boolean lastDirty;
	
	/**
	 * last canUndo value.
	 */
	private boolean lastCanUndo;
	
	/**
	 * last canRedo value.
	 */
	private boolean lastCanRedo;
	
	/**
	 * last canRepeat value.
	 */
	private boolean lastCanRepeat;
	
	/**
	 * last undo name.
	 */
	private String lastUndoName;
	
	/**
	 * last redo name.
	 */
	private String lastRedoName;
	
	/**
	 * last repeat name.
	 */
	private String lastRepeatName;
	
	/**
	 * アンドゥが有効かどうか.
	 */
	private boolean enableUndo;
	
	/**
	 * {@link OperationList}オブジェクトを構築する.
	 * @param max 最大数.
	 */
	public OperationList(final int max) {
		this.max = max;
		// Rule kept below: 0 <= current <= ops.size(). ops[0..current) can be undone and
		// ops[current..) can be redone.
		current = 0;
		savedCount = 0;
		ops = new ArrayList<Operation>();
		listeners = new ArrayList<OperationListListener>();
		finishHandlers = new HashMap<Operation, OnFinishHandler>();
		lastDirty = false;
		lastCanUndo = false;
		lastCanRedo = false;
		lastCanRepeat = false;
		lastUndoName = null;
		lastRedoName = null;
		lastRepeatName = null;
		enableUndo = true;
	}
	
	/**
	 * {@link OperationList}オブジェクトを構築する.
	 */
	public OperationList() {
		this(DEFAULT_MAX);
	}
	
	/**
	 * 操作実行時に登録する終了ハンドラ.
	 * @param op 操作.
	 * @param handler 終了ハンドラ.
	 */
	public synchronized void addOperationFinishHandler(final Operation op, final OnFinishHandler handler) {
		if ((op == null) || (handler == null)) throw new IllegalArgumentException();
		// One handler per operation, matched by equals/hashCode. A later call replaces it.
		// getHandler() removes it, so it serves only the next do, undo, redo or repeat.
		finishHandlers.put(op, handler);
	}
	
	/**
	 * リスナを登録する.
	 * @param l OperationListListener.
	 */
	public synchronized void addOperationListListener(OperationListListener l) {
		if (l == null) throw new IllegalArgumentException();
		listeners.add(l);
	}
	
	/**
	 * リスナを除去する.
	 * @param l OperationListListener.
	 */
	public synchronized void removeOperationListListener(OperationListListener l) {
		if (l == null) throw new IllegalArgumentException();
		listeners.remove(l);
	}
	
	/**
	 * 後片付け.
	 */
	public synchronized void dispose() {
		removeAllOps();
	}
	
	/**
	 * 実行する.
	 * @param op {@link Operation}.
	 */
	public void execute(final Operation op) {
		// The handler is taken before running. If executeDo throws, the operation is not recorded.
		op.executeDo(getHandler(op));
		add(op);
	}
	
	/**
	 * 事前に実行された{@link Operation}を登録する.
	 * 登録された{@link Operation}はUNDO操作で取り消される.
	 * @param op {@link Operation}.
	 */
	public void addExecuted(final Operation op) {
		// Does not run the operation and does not take its registered finish handler.
		add(op);
	}
	
	/**
	 * Can undo.
	 * @return Can undo.
	 */
	public synchronized boolean canUndo() {
		if (ops.size() <= 0) return false;
		if (current <= 0) return false;
		
		return true;
	}
	
	/**
	 * Undo.
	 */
	public void undo() {
		Operation op = getUndoOperation();
		if (op == null) return;
		
		// current has already moved and listeners have been told before the undo runs. A failing
		// undo leaves the list one step back.
		op.executeUndo(getHandler(op));
	}
	
	/**
	 * Can repeat.
	 * @return Can repeat.
	 */
	public synchronized boolean canRepeat() {
		if (ops.size() <= 0) return false;
		
		// UNDOされているときや、初期化された後に
		// 繰り返し操作はできない.
		if (current < ops.size()) return false;
		
		Operation tail = ops.get(ops.size() - 1);
		return tail.canRepeat();
	}
	
	/**
	 * Can redo.
	 * @return Can redo.
	 */
	public synchronized boolean canRedo() {
		if (ops.size() <= 0) return false;
		if (current < ops.size()) return true;
		
		return false;
	}
	
	/**
	 * Redo.
	 */
	public void redo() {
		Operation op = getRedoOperation();
		if (op == null) return;
		
		// As with undo, current advances before the operation actually runs.
		op.executeDo(getHandler(op));
	}
	
	/**
	 * Repeat.
	 */
	public void repeat() {
		Operation op = getRepeatOperation();
		if (op == null) return;
		
		// The copy is already recorded by add() before it runs.
		op.executeDo(getHandler(op));
	}
	
	/**
	 * リセットする.
	 * @param enableUndo アンドゥが有効かどうか.
	 */
	public synchronized void reset(final boolean enableUndo) {
		this.enableUndo = enableUndo;
		// With enableUndo false, later add() calls record nothing, so the history stays empty.
		current = 0;
		removeAllOps();
	}
	
	/**
	 * 保存した状態にする.
	 */
	public synchronized void setSaved() {
		savedCount = current;
		
		refresh();
	}
	
	/**
	 * Is dirty.
	 * @return Is dirty.
	 */
	public synchronized boolean isDirty() {
		// Undoing or redoing back to the saved position makes the list clean again.
		if (current != savedCount) return true;
		
		return false;
	}
	
	/**
	 * 現在のundo名を取得する.
	 * なければnull.
	 * @return 現在のundo名.
	 */
	public synchronized String getUndoName() {
		if (!canUndo()) return null;
		
		// Undoである.
		if ((current > 0) && ((current - 1) < ops.size())) {
			Operation op = ops.get(current - 1);
			return op.getName();
		}
		
		return null;
	}
	
	/**
	 * 現在のredo名を取得する.
	 * なければnull.
	 * @return 現在のredo名.
	 */
	public synchronized String getRedoName() {
		if (!canRedo()) return null;
		
		// Redoである.
		if (current < ops.size()) {
			Operation op = ops.get(current);
			return op.getName();
		}
		
		return null;
	}
	
	/**
	 * 現在のrepeat名を取得する.
	 * なければnull.
	 * @return 現在のrepeat名.
	 */
	public synchronized String getRepeatName() {
		if (!canRepeat()) return null;
		
		// リピートである.
		if (ops.size() > 0) {
			Operation op = ops.get(ops.size() - 1);
			return op.getName();
		}
		
		return null;
	}
	
	/**
	 * 頭から指定された数までを除去する.
	 * 除去されるオペレーションは
	 * 各Operation.dispose()が呼び出される.
	 * @param count 数.
	 * @return 除去された数.
	 */
	public synchronized int removeOps(final int count) {
		int removedCount = 0;
		
		for (int i = 0; i < count; ++i) {
			// A count larger than the list just stops when it is empty.
			if (ops.size() <= 0) break;
			
			Operation removed = ops.remove(0);
			removed.dispose();
			// Both are shifted so savedCount keeps pointing at the same operation. E.g. 5 ops,
			// current 3, saved 3, removeOps(4): both reach -1 and are clamped to 0. A removed saved
			// point that is not the current one becomes -1, which no position reaches.
			--current;
			--savedCount;
			
			++removedCount;
		}
		
		if (savedCount < 0) savedCount = (savedCount == current) ? 0 : -1;
		if (current < 0) current = 0;
		refresh();
		
		return removedCount;
	}
	
	/**
	 * 追加する.
	 * @param op 操作.
	 * @return 同じオペレーション.
	 */
	private synchronized Operation add(final Operation op) {
		// When undo is disabled the operation is neither stored nor disposed, and current is
		// unchanged.
		if (!enableUndo) return op;
		
		if (current < ops.size()) {
			// Redo があるときは、その部分を
			// すべて削除する.
			for (int i = ops.size() - 1; i >= current; --i) {
				final Operation removed = ops.remove(i);
				removed.dispose();
				
				// もし保存後にRedo部分があれば保存が無効になる.
				if (i < savedCount) savedCount = -1; // どの位置とも一致しない.
			}
			
			ops.add(op);
		} else {
			// max を超えないようにする.
			if (max <= ops.size()) {
				final Operation removed = ops.remove(0);
				removed.dispose();
				--current;
				--savedCount; // current-- と同期を保つ.
			}
			
			ops.add(op);
		}
		
		++current;
		refresh();
		
		return op;
	}
	
	/**
	 * アンドゥ操作を取得する.
	 * undoができないときはnull.
	 * @return {@link Operation}.
	 */
	private synchronized Operation getUndoOperation() {
		if (ops.size() <= 0) return null;
		if (current <= 0) return null;
		
		--current;
		
		// Cannot happen while the rule 0 <= current <= ops.size() holds.
		if (current >= ops.size()) throw new IllegalStateException();
		
		refresh();
		
		return ops.get(current);
	}
	
	/**
	 * リドゥ操作を取得する.
	 * redoができないときはnull.
	 * @return {@link Operation}.
	 */
	private synchronized Operation getRedoOperation() {
		if (ops.size() <= 0) return null;
		
		if (current < ops.size()) {
			Operation op = ops.get(current);
			++current;
			
			refresh();
			
			return op;
		}
		
		return null;
	}
	
	/**
	 * 繰り返し操作を取得する.
	 * repeatができないときはnull.
	 * @return {@link Operation}.
	 */
	private synchronized Operation getRepeatOperation() {
		if (ops.size() <= 0) return null;
		
		// UNDOされているときや、初期化された後に
		// 繰り返し操作はできない.
		if (current < ops.size()) return null;
		
		Operation op = ops.get(ops.size() - 1);
		if (!op.canRepeat()) return null;
		
		// Here current == ops.size(), so there is no redo part to drop. The copy is appended and
		// may push out the oldest entry.
		return add(op.createCopy());
	}
	
	/**
	 * すべてのオペレーションを除去する.
	 * 除去されるオペレーションは
	 * 各Operation.dispose()が呼び出される.
	 */
	private void removeAllOps() {
		// current is not changed here; reset() zeroes it before calling.
		for (int i = ops.size() - 1; i >= 0; --i) {
			final Operation removed = ops.remove(i);
			removed.dispose();
		}
		ops.clear();
		savedCount = 0;
		
		refresh();
	}
	
	/**
	 * OnFinishHandlerを取得する.
	 * {@link Operation}に対応するOnFinishHandlerが
	 * 登録されていないときは、{@link NullOnFinishHandler}が返される.
	 * @param op {@link Operation}.
	 * @return {@link OnFinishHandler}.
	 */
	private synchronized OnFinishHandler getHandler(final Operation op) {
		if (op == null) throw new IllegalArgumentException();
		
		// Removing makes a registered handler one-shot. Later calls for the same operation get a
		// NullOnFinishHandler.
		OnFinishHandler h = finishHandlers.remove(op);
		if (h == null) return new NullOnFinishHandler();
		return h;
	}
	
	/**
	 * Call all listeners.
	 */
	private void refresh() {
		// Each derived value is compared with the last one reported, and listeners hear only of
		// changes. Property ids are 0 dirty, 1 canUndo, 2 canRedo, 3 canRepeat, 4 undo name, 5
		// redo name, 6 repeat name.
		boolean currentDirty = isDirty();
		if (currentDirty != lastDirty) {
			lastDirty = currentDirty;
			firePropertyChanged(0);
		}
		
		boolean currentCanUndo = canUndo();
		if (currentCanUndo != lastCanUndo) {
			lastCanUndo = currentCanUndo;
			firePropertyChanged(1);
		}
		
		boolean currentCanRedo = canRedo();
		if (currentCanRedo != lastCanRedo) {
			lastCanRedo = currentCanRedo;
			firePropertyChanged(2);
		}
		
		boolean currentCanRepeat = canRepeat();
		if (currentCanRepeat != lastCanRepeat) {
			lastCanRepeat = currentCanRepeat;
			firePropertyChanged(3);
		}
		
		String currentUndoName = getUndoName();
		// null means no name is available; the compare treats two nulls as equal.
		if (!equals(lastUndoName, currentUndoName)) {
			lastUndoName = currentUndoName;
			firePropertyChanged(4);
		}
		
		String currentRedoName = getRedoName();
		if (!equals(lastRedoName, currentRedoName)) {
			lastRedoName = currentRedoName;
			firePropertyChanged(5);
		}
		
		String currentRepeatName = getRepeatName();
		if (!equals(lastRepeatName, currentRepeatName)) {
			lastRepeatName = currentRepeatName;
			firePropertyChanged(6);
		}
	}
	
	/**
	 * compare.
	 * @param s1 string 1.
	 * @param s2 string 2.
	 * @return true if equals.
	 */
	private boolean equals(String s1, String s2) {
		if ((s1 == null) && (s2 == null)) return true;
		if ((s1 == null) || (s2 == null)) return false;
		
		return s1.equals(s2);
	}
	
	/**
	 * 変更を知らせる.
	 * @param prop プロパティ.
	 */
	private void firePropertyChanged(final int prop) {
		for (int i = 0; i < listeners.size(); ++i) {
			OperationListListener l = listeners.get(i);
			
			l.propertyChanged(this, prop);
		}
	}
}
