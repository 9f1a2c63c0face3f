package jp.drarelor.rhino;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * Delegates to its parent but hides the JavaScript engine bundled with the JDK (Nashorn, and the
 * older com.sun.script Rhino): its classes and every resource of the jar holding it, services
 * entry included. A ScriptEngineManager built on it then finds this project's engine for "js".
 */
public class PreventClassLoader
  extends ClassLoader
{
  private static final String[] PREVENTED_PACKAGES = {"jdk.nashorn.", "com.sun.script."};

  private static final String[] PREVENTED_FACTORIES = {
    "jdk/nashorn/api/scripting/NashornScriptEngineFactory.class",
    "com/sun/script/javascript/RhinoScriptEngineFactory.class"};

  private final ClassLoader parent;

  public PreventClassLoader(
    final ClassLoader parent)
  {
    // The super parent is the bootstrap loader: ServiceLoader looks for providers in the named
    // modules of every loader up the getParent() chain, where the JDK 9-14 Nashorn module lives.
    super(null);

    if (parent == null)
    {
      throw new IllegalArgumentException();
    }

    this.parent = parent;
  }

  @Override
  protected Class<?> findClass(
    final String name)
      throws ClassNotFoundException
  {
    for (String prefix: PREVENTED_PACKAGES)
    {
      if (name.startsWith(prefix))
      {
        throw new ClassNotFoundException(name);
      }
    }

    return parent.loadClass(name);
  }

  @Override
  protected URL findResource(
    final String name)
  {
    URL url = parent.getResource(name);

    return (url == null || isPrevented(url)) ? null : url;
  }

  @Override
  protected Enumeration<URL> findResources(
    final String name)
      throws IOException
  {
    List<URL> r = new ArrayList<>();

    for (URL url: Collections.list(parent.getResources(name)))
    {
      if (!isPrevented(url))
      {
        r.add(url);
      }
    }

    return Collections.enumeration(r);
  }

  /**
   * True when the URL lies in the jar or directory that holds a bundled engine factory.
   */
  private boolean isPrevented(
    final URL url)
  {
    for (String factory: PREVENTED_FACTORIES)
    {
      URL factoryUrl = parent.getResource(factory);

      if (factoryUrl != null)
      {
        String s = factoryUrl.toString();

        if (url.toString().startsWith(s.substring(0, s.length() - factory.length())))
        {
          return true;
        }
      }
    }

    return false;
  }
}
