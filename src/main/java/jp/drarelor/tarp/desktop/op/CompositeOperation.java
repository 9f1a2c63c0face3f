package jp.drarelor.tarp.desktop.op;

import java.util.ArrayList;
import java.util.List;

/**
 * 一連の操作を
 * 1つの操作として実行できるようにする合成操作.
 * 
 */
public class CompositeOperation extends AbstractOperation {
	/**
	 * オペレーション.
	 */
	private Operation[] ops;
	
	/**
	 * {@link CompositeOperation}オブジェクトを構築する.
	 * @param name 名前.
	 * @param ops オペレーション列.
	 */
	public CompositeOperation(final String name, final Operation[] ops) {
		super(name);
		
		if (ops == null) throw new IllegalArgumentException();
		this.ops = ops;
	}
	
	/**
	 * {@link CompositeOperation}オブジェクトを構築する.
	 * @param name 名前.
	 * @param ops オペレーション列.
	 */
	public CompositeOperation(final String name, final List<Operation> ops) {
		// A null list fails here with NullPointerException, before the null check of the array
		// constructor.
		this(name, ops.toArray(new Operation[0]));
	}
	
	/**
	 * {@link CompositeOperation}オブジェクトを構築する.
	 * @param ops オペレーション列.
	 */
	public CompositeOperation(final Operation[] ops) {
		// The name comes from the first operation, so an empty array fails here with an index
		// error.
		this(ops[0].getName(), ops);
	}
	
	/**
	 * {@link CompositeOperation}オブジェクトを構築する.
	 * @param ops オペレーション列.
	 */
	public CompositeOperation(final List<Operation> ops) {
		this(ops.get(0).getName(), ops);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void dispose() {
		for (int i = 0; i < ops.length; ++i) {
			Operation op = ops[i];
			op.dispose();
			// Slots are cleared after disposal, so a disposed composite must not be run, repeated
			// or copied again.
			ops[i] = null;
		}
	}
	
	@Override
	public boolean canRepeat() {
		// An empty composite counts as repeatable.
		for (int i = 0; i < ops.length; ++i) {
			Operation op = ops[i];
			if (!op.canRepeat()) return false;
		}
		
		return true;
	}
	
	@Override
	public Operation createCopy() {
		// Each child is copied with createCopy(), so the copy keeps its own undo state.
		ArrayList<Operation> newList = new ArrayList<Operation>();
		for (int i = 0; i < ops.length; ++i) {
			Operation op = ops[i];
			newList.add(op.createCopy());
		}
		
		return new CompositeOperation(getName(), newList.toArray(new Operation[0]));
	}
	
	@Override
	public void executeDo(final OnFinishHandler handler) {
		if (handler == null) throw new IllegalArgumentException();
		// Each child gets the same handler, so finished() is called once per child, never with the
		// composite. If a child throws, the later children do not run.
		for (int i = 0; i < ops.length; ++i) {
			Operation op = ops[i];
			op.executeDo(handler);
		}
	}

	@Override
	public void executeUndo(final OnFinishHandler handler) {
		if (handler == null) throw new IllegalArgumentException();
		// Undo runs the children in reverse, so later steps are reversed before the earlier ones
		// they followed.
		for (int i = ops.length - 1; i >= 0; --i) {
			Operation op = ops[i];
			op.executeUndo(handler);
		}
	}

	/**
	 * 未サポートメソッド.
	 */
	@Override
	protected void executeDo() {
		// Never reached, because both public execute methods are overridden and do not call it.
		throw new UnsupportedOperationException();
	}

	/**
	 * 未サポートメソッド.
	 */
	@Override
	protected void executeUndo() {
		throw new UnsupportedOperationException();
	}
}
