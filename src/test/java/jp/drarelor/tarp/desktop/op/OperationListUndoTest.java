/*
 * Exercises OperationList undo, redo, repeat, the history limit and the saved point, using small
 * operations that change one shared int cell. A listener records every property code the list
 * reports, and takeProps returns and clears that record so a test can compare sequences step by
 * step.
 */
package jp.drarelor.tarp.desktop.op;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class OperationListUndoTest {
	/** Adds d to box[0]; repeatable. */
	static class Add extends AbstractOperation {
		/**
		 * The one-element array is shared by the test and every operation and copy, so all of them
		 * change the same value.
		 */
		final int[] box;
		final int d;

		Add(String name, int[] box, int d) {
			super(name);
			this.box = box;
			this.d = d;
		}

		@Override
		protected void executeDo() {
			box[0] += d;
		}

		@Override
		protected void executeUndo() {
			box[0] -= d;
		}

		@Override
		public boolean canRepeat() {
			return true;
		}

		@Override
		public Operation createCopy() {
			// The copy shares box and d, so repeating an Add adds d again.
			return new Add(getName(), box, d);
		}
	}

	/** Sets box[0] to v and keeps the value it replaced for undo; repeatable. */
	static class Set extends Add {
		/**
		 * Overwritten on each executeDo, so an instance can restore only the value from before its
		 * latest do.
		 */
		int old;

		Set(int[] box, int v) {
			super("set", box, v);
		}

		@Override
		protected void executeDo() {
			old = box[0];
			box[0] = d;
		}

		@Override
		protected void executeUndo() {
			box[0] = old;
		}

		@Override
		public Operation createCopy() {
			// The copy has its own old field, which the repeated-composite test depends on.
			return new Set(box, d);
		}
	}

	private final int[] box = new int[1];
	private final List<Integer> props = new ArrayList<Integer>();
	private final OperationList list = new OperationList();

	{
		list.addOperationListListener(new OperationListListener() {
			public void propertyChanged(OperationList source, int prop) {
				assertTrue(source == list);
				props.add(prop);
			}
		});
	}

	private List<Integer> takeProps() {
		List<Integer> r = new ArrayList<Integer>(props);
		props.clear();
		return r;
	}

	private Operation composite() {
		return new CompositeOperation("c", new Operation[] {new Add("a", box, 1), new Add("b", box, 10)});
	}

	@Test
	public void repeatedCompositeUndoesWithItsOwnChildren() {
		// Worked case: execute sets 0 to 5 with old = 0, and repeat runs a copied Set that keeps
		// old = 5. Undo restores 5, then 0. Had the repeat reused the first Set, its old would be
		// 5 and the final value 5.
		list.execute(new CompositeOperation("c", new Operation[] {new Set(box, 5)}));
		list.repeat();
		list.undo();
		list.undo();
		assertEquals(0, box[0]);
	}

	@Test
	public void compositeThroughExecuteUndoRedoRepeatAndSave() {
		list.execute(composite());
		assertEquals(11, box[0]);
		assertEquals(Arrays.asList(0, 1, 3, 4, 6), takeProps());
		assertEquals("c", list.getUndoName());

		list.undo();
		assertEquals(0, box[0]);
		// Undoing back to the start is clean even though setSaved was never called.
		assertFalse(list.isDirty());
		assertEquals(Arrays.asList(0, 1, 2, 3, 4, 5, 6), takeProps());
		assertEquals("c", list.getRedoName());

		list.redo();
		assertEquals(11, box[0]);
		list.setSaved();
		assertFalse(list.isDirty());
		takeProps();

		// The repeat runs a copy of c, taking 11 to 22; undoing it returns to the saved point at
		// 11, which is clean again.
		list.repeat();
		assertEquals(22, box[0]);
		assertTrue(list.isDirty());
		assertEquals(Arrays.asList(0), takeProps());

		list.undo();
		assertEquals(11, box[0]);
		assertFalse(list.isDirty());
	}

	@Test
	public void historyKeepsTheLatestHundred() {
		// After DEFAULT_MAX + 1 executes, only DEFAULT_MAX can be undone, so the oldest add stays
		// and box ends at 1. The starting state is gone, which leaves the list dirty.
		for (int i = 0; i < OperationList.DEFAULT_MAX + 1; ++i) list.execute(new Add("a", box, 1));
		int undone = 0;
		while (list.canUndo()) {
			list.undo();
			++undone;
		}
		assertEquals(OperationList.DEFAULT_MAX, undone);
		assertEquals(1, box[0]);
		assertTrue(list.isDirty());
	}

	@Test
	public void savedPointInDroppedRedoPartIsNeverCleanAgain() {
		// Trace: a gives 1 and is saved, undo gives 0, b replaces the redo part and gives 10, undo
		// gives 0. The value equals the start, but the saved point was dropped with a, so the list
		// stays dirty.
		list.execute(new Add("a", box, 1));
		list.setSaved();
		list.undo();
		list.execute(new Add("b", box, 10));
		list.undo();
		assertEquals(0, box[0]);
		assertTrue(list.isDirty());
	}

	@Test
	public void removeOpsKeepsSavedPointOnlyWhileItExists() {
		list.execute(new Add("a", box, 1));
		list.setSaved();
		list.execute(new Add("b", box, 10));
		list.execute(new Add("c", box, 100));
		// Trace: a saved, then b and c give 111. After removeOps(2), a single undo gives 11, so
		// only c is left to undo. The saved point after a no longer exists, so the list is dirty.
		list.removeOps(2);
		list.undo();
		assertEquals(11, box[0]);
		assertTrue(list.isDirty());

		// The example of removeOps' comment: the saved point is the current one, so it stays clean.
		OperationList other = new OperationList();
		// Shares box with the first list, but only isDirty is asserted here.
		for (int i = 0; i < 5; ++i) other.execute(new Add("a", box, 1));
		other.undo();
		other.undo();
		other.setSaved();
		other.removeOps(4);
		assertFalse(other.isDirty());
	}
}
