/*
 * Builds an ordered tree of nodes, each holding text, metadata copies, optional rich content and
 * display flags, with a back link to its parent. Every setter and structural change notifies the
 * node's listeners, which are walked over a snapshot so a callback may register or unregister
 * listeners. Adding a child first detaches it from its old parent, so the child's listeners hear
 * parentChanged before the new parent's listeners hear CHILD_ADDED. copyNode and importNode clone
 * a subtree depth first, moving content data from one data store to another and reporting one
 * progress step per node.
 */
package jp.drarelor.treeeditor;

import java.io.IOException;
import java.util.ArrayList;

import jp.drarelor.tarp.desktop.ui.TaskStatus;
import jp.drarelor.treeeditor.attachment.AttachedContent;
import jp.drarelor.treeeditor.image.ImageContent;
import jp.drarelor.treeeditor.userdocument.UserDocument;

/**
 * ツリーのノード.
 * XMLEncoderでroot.xmlに保存されるBean. 親ノードとリスナーはプロパティにしない.
 * equalsは同一性のままとする（行番号や子の位置は同一性で探す）.
 */
public class TreeNode {
	/**
	 * 子ノードが追加された.
	 */
	public static final int CHILD_ADDED = 0;
	/**
	 * 子ノードが除去された.
	 */
	public static final int CHILD_REMOVED = 1;

	/** テキスト. */
	public static final int PROP_TEXT = 0;
	/** 内容. */
	public static final int PROP_CONTENT = 1;
	/** 更新日時. */
	public static final int PROP_UPDATE_TIME = 2;
	/** 展開. */
	public static final int PROP_EXPAND = 4;
	/** 選択. */
	public static final int PROP_SELECTED = 5;
	/** ノードの種類. */
	public static final int PROP_NODE_TYPE = 6;

	private String text;
	private ArrayList<TreeNode> children;
	/**
	 * This is kept only through add and remove, and a root has null here.
	 */
	private TreeNode parent;
	private Metadata[] metadatas;
	private RichContent content;
	private long update_time;
	private boolean expand;
	private boolean selected;
	private String nodeType;
	private ArrayList<TreeNodeListener> listeners;

	/**
	 * 空のテキストで構築する.
	 */
	public TreeNode() {
		this("");
	}

	/**
	 * インスタンスを構築する.
	 * @param text テキスト.
	 */
	public TreeNode(final String text) {
		this.text = (text == null) ? "" : text;
		children = new ArrayList<TreeNode>();
		parent = null;
		// Starts as an empty array rather than null, so the metadata getter never returns null.
		metadatas = new Metadata[0];
		content = null;
		update_time = 0;
		expand = false;
		selected = false;
		nodeType = "topic";
		listeners = new ArrayList<TreeNodeListener>();
	}

	/**
	 * 同じ種類の新しいノードを作成する.
	 * @return 新しいノード.
	 */
	public TreeNode createNewNode() {
		return new TreeNode();
	}

	/**
	 * リスナーを追加する.
	 * @param l リスナー.
	 */
	public void addTreeNodeListener(final TreeNodeListener l) {
		if (l == null) throw new IllegalArgumentException();
		listeners.add(l);
	}

	/**
	 * リスナーを除去する.
	 * @param l リスナー.
	 */
	public void removeTreeNodeListener(final TreeNodeListener l) {
		if (l == null) throw new IllegalArgumentException();
		listeners.remove(l);
	}

	/**
	 * 子ノードを末尾に追加する. 他の親の子であればそこから外す.
	 * @param child 子ノード.
	 */
	public void add(final TreeNode child) {
		if (child == null) throw new IllegalArgumentException();
		child.detach();
		// The index is taken after detaching, so re-adding a child that is already in this list
		// moves it to the end without going out of range.
		add(children.size(), child);
	}

	/**
	 * 子ノードを指定位置に追加する. 他の親の子であればそこから外す.
	 * @param index 位置.
	 * @param child 子ノード.
	 */
	public void add(final int index, final TreeNode child) {
		if (child == null) throw new IllegalArgumentException();
		// The index applies after the child leaves its old place. For example, with children [A,
		// B, C], add(2, A) gives [B, C, A].
		child.detach();
		children.add(index, child);
		child.parent = this;
		child.fireParentChanged();
		fireChildChanged(CHILD_ADDED, child);
	}

	/**
	 * 子ノードを除去する.
	 * @param child 子ノード.
	 */
	public void remove(final TreeNode child) {
		if (child == null) throw new IllegalArgumentException();
		// A node that is not a child is ignored and fires no events.
		if (!children.remove(child)) return;
		// The parent link is cleared before the events, so listeners already see the node as
		// detached.
		child.parent = null;
		child.fireParentChanged();
		fireChildChanged(CHILD_REMOVED, child);
	}

	/**
	 * 子ノードの位置を返す.
	 * @param child 子ノード.
	 * @return 位置. 子でなければ-1.
	 */
	public int indexOf(final TreeNode child) {
		return children.indexOf(child);
	}

	/**
	 * 子ノードを取得する.
	 * @param i 位置.
	 * @return 子ノード.
	 */
	public TreeNode getChild(final int i) {
		return children.get(i);
	}

	/**
	 * 子ノードの数を返す.
	 * @return 子ノードの数.
	 */
	public int getChildrenCount() {
		return children.size();
	}

	/**
	 * 子ノードの配列を返す.
	 * @return 子ノード.
	 */
	public TreeNode[] getChildren() {
		// Returns a new array, so changing it does not change the children.
		return children.toArray(new TreeNode[children.size()]);
	}

	/**
	 * 子ノードを置き換える.
	 * @param nodes 子ノード.
	 */
	public void setChildren(final TreeNode[] nodes) {
		while (!children.isEmpty()) {
			// Removing from the end avoids shifting the rest of the list, and each removal fires
			// its own CHILD_REMOVED event.
			remove(children.get(children.size() - 1));
		}
		// Null only clears the children.
		if (nodes == null) return;
		for (TreeNode node : nodes) {
			add(node);
		}
	}

	/**
	 * 親ノードを取得する.
	 * @return 親ノード. なければnull.
	 */
	public TreeNode getParent() {
		return parent;
	}

	public String getText() {
		return text;
	}

	/**
	 * テキストを設定する.
	 * @param text テキスト. nullは空文字列とする.
	 */
	public void setText(final String text) {
		this.text = (text == null) ? "" : text;
		firePropertyChanged(PROP_TEXT, this.text);
	}

	/**
	 * 属性値の複製を返す.
	 * @return 属性値.
	 */
	public Metadata[] getMetadatas() {
		// Returns copies of each element, so a caller cannot change what is stored except through
		// setMetadatas.
		return copyMetadatas(metadatas);
	}

	/**
	 * 属性値を置き換える. 複製を保持する.
	 * @param metadatas 属性値. nullは空とする.
	 */
	public void setMetadatas(final Metadata[] metadatas) {
		this.metadatas = copyMetadatas(metadatas);
		// Metadata replacement is reported through metadatasUpdated, not propertyChanged.
		for (TreeNodeListener l : copyListeners()) {
			l.metadatasUpdated(this);
		}
	}

	public RichContent getContent() {
		return content;
	}

	/**
	 * 内容を設定する.
	 * @param content 内容. nullなら内容を外す.
	 */
	public void setContent(final RichContent content) {
		this.content = content;
		firePropertyChanged(PROP_CONTENT, content);
	}

	/**
	 * 内容の種類に対応するファクトリを返す.
	 * @param contentType AttachedContent、ImageContentまたはUserDocumentのクラス.
	 * @return ファクトリ.
	 */
	public RichContentFactory getRichContentFactory(final Class<?> contentType) {
		if (contentType == AttachedContent.class) return AttachedContent.FACTORY;
		if (contentType == ImageContent.class) return ImageContent.FACTORY;
		if (contentType == UserDocument.class) return UserDocument.FACTORY;
		// Any other class, including null, is rejected.
		throw new IllegalArgumentException();
	}

	public long getUpdate_time() {
		return update_time;
	}

	public void setUpdate_time(final long update_time) {
		this.update_time = update_time;
		firePropertyChanged(PROP_UPDATE_TIME, update_time);
	}

	public boolean isExpand() {
		return expand;
	}

	public void setExpand(final boolean expand) {
		this.expand = expand;
		firePropertyChanged(PROP_EXPAND, expand);
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(final boolean selected) {
		this.selected = selected;
		firePropertyChanged(PROP_SELECTED, selected);
	}

	/**
	 * ノードの種類を返す. 既定は"topic".
	 * @return ノードの種類.
	 */
	public String getNodeType() {
		return nodeType;
	}

	/**
	 * ノードの種類を設定する.
	 * @param nodeType ノードの種類.
	 */
	public void setNodeType(final String nodeType) {
		if (nodeType == null) throw new IllegalArgumentException();
		this.nodeType = nodeType;
		firePropertyChanged(PROP_NODE_TYPE, nodeType);
	}

	/**
	 * このノード以下の複製を返す. 内容のデータはsrcから読んでdstに格納する.
	 * ノードごとにst.progress()を一度呼ぶ.
	 * @param src 読み込み元.
	 * @param dst 格納先.
	 * @param st ステータス.
	 * @return 複製.
	 * @throws IOException 入出力に失敗した場合.
	 */
	public TreeNode copyNode(final DataStore src, final DataStore dst, final TaskStatus st) throws IOException {
		return createNewNode().importNode(this, src, dst, st);
	}

	/**
	 * fromの値と、fromの子ノードの複製をこのノードに取り込む. 内容のデータはsrcから読んでdstに格納する.
	 * ノードごとにst.progress()を一度呼ぶ.
	 * @param from 取り込むノード.
	 * @param src 読み込み元.
	 * @param dst 格納先.
	 * @param st ステータス.
	 * @return このノード.
	 * @throws IOException 入出力に失敗した場合.
	 */
	public TreeNode importNode(final TreeNode from, final DataStore src, final DataStore dst, final TaskStatus st) throws IOException {
		if ((from == null) || (src == null) || (dst == null) || (st == null)) throw new IllegalArgumentException();
		setText(from.text);
		setMetadatas(from.metadatas);
		// The copied content reads its data from src and saves it to dst, so the new node refers
		// to the name that dst assigns.
		setContent((from.content == null) ? null : from.content.copy(src, dst));
		setUpdate_time(from.update_time);
		setExpand(from.expand);
		setSelected(from.selected);
		setNodeType(from.nodeType);
		// Progress is reported once per node before its children, so a status started with
		// countNodes of the source gets exactly that many steps.
		st.progress();

		for (TreeNode child : from.children) {
			// Each child is cloned through its own createNewNode, so the recursion goes as deep as
			// the tree.
			add(child.copyNode(src, dst, st));
		}
		return this;
	}

	/**
	 * 親ノードから外す.
	 */
	private void detach() {
		if (parent != null) parent.remove(this);
	}

	private static Metadata[] copyMetadatas(final Metadata[] from) {
		if (from == null) return new Metadata[0];
		Metadata[] result = new Metadata[from.length];
		for (int i = 0; i < from.length; i++) {
			result[i] = from[i].copy();
		}
		return result;
	}

	/**
	 * 通知中の登録変更に備えて複製する.
	 */
	private TreeNodeListener[] copyListeners() {
		// A snapshot lets a listener add or remove listeners during a callback without breaking
		// the loop.
		return listeners.toArray(new TreeNodeListener[listeners.size()]);
	}

	private void fireChildChanged(final int action, final TreeNode child) {
		for (TreeNodeListener l : copyListeners()) {
			l.childChanged(this, action, child);
		}
	}

	private void fireParentChanged() {
		for (TreeNodeListener l : copyListeners()) {
			l.parentChanged(this, parent);
		}
	}

	private void firePropertyChanged(final int prop, final Object value) {
		for (TreeNodeListener l : copyListeners()) {
			l.propertyChanged(this, prop, value);
		}
	}
}
