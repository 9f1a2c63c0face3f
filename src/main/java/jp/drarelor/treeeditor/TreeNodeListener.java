package jp.drarelor.treeeditor;

/**
 * TreeNodeの変更を受け取る.
 */
public interface TreeNodeListener {
	/**
	 * 子ノードが追加または除去された.
	 * @param source 親ノード.
	 * @param action {@link TreeNode#CHILD_ADDED}または{@link TreeNode#CHILD_REMOVED}.
	 * @param child 子ノード.
	 */
	void childChanged(TreeNode source, int action, TreeNode child);

	/**
	 * 属性値が追加された.
	 * @param source ノード.
	 * @param metadata 属性値.
	 */
	void metadataAdded(TreeNode source, Metadata metadata);

	/**
	 * 属性値が変更された.
	 * @param source ノード.
	 * @param metadata 新しい属性値.
	 */
	void metadataChanged(TreeNode source, Metadata metadata);

	/**
	 * 属性値が除去された.
	 * @param source ノード.
	 * @param metadata 属性値.
	 */
	void metadataRemoved(TreeNode source, Metadata metadata);

	/**
	 * 属性値の配列が置き換えられた.
	 * @param source ノード.
	 */
	void metadatasUpdated(TreeNode source);

	/**
	 * 親ノードが変わった.
	 * @param source ノード.
	 * @param parent 新しい親ノード. 外されたならnull.
	 */
	void parentChanged(TreeNode source, TreeNode parent);

	/**
	 * プロパティが変わった.
	 * @param source ノード.
	 * @param prop TreeNodeのPROP_で始まる定数.
	 * @param value 新しい値.
	 */
	void propertyChanged(TreeNode source, int prop, Object value);
}
