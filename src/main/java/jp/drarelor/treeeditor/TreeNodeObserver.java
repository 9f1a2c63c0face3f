/*
 * Records property-change notifications from tree nodes in arrival order so they can be inspected
 * later; every other listener callback is ignored. Each event is stored as an array whose first
 * slot holds the event code and whose remaining slots hold the parameters. The getters read events
 * back by index.
 */
package jp.drarelor.treeeditor;

import java.util.ArrayList;

/**
 * TreeNodeリスナー
 */
public class TreeNodeObserver implements TreeNodeListener {

	/**
	 * Property変更
	 */
	public static final int PROPERTY_CHANGED = 0;

	/**
	 * イベント配列
	 */
	private ArrayList<Object[]> events;

	/**
	 * コンストラクタ
	 */
	public TreeNodeObserver() {
		events = new ArrayList<Object[]>();
	}

	@Override
	public void childChanged(TreeNode source, int action, TreeNode child) {

	}

	@Override
	public void metadataAdded(TreeNode source, Metadata metadata) {

	}

	@Override
	public void metadataChanged(TreeNode source, Metadata metadata) {

	}

	@Override
	public void metadataRemoved(TreeNode source, Metadata metadata) {

	}

	@Override
	public void metadatasUpdated(TreeNode source) {

	}

	@Override
	public void parentChanged(TreeNode source, TreeNode parent) {

	}

	@Override
	public void propertyChanged(TreeNode source, int prop, Object value) {
		// Stored as PROPERTY_CHANGED followed by source, prop and value; prop is boxed to Integer.
		addEvent(PROPERTY_CHANGED, new Object[] {source, prop, value});
	}

	/**
	 * イベント数を得る
	 * @return イベント数
	 */
	public int getEventCount() {
		return events.size();
	}

	/**
	 * コード取得
	 * @param index インデックス
	 * @return イベントコード
	 */
	public int getEventCode(int index) {
		// Slot 0 holds the code boxed as an Integer; an index out of range throws from the list.
		return (Integer)events.get(index)[0];
	}

	/**
	 * イベントパラメータを取得
	 * @param index インデックス
	 * @return イベントパラメータ
	 */
	public Object[] getEventParams(int index) {
		Object[] ev = events.get(index);
		// Returns a copy without the code slot: a stored [0, source, prop, value] gives [source,
		// prop, value].
		Object[] ret = new Object[ev.length - 1];
		for(int i = 0; i < ret.length; i++) {
			ret[i] = ev[i + 1];
		}

		return ret;
	}

	/**
	 * イベント追加
	 * @param eventCode イベントコード
	 * @param objs イベントパラメータ
	 */
	private void addEvent(int eventCode, Object[] objs) {
		if(objs == null) {
			throw new IllegalArgumentException();
		}

		// The code is prepended, so the stored array is one element longer than objs.
		Object[] ev = new Object[objs.length + 1];
		ev[0] = eventCode;
		for(int i = 0; i < objs.length; i++) {
			ev[i + 1] = objs[i];
		}

		events.add(ev);
	}

}
