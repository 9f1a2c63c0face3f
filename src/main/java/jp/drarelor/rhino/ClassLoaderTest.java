/*
 * Lists each script engine factory that a ScriptEngineManager finds through a PreventClassLoader
 * built over this class's own loader. For each one it prints to standard error the engine name,
 * language name and both versions, then every name, MIME type and extension.
 */
package jp.drarelor.rhino;

import javax.script.ScriptEngineFactory;
import javax.script.ScriptEngineManager;

public class ClassLoaderTest
{
  public static void main(
    final String[] args)
  {
    ClassLoader cl = ClassLoaderTest.class.getClassLoader();

    PreventClassLoader pcl = new PreventClassLoader(cl);

    // The manager looks up factories through the loader given here, so what gets listed depends on
    // which classes pcl lets it reach.
    ScriptEngineManager manager = new ScriptEngineManager(pcl);

    for (ScriptEngineFactory factory: manager.getEngineFactories())
    {
      System.err.println("Factory: " + factory.getEngineName() + " / " + factory.getLanguageName());

      System.err.println("  + " + factory.getEngineName());
      System.err.println("  + " + factory.getEngineVersion());
      System.err.println("  + " + factory.getLanguageName());
      System.err.println("  + " + factory.getLanguageVersion());

      for (String name: factory.getNames())
      {
        System.err.println("  + name=" + name);
      }

      for (String mimeType: factory.getMimeTypes())
      {
        System.err.println("  + mimeType=" + mimeType);
      }

      for (String ext: factory.getExtensions())
      {
        System.err.println("  + ext=" + ext);
      }
    }
  }
}
