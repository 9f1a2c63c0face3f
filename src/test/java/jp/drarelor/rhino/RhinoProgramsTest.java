/*
 * Checks two command-line programs of the Rhino package and the hiding done by PreventClassLoader.
 * The first test captures the standard error of the ClassLoaderTest and ScriptEngineTest main
 * methods and matches the factory listing and evaluation results. The second test builds a
 * directory that carries a Nashorn services entry and class file and places it behind a
 * URLClassLoader. It then checks that PreventClassLoader hides both, so that ScriptEngineManager
 * finds only the Rhino factory.
 */
package jp.drarelor.rhino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import javax.script.ScriptEngineFactory;
import javax.script.ScriptEngineManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RhinoProgramsTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/**
	 * The resource that ScriptEngineManager reads through service loading to discover engine
	 * factories.
	 */
	private static final String SERVICES = "META-INF/services/javax.script.ScriptEngineFactory";

	private interface Main {
		void run() throws Exception;
	}

	/**
	 * Swaps System.err for an autoflushing UTF-8 buffer and restores it in finally, even if main
	 * throws. System.err is process-wide, so anything else writing there during the run is
	 * captured too.
	 */
	private static String stderrOf(Main main) throws Exception {
		PrintStream old = System.err;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setErr(new PrintStream(out, true, "UTF-8"));
		try {
			main.run();
		} finally {
			System.setErr(old);
		}
		return out.toString("UTF-8");
	}

	@Test
	public void programsFindAndRunTheRhinoEngine() throws Exception {
		String factories = stderrOf(() -> ClassLoaderTest.main(new String[0]));
		assertTrue(factories, factories.startsWith("Factory: Mozilla Rhino / RhinoJavaScript"));
		assertTrue(factories, factories.contains("  + mimeType=application/javascript"));
		assertTrue(factories, factories.contains("  + ext=js"));

		String evals = stderrOf(() -> ScriptEngineTest.main(new String[0]));
		// %n makes the expected line breaks match the platform separator that the programs print.
		assertEquals(String.format("ScriptEngine: jp.drarelor.rhino.RhinoScriptEngine%nEval: 52%nEval: 53%n"), evals);
	}

	@Test
	public void bundledEngineIsHiddenWithItsServicesEntry() throws Exception {
		// A directory standing in for the JDK's nashorn.jar, seen through the parent loader.
		File dir = temp.getRoot();
		File services = new File(dir, SERVICES);
		services.getParentFile().mkdirs();
		Files.write(services.toPath(), "jdk.nashorn.api.scripting.NashornScriptEngineFactory\n".getBytes(StandardCharsets.UTF_8));
		File factory = new File(dir, "jdk/nashorn/api/scripting/NashornScriptEngineFactory.class");
		factory.getParentFile().mkdirs();
		// An empty class file is enough, because the test only checks that it is hidden and never
		// defines it.
		factory.createNewFile();
		URLClassLoader parent = new URLClassLoader(new URL[] {dir.toURI().toURL()}, getClass().getClassLoader());
		PreventClassLoader pcl = new PreventClassLoader(parent);

		// Exactly one services entry may remain, and it must not come from the temporary
		// directory, so the directory's entry is the one filtered out.
		List<URL> urls = Collections.list(pcl.getResources(SERVICES));
		assertEquals(urls.toString(), 1, urls.size());
		assertTrue(urls.toString(), !urls.get(0).toString().startsWith(dir.toURI().toURL().toString()));
		assertEquals(null, pcl.getResource("jdk/nashorn/api/scripting/NashornScriptEngineFactory.class"));
		try {
			pcl.loadClass("jdk.nashorn.api.scripting.NashornScriptEngineFactory");
			throw new AssertionError("loaded");
		} catch (ClassNotFoundException e) {
			// expected
		}

		// Engine discovery through the filtering loader must yield only the Rhino factory and
		// write nothing to standard error.
		String err = stderrOf(() -> {
			List<ScriptEngineFactory> found = new ScriptEngineManager(pcl).getEngineFactories();
			assertEquals(1, found.size());
			assertTrue(found.get(0) instanceof RhinoScriptEngineFactory);
		});
		assertEquals("", err);
		// Closing the loader releases its hold on the temporary directory.
		parent.close();
	}
}
