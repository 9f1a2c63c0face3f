/*
 * A TreeEditorContext for tests that holds a CreateNodeOpTest.DummyPanel and turns both
 * event-dispatch calls into no-ops, so the Runnable passed in never runs.
 */
package jp.drarelor.treeeditor.op;

import jp.drarelor.treeeditor.TreeEditorContext;

class DummyPanelContext extends TreeEditorContext {

	final CreateNodeOpTest.DummyPanel panel;

	DummyPanelContext(final CreateNodeOpTest.DummyPanel pc) {
		super();
		this.panel = pc;
	}

	@Override
	public void invokeEventDispatchThread(final Runnable worker, final boolean async) {

	}

	@Override
	public void invokeLaterEventDispatchThread(final Runnable worker) {

	}

}
