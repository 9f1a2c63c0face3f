/*
 * Builds and starts a tree editor frame on the Swing event dispatch thread, returning it through a
 * FEST GuiQuery for tests. executeInEDT creates a Guice injector with fixed instances for the
 * component maker, context and frame, hands the injector to the context's component maker, adds a
 * startup listener, then notifies creation and starts the frame.
 */
package jp.drarelor.treeeditor;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;

import jp.drarelor.tarp.desktop.ComponentMaker;
import jp.drarelor.tarp.desktop.WidgetMaker;
import jp.drarelor.treeeditor.io.DefaultFrameInitializer;
import jp.drarelor.treeeditor.js.ExtJSStartup;

import org.fest.swing.edt.GuiQuery;

/**
 * Creator.
 * 
 */
class TreeEditorFrameCreator extends GuiQuery<TreeEditorFrame> {
	/**
	 * テスト.
	 */
	final TreeEditorFrameTest test;
	
	/**
	 * <p>インスタンスを構築する.</p>
	 * @param test Tests.
	 */
	TreeEditorFrameCreator(final TreeEditorFrameTest test) {
		super();
		
		this.test = test;
	}
	
	@Override
	protected TreeEditorFrame executeInEDT() {
		final NullUpdateServiceLoader loader = new NullUpdateServiceLoader();
		// Each binding is one prebuilt instance, so later getInstance calls return these same
		// objects; the one loader fills both frame constructor arguments.
		Injector injector = Guice.createInjector(new AbstractModule() {
			@Override
			protected void configure() {
		        bind(ComponentMaker.class).toInstance(new ComponentMaker("conf/treeeditor.xml", "sjis", WidgetMaker.PLASTICXP));
		        bind(TreeEditorContext.class).toInstance(new TreeEditorContext());
				bind(TreeEditorFrame.class).toInstance(new TreeEditorFrame(loader, loader));
			}
		});

		TreeEditorContext context = injector.getInstance(TreeEditorContext.class);
		context.getComponentMaker().setInjector(injector);
		TreeEditorFrame frame = injector.getInstance(TreeEditorFrame.class);
		frame.addTreeEditorFrameListener(new ExtJSStartup(frame));
		try {
			frame.notifyFrameCreated();
			frame.start(null, null, null, new DefaultFrameInitializer(), null);
			return frame;
		} catch (InterruptedException e) {
			// start throws a checked InterruptedException, which is rethrown unchecked because
			// executeInEDT declares no checked exceptions.
			throw new RuntimeException(e);
		}
	}
}
