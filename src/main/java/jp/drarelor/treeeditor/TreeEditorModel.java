package jp.drarelor.treeeditor;

import java.io.IOException;
import java.util.ArrayList;

import jp.drarelor.treeeditor.config.DocumentStyle;
import jp.drarelor.treeeditor.io.DependsModelPath;
import jp.drarelor.treeeditor.io.ModelPath;

/**
 * ツリーエディタモデル.
 * 
 */
public class TreeEditorModel {
	/**
	 * 数える.
	 * @param <T> Type.
	 */
	protected static class Counter<T> {
		/**
		 * count is the number of lines visited in a subtree, with a node as one line. found is the
		 * result, or null if not yet found.
		 */
		private int count;
		private T found;
		
		public Counter(int count, T found) {
			this.count = count;
			this.found = found;
		}
		
		public int getCount() { return count; }
		public T getFound() { return found; }
	}
	
	/**
	 * ルートノード.
	 */
	private TreeNode rootNode;
	
	/**
	 * スタイル.
	 */
	private DocumentStyle style;
	
	/**
	 * データストア.
	 */
	private DataStore dataStore;
	
	/**
	 * 選択モデル.
	 */
	private SelectionModel selectionModel;
	
	/**
	 * リスナ.
	 */
	private ArrayList<TreeEditorModelListener> listeners;
	
	/**
	 * 現在のファイルパス.
	 */
	private ModelPath currentFilePath;
	
	/**
	 * <p>インスタンスを構築する.</p>
	 * @param rootNode ルートノード.
	 * @param dataStore データストア.
	 */
	public TreeEditorModel(final TreeNode rootNode, final DataStore dataStore) {
		this(rootNode, DocumentStyle.getDefault(), dataStore);
	}

	/**
	 * <p>インスタンスを構築する.</p>
	 * @param rootNode ルートノード.
	 * @param style スタイル.
	 * @param dataStore データストア.
	 */
	public TreeEditorModel(final TreeNode rootNode, final DocumentStyle style, final DataStore dataStore) {
		this.rootNode = rootNode;
		this.style = style;
		this.dataStore = dataStore;
		selectionModel = null;
		listeners = new ArrayList<TreeEditorModelListener>();
		currentFilePath = null;
	}
	
	/**
	 * 後片付けする.
	 */
	public void dispose() {
		if (dataStore != null) {
			dataStore.dispose();
			// Cleared so a second dispose() does nothing; getDataStore() returns null afterwards.
			dataStore = null;
		}
	}
	
	/**
	 * リスナーを追加する.
	 * @param l リスナー.
	 */
	public void addTreeEditorModelListener(TreeEditorModelListener l) {
		if (l == null) throw new IllegalArgumentException();
		listeners.add(l);
	}
	
	/**
	 * リスナーを除去する.
	 * @param l リスナー.
	 */
	public void removeTreeEditorModelListener(TreeEditorModelListener l) {
		if (l == null) throw new IllegalArgumentException();
		listeners.remove(l);
	}
	
	/**
	 * 新しいTreeNodeを作成して返す.
	 * 選択されていない状態になっている.
	 * @return TreeNode.
	 */
	public TreeNode createNewNode() {
		TreeNode styleNode = null;
		if (style != null) styleNode = style.getDefaultStyle();
		// The style is copied first and selection cleared last, so a new node always starts
		// unselected.
		TreeNode newNode = rootNode.createNewNode();
		if (styleNode != null) {
			TreeNodeUtil.copyTreeNodeStyle(styleNode, newNode);
		}
		newNode.setSelected(false);
		
		return newNode;
	}
	
	/**
	 * ツリールートを取得する.
	 * @return ツリールート.
	 */
	public TreeNode getRootNode() {
		return rootNode;
	}
	
	/**
	 * スタイルを取得する.
	 * @return スタイル.
	 */
	public DocumentStyle getStyle() {
		return style;
	}
	
	/**
	 * データストアを取得する.
	 * @return データストア.
	 */
	public DataStore getDataStore() {
		return dataStore;
	}
	
	/**
	 * 選択モデルを取得する.
	 * @return 選択モデル.
	 */
	public SelectionModel getSelectionModel() {
		return selectionModel;
	}
	
	/**
	 * Sets the selectionModel.
	 * @param model Selection model.
	 */
	public void setSelectionModel(final SelectionModel model) {
		// Compared by identity. Listeners hear only when a different instance, null included, is
		// set.
		if (selectionModel == model) return;
		
		selectionModel = model;
		notifySelectionModelChanged(model);
	}
	
	/**
	 * <p>カレントのパスを変更する.</p>
	 * @param context context.
	 * @param path パス.
	 * @throws IOException 入出力の例外.
	 */
	public void changePath(final TreeEditorContext context, final ModelPath path)
		throws IOException {
		
		if ((context == null) || (path == null)) throw new IllegalArgumentException();
		// currentFilePath changes only if every node succeeds. An IOException part way leaves some
		// nodes already changed and the old path kept.
		changePath(context, rootNode, path);
		currentFilePath = path;
	}
	
	/**
	 * <p>現在のパスを取得する.</p>
	 * @return Current path.
	 */
	public ModelPath getCurrentFilePath() {
		return currentFilePath;
	}
	
	/**
	 * 指定されたTreeNodeの行番号を返す.
	 * @param node TreeNode.
	 * @return 行番号（0から始まる）.
	 */
	public int getLineNumber(final TreeNode node) {
		if (node == null) throw new IllegalArgumentException();
		
		// Line numbers are pre-order positions with the root at 0. E.g. root, A, A1, A2, B give
		// lines 0 to 4.
		Counter<Integer> counter = getCount(node, rootNode);
		
		// -1 when the node is not found under the root.
		if (counter.getFound() == null) return -1;
		return counter.getFound();
	}
	
	/**
	 * 指定された行番号に該当するTreeNodeを返す.
	 * @param lineNumber 行番号.
	 * @return 指定された行番号に該当するTreeNode.
	 */
	public TreeNode findNode(final int lineNumber) {
		Counter<TreeNode> counter = getCount(lineNumber, rootNode);
		
		return counter.getFound();
	}
	
	/**
	 * 数える.
	 * @param node TreeNode.
	 * @param traverse 走査.
	 * @return {@link Counter}.
	 */
	protected static Counter<Integer> getCount(final TreeNode node, final TreeNode traverse) {
		if ((node == null) || (traverse == null)) throw new IllegalArgumentException();
		
		// Matching uses equals(), not identity.
		if (node.equals(traverse)) {
			return new Counter<Integer>(0, 0);
		} else {
			// Starts at 1 to count traverse itself before its children.
			int total = 1;
			for (int i = 0; i < traverse.getChildrenCount(); ++i) {
				// 再帰的とする.
				TreeNode child = traverse.getChild(i);
				
				Counter<Integer> childCounter = getCount(node, child);
				// offset is the number of lines before this child. In the example, B gets offset 1
				// + 3 = 4, so it is on line 4.
				int offset = total;
				total += childCounter.getCount();
				
				if (childCounter.getFound() != null) {
					// On a hit the count covers only the children visited so far. Callers stop at
					// once, so only found matters.
					return new Counter<Integer>(total, childCounter.getFound() + offset);
				}
			}
			
			return new Counter<Integer>(total, null);
		}
	}
	
	/**
	 * 数える.
	 * @param lineNumber 行番号.
	 * @param traverse 走査.
	 * @return {@link Counter}.
	 */
	protected static Counter<TreeNode> getCount(final int lineNumber, final TreeNode traverse) {
		if (traverse == null) throw new IllegalArgumentException();
		
		// Negative numbers and numbers past the last line never reach 0 here, so they give null.
		if (lineNumber == 0) {
			return new Counter<TreeNode>(0, traverse);
		} else {
			int total = 1;
			for (int i = 0; i < traverse.getChildrenCount(); ++i) {
				// 再帰的とする.
				TreeNode child = traverse.getChild(i);
				
				// The child is searched with the line number relative to its own first line. E.g.
				// line 4: A gets 3, A1 gets 2, A2 gets 1, and B gets 0, which is a hit.
				Counter<TreeNode> childCounter = getCount(lineNumber - total, child);
				total += childCounter.getCount();
				
				if (childCounter.getFound() != null) {
					return new Counter<TreeNode>(total, childCounter.getFound());
				}
			}
			
			return new Counter<TreeNode>(total, null);
		}
	}
	
	/**
	 * Notifys the selection model changed.
	 * @param selectionModel Selection model.
	 */
	protected void notifySelectionModelChanged(final SelectionModel selectionModel) {
		for (int i = 0; i < listeners.size(); ++i) {
			TreeEditorModelListener l = listeners.get(i);
			
			l.selectionModelChanged(this, selectionModel);
		}
	}
	
	/**
	 * <p>カレントのパスを変更する.</p>
	 * @param context context.
	 * @param node ツリーノード.
	 * @param path パス.
	 * @throws IOException 入出力の例外.
	 */
	private void changePath(final TreeEditorContext context, final TreeNode node, final ModelPath path)
		throws IOException {
		
		if ((context == null) || (node == null) || (path == null)) throw new IllegalArgumentException();
		RichContent content = node.getContent();
		// Only contents that are DependsModelPath are told of the path, but every child is still
		// visited.
		if (content instanceof DependsModelPath) {
			((DependsModelPath)content).changePath(context, this, path, node);
		}
		
		for (int i = 0; i < node.getChildrenCount(); ++i) {
			// 再帰的とする.
			TreeNode child = node.getChild(i);

			// Recursion depth equals tree depth.
			changePath(context, child, path);
		}
	}
}
