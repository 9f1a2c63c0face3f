/*
 * Checks that TreeNodeIndex numbers only topic nodes, and that TreeNodeObserver records property
 * changes of a node for as long as it is registered as its listener.
 */
package jp.drarelor.treeeditor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TreeNodeIndexObserverTest {
	@Test
	public void indexCountsOnlyTopicNodes() {
		TreeNode memo = new TreeNode("memo");
		memo.setNodeType("memo");
		TreeNodeIndex index = new TreeNodeIndex();
		// A plain TreeNode counts as a topic and gets 0; the "memo" node gets -1 and does not
		// advance the count, so the next topic gets 1.
		assertEquals(0, index.increment(new TreeNode("t1")));
		assertEquals(-1, index.increment(memo));
		assertEquals(1, index.increment(new TreeNode("t2")));
	}

	@Test
	public void observerRecordsPropertyChangesOfANode() {
		TreeNode node = new TreeNode("old");
		TreeNodeObserver observer = new TreeNodeObserver();
		node.addTreeNodeListener(observer);
		node.setText("new");
		node.setExpand(true);
		node.add(new TreeNode("child"));
		// Two events, not three: adding a child is not recorded as a property change, while the
		// text and expand settings are.
		assertEquals(2, observer.getEventCount());
		assertEquals(TreeNodeObserver.PROPERTY_CHANGED, observer.getEventCode(0));
		assertArrayEquals(new Object[] {node, TreeNode.PROP_TEXT, "new"}, observer.getEventParams(0));
		assertArrayEquals(new Object[] {node, TreeNode.PROP_EXPAND, true}, observer.getEventParams(1));
		node.removeTreeNodeListener(observer);
		node.setText("later");
		// After removal the "later" text change adds no event.
		assertEquals(2, observer.getEventCount());
	}
}
