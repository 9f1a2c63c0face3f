package jp.drarelor.rhino;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.script.AbstractScriptEngine;
import javax.script.Bindings;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineFactory;
import javax.script.ScriptException;
import javax.script.SimpleBindings;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.ImporterTopLevel;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;

/**
 * JavaScript script engine using Mozilla Rhino.
 */
public class RhinoScriptEngine extends AbstractScriptEngine
{
  private RhinoScriptEngineFactory factory;

  /**
   * One Rhino scope per ScriptContext. It is built on the first eval with that context and reused
   * after that.
   */
  private Map<ScriptContext, Scriptable> scopes;

  /**
   * One ContextFactory per class loader, so scripts resolve Java classes through the loader that
   * is current at eval time.
   */
  private Map<ClassLoader, ContextFactory> contextFactories;

  public RhinoScriptEngine(
    final RhinoScriptEngineFactory factory)
  {
    if (factory == null)
    {
      throw new IllegalArgumentException();
    }

    this.factory = factory;

    this.scopes = new HashMap<>();

    this.contextFactories = new HashMap<>();
  }

  @Override
  public Object eval(
    final String script,
    final ScriptContext context)
      throws ScriptException
  {
    if (script == null || context == null)
    {
      throw new IllegalArgumentException();
    }

    return eval(new StringReader(script), context);
  }

  /**
   * Evaluates ECMAScript code.
   *
   * @param reader ECMAScript code to be compiled
   * @param context ScriptContext
   * @return Result of ECMAScript code, or {@code null}
   * @throws ScriptException If rhino can not compile ECMAScript code
   */
  @Override
  public Object eval(
    final Reader reader,
    final ScriptContext context)
      throws ScriptException
  {
    if (reader == null || context == null)
    {
      throw new IllegalArgumentException();
    }

    ContextFactory contextFactory = getContextFactory();

    // Every enterContext is matched by the Context.exit in the finally block, even when evaluation
    // throws.
    Context jsContext = contextFactory.enterContext();

    try
    {
      Scriptable scope = scopes.get(context);

      // Bindings are copied only when the scope is created, so keys added to the context later are
      // not seen by scripts.
      if (scope == null)
      {
        scope = new ImporterTopLevel(jsContext);

        List<Integer> scopeTypes = context.getScopes();

        // Scopes are copied from the last getScopes() lists to the first, so a key in an earlier
        // scope (ENGINE_SCOPE) overwrites the same key from a later one, as getAttribute finds it.
        for (int i = scopeTypes.size() - 1; i >= 0; i--)
        {
          Bindings bindings = context.getBindings(scopeTypes.get(i));

          // a scope (e.g. the global one) may have no bindings set
          if (bindings == null)
          {
            continue;
          }

          for (String key: bindings.keySet())
          {
            Object value = bindings.get(key);

            // A factory value is replaced by an object created for this scope and is never put in
            // itself.
            if (value instanceof ScriptableObjectFactory)
            {
              value = ((ScriptableObjectFactory)value).create(scope);
            }

            scope.put(key, scope, value);
          }
        }

        scopes.put(context, scope);
      }

      // The source name is the context's FILENAME, empty when unset, and line numbers start at 1.
      // The result is the value of the script's last evaluated statement, with undefined as null
      // and a wrapped Java object unwrapped.
      Object fileName = context.getAttribute(ScriptEngine.FILENAME);
      Object result = jsContext.evaluateReader(scope, new BufferedReader(reader), fileName == null ? "" : fileName.toString(), 1, null);
      if (result instanceof Wrapper)
      {
        result = ((Wrapper)result).unwrap();
      }
      return result == Undefined.instance ? null : result;
    }
    catch (RhinoException e)
    {
      String source = e.sourceName();

      // sourceName() is empty without a FILENAME and may be null; the placeholder keeps the
      // ScriptException's file-name field, and so its line number, in the message.
      if (source == null || source.isEmpty())
      {
        source = "<unknown>";
      }

      throw new ScriptException(e.getMessage(), source, e.lineNumber());
    }
    catch (IOException e)
    {
      throw new ScriptException(e);
    }
    finally
    {
      Context.exit();
    }
  }

  @Override
  public Bindings createBindings()
  {
    return new SimpleBindings();
  }

  @Override
  public ScriptEngineFactory getFactory()
  {
    return factory;
  }

  private ContextFactory getContextFactory()
  {
    // Falls back to the loader of this class when the thread has no context loader.
    ClassLoader classLoader = Thread.currentThread().getContextClassLoader();

    if (classLoader == null)
    {
      classLoader = RhinoScriptEngine.class.getClassLoader();
    }

    if (contextFactories.containsKey(classLoader))
    {
      return contextFactories.get(classLoader);
    }

    ContextFactory contextFactory = new ContextFactory();

    contextFactory.initApplicationClassLoader(classLoader);

    contextFactories.put(classLoader, contextFactory);

    return contextFactory;
  }
}
