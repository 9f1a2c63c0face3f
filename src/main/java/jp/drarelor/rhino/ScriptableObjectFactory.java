package jp.drarelor.rhino;

import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;

/**
 * A interface of a {@link Scriptable} factory
 */
public interface ScriptableObjectFactory
{
  /**
   * Generates an instance of a {@link Scriptable} object
   *
   * @param scope ECMAScript Scope object, to graft top-level Properties into
   * @return Instance of a {@link Scriptable} object
   * @throws RhinoException If RhinoException
   */
  public Object create(
    final Scriptable scope)
      throws RhinoException;
}
