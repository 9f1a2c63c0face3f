package jp.drarelor.treeeditor.op;

import java.util.ArrayList;

import jp.drarelor.tarp.desktop.op.AbstractOperation;
import jp.drarelor.tarp.desktop.op.NullOnFinishHandler;
import jp.drarelor.tarp.desktop.op.Operation;

/**
 * 複数の操作をひとまとめにするためのクラスです。<br>
 * 追加順に全操作を実行し、取り消しの場合は逆順で全操作を実行します。<br>
 *
 *
 */
public class CompositeOp extends AbstractOperation {

	/** 操作のリスト */
	private ArrayList<Operation> opList = new ArrayList<Operation>();

	/**
	 * 操作名を設定してインスタンスを作成します。
	 *
	 * @param name 操作名
	 */
	public CompositeOp(String name) {
		super(name);
	}

	/**
	 * 登録されている操作が空かどうか調べます。
	 *
	 * @return 空ならtrue, さもなくばfalse
	 */
	public boolean isEmpty() {
		if (opList.size() == 0) {
			return true;
		}
		return false;
	}

	/**
	 * 全操作の最後に新たな操作を追加します。
	 *
	 * @param op 追加する操作
	 * @exception IllegalArgumentException opがnullの場合
	 */
	public void addOperation(Operation op) {
		if (op == null) {
			throw new IllegalArgumentException();
		}
		opList.add(op);
	}

	/**
	 * opを実行してから、保持する操作の最後に追加します。<br>
	 * 実行完了時の処理は何も行いません。
	 * 
	 * @param op 実行して追加する操作
	 * @exception IllegalArgumentException opがnullの場合
	 */
	public void executeAndAddOperation(Operation op) {
		if (op == null) {
			throw new IllegalArgumentException();
		}
		executeAndAddOperation(op, new NullOnFinishHandler());
	}

	/**
	 * opを実行してから、保持する操作の最後に追加します。
	 *
	 * @param op 実行して追加する操作
	 * @param handler 操作を実行完了したときの処理
	 * @exception IllegalArgumentException opまたはhandlerがnullの場合
	 */
	public void executeAndAddOperation(Operation op, Operation.OnFinishHandler handler) {
		if (op == null || handler == null) {
			throw new IllegalArgumentException();
		}
		// The operation is executed before it is recorded. If executeDo throws, it is not added,
		// and a later undo will not touch it.
		op.executeDo(handler);
		opList.add(op);
	}

	/**
	 * 保持する操作の中から指定操作を取り除きます。<br>
	 * 実際にopを実行するわけではなく、単に内蔵のリストから取り除くのみです。
	 *
	 * @param op 取り除く操作
	 * @exception IllegalArgumentException opがnullの場合
	 */
	public void removeOperation(Operation op) {
		if (op == null) {
			throw new IllegalArgumentException();
		}
		// Only the first element equal to op is removed. Any duplicates stay, and a missing op
		// leaves the list unchanged.
		opList.remove(op);
	}

	/**
	 * 全操作を追加した順に実行します。
	 *
	 * @param handler 実行完了時の処理
	 * @exception IllegalArgumentException handlerがnullの場合
	 */
	public void executeDo(Operation.OnFinishHandler handler) {
		if (handler == null) {
			throw new IllegalArgumentException();
		}
		// Every child receives the same handler. With an empty list nothing is executed.
		for (int i = 0; i < opList.size(); i++) {
			Operation op = opList.get(i);
			op.executeDo(handler);
		}
	}

	/**
	 * 全操作を追加した逆順に実行します。
	 *
	 * @param handler 実行完了時の処理
	 * @exception IllegalArgumentException handlerがnullの場合
	 */
	public void executeUndo(Operation.OnFinishHandler handler) {
		if (handler == null) {
			throw new IllegalArgumentException();
		}
		// Children are undone from last to first, so a later operation is reversed before the
		// earlier ones it was built on.
		for (int i = opList.size() - 1; i >= 0; i--) {
			Operation op = opList.get(i);
			op.executeUndo(handler);
		}
	}

	/**
	 * 全操作が繰り返し可能な場合のみtrueを返します。
	 *
	 * @return 全操作が繰り返し可能ならtrue, さもなくばfalse
	 */
	public boolean canRepeat() {
		// An empty composite reports true because there is no child that forbids repeating.
		for (int i = 0; i < opList.size(); i++) {
			Operation op = opList.get(i);
			if (!op.canRepeat()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * この操作をコピーします。<br>
	 * 全操作のcreateCopy()を連続実行して保持するリストの順を保持します。
	 *
	 * @return このオブジェクトのコピー
	 */
	public Operation createCopy() {
		CompositeOp op = new CompositeOp(getName());
		// Each child is replaced by its own createCopy() result, in the same order, so the copy
		// undoes in the same reverse order.
		for (int i = 0; i < opList.size(); i++) {
			op.addOperation(opList.get(i).createCopy());
		}
		return op;
	}

	/**
	 * この操作を破棄します。
	 *
	 */
	public void dispose() {
		super.dispose();
		// Children are disposed from last to first and removed. Afterwards isEmpty() is true, and
		// executing or undoing does nothing.
		for (int i = opList.size() - 1; i >= 0; i--) {
			Operation op = opList.get(i);
			op.dispose();
			opList.remove(op);
		}
	}

	/**
	 * この操作は使用しないため何もしません。
	 *
	 */
	protected void executeDo() {

	}

	/**
	 * この操作は使用しないため何もしません。
	 *
	 */
	protected void executeUndo() {

	}
}
