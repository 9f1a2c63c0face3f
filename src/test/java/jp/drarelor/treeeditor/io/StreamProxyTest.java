/*
 * Sends System.out and System.err into two byte buffers through DefaultScriptManager, prints
 * before and after stop and dispose, and checks that each buffer holds only the line printed while
 * its forwarding was on.
 */
package jp.drarelor.treeeditor.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayOutputStream;

import jp.drarelor.appdoit.model.ScriptManager;
import jp.drarelor.beitel.app.appdoit.io.DefaultScriptManager;
import jp.drarelor.beitel.app.appdoit.test.FileScriptManagerTest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Forwarding of System.out and System.err through the shared proxies, as DefaultScriptManager
 * starts and stops it.
 */
public class StreamProxyTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void forwardsEachStreamUntilStoppedAndToleratesASecondRemoval() throws Exception {
		DefaultScriptManager mgr = new DefaultScriptManager(tmp.getRoot(), new FileScriptManagerTest());
		// The stdout proxy is a shared instance, so two calls return the same object.
		assertSame(StreamProxy.getStdoutProxy(), StreamProxy.getStdoutProxy());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		ScriptManager.ForwardingStatus outStatus = mgr.startStdoutForwarding(out);
		mgr.startStderrForwarding(err);

		System.out.println("to out");
		System.err.println("to err");
		// Stopping outStatus ends forwarding for out only; err keeps receiving until dispose.
		outStatus.stop();
		System.out.println("after stop");
		mgr.dispose();
		System.err.println("after dispose");
		// out was already removed by stop, so this second removal must pass without an exception.
		StreamProxy.getStdoutProxy().removeOutput(out);

		String nl = System.getProperty("line.separator");
		// "after stop" must not reach out, and "after dispose" must not reach err.
		assertEquals("to out" + nl, out.toString());
		assertEquals("to err" + nl, err.toString());
	}
}
