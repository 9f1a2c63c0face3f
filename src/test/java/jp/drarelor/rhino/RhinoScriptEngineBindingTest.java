/*
 * Checks how RhinoScriptEngine maps javax.script bindings and results onto Rhino. A
 * ScriptableObjectFactory value is replaced by the object it creates for the script's scope, and
 * an engine-scope key shadows the same global key. An undefined result comes back as null and a
 * wrapped Java object as the plain object. A syntax error becomes a ScriptException that carries
 * its line.
 */
package jp.drarelor.rhino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.junit.Test;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class RhinoScriptEngineBindingTest {
	/**
	 * JUnit creates a new instance for each test method, so every test starts with a fresh engine
	 * and empty bindings.
	 */
	private final ScriptEngine engine = new RhinoScriptEngineFactory().getScriptEngine();

	@Test
	public void factoryBindingReachesScriptsAsTheObjectItCreates() throws Exception {
		// A one-element array lets the lambda hand back the scope it received.
		final Scriptable[] scopes = new Scriptable[1];
		engine.put("greeter", (ScriptableObjectFactory) scope -> {
			scopes[0] = scope;
			NativeObject o = new NativeObject();
			ScriptableObject.putProperty(o, "word", "hello");
			return o;
		});
		assertEquals("hello world", engine.eval("greeter.word + ' world'"));
		assertEquals(Boolean.TRUE, engine.eval("this.greeter.word === 'hello'"));
		// The scope given to the factory must be the script's global this object.
		assertSame(scopes[0], engine.eval("this"));
	}

	@Test
	public void engineScopeKeyHidesTheSameGlobalKey() throws Exception {
		ScriptEngineManager manager = new ScriptEngineManager();
		// The manager's bindings become the engine's global scope, so manager.put lands one level
		// below engine.put.
		engine.setBindings(manager.getBindings(), ScriptContext.GLOBAL_SCOPE);
		manager.put("k", "global");
		engine.put("k", "engine");
		assertEquals("engine", engine.eval("k"));
	}

	@Test
	public void undefinedResultIsNullAndAWrappedJavaObjectIsPlain() throws Exception {
		// A var statement evaluates to undefined, which must come back as null.
		assertNull(engine.eval("var x = 1;"));
		assertEquals(Integer.valueOf(7), engine.eval("java.lang.Integer.valueOf(7)"));
	}

	@Test
	public void syntaxErrorIsAScriptExceptionWithItsLine() {
		try {
			// The invalid statement is on the third line, and the line number is expected to count
			// from 1.
			engine.eval("var a = 1;\nvar b = 2;\nvar = 3;\n");
			throw new AssertionError("no exception");
		} catch (ScriptException e) {
			assertEquals(3, e.getLineNumber());
		}
	}
}
