/*
 * Runs two scripts on the engine registered for the "js" extension, found through a manager built
 * over a PreventClassLoader. The second script calls a function defined by the first, so it
 * depends on both evals on the default context sharing one scope.
 */
package jp.drarelor.rhino;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

public class ScriptEngineTest
{
  public static void main(
    final String[] args)
    throws Exception
  {
    ClassLoader cl = ScriptEngineTest.class.getClassLoader();

    PreventClassLoader pcl = new PreventClassLoader(cl);

    ScriptEngineManager scriptEngineManager = new ScriptEngineManager(pcl);
    ScriptEngine engine = scriptEngineManager.getEngineByExtension("js");

    System.err.println("ScriptEngine: " + engine.getClass().getName());

    // Function
    System.err.println("Eval: " + engine.eval("Packages.java.lang.System.out.println(\"js\"); 52; function return53() { return 53; }"));

    // Execute
    System.err.println("Eval: " + engine.eval("Packages.java.lang.System.out.println(\"js\"); return53();"));
  }
}
