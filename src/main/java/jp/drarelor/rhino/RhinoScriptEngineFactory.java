/*
 * Describes the Rhino-backed JavaScript engine to javax.script discovery and hands out a new
 * RhinoScriptEngine on each getScriptEngine call. It reports fixed engine and language names,
 * extensions, names and MIME types, and builds small snippets of script syntax. The language
 * version is not fixed in code: it is found by scanning Context's public VERSION_major_minor
 * fields and caching the highest. getParameter answers through the same getters, so its
 * ENGINE_VERSION and LANGUAGE_VERSION values match getEngineVersion and getLanguageVersion.
 */
package jp.drarelor.rhino;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineFactory;

import org.mozilla.javascript.Context;

public class RhinoScriptEngineFactory
  implements ScriptEngineFactory
{
  public final static String ENGINE_NAME = "Mozilla Rhino";
  public final static String LANGUAGE_NAME = "RhinoJavaScript";

  public final static String[] EXTENSIONS = {"js"};
  public final static String[] NAMES = {"rhino", "JavaScript", "javascript", "ECMAScript", "ecmascript"};
  public final static String[] MIME_TYPES = {"application/javascript", "application/ecmascript",
                                             "text/javascript", "text/ecmascript"};

  /**
   * Highest version found by getLanguageVersion; it stays null until a scan finds at least one
   * matching field, and after that later calls return it without reflection.
   */
  private Version latest = null;

  /**
   * A major.minor pair ordered by major first and then minor, so 1.8 sorts before 2.0 because
   * major 1 is below 2, whatever the minors.
   */
  private class Version
    implements Comparable<Version>
  {
    private int major;
    private int minor;

    public Version(
      final int major,
      final int minor)
    {
      this.major = major;
      this.minor = minor;
    }

    @Override
    public int compareTo(
      final Version o)
    {
      // A null argument counts as smaller, so any version compares greater than null.
      if (o == null)
      {
        return 1;
      }

      if (o.major > major)
      {
        return -1;
      }

      if (o.major < major)
      {
        return 1;
      }

      if (o.minor > minor)
      {
        return -1;
      }

      if (o.minor < minor)
      {
        return 1;
      }

      return 0;
    }

    /**
     * hashCode and equals use the same two fields, so the HashSet in getLanguageVersion keeps one
     * entry per major.minor pair.
     */
    @Override
    public int hashCode()
    {
      final int prime = 31;
      int result = 1;

      result = prime * result + major;
      result = prime * result + minor;

      return result;
    }

    @Override
    public boolean equals(
      final Object obj)
    {
      if (this == obj)
      {
        return true;
      }

      if (obj == null)
      {
        return false;
      }

      if (getClass() != obj.getClass())
      {
        return false;
      }

      Version other = (Version)obj;

      if (major != other.major)
      {
        return false;
      }

      if (minor != other.minor)
      {
        return false;
      }

      return true;
    }

    /**
     * Text form is "major.minor"; major 1 and minor 8 give "1.8", the string getLanguageVersion
     * returns.
     */
    @Override
    public String toString()
    {
      return "" + major + "." + minor;
    }
  }

  @Override
  public String getEngineName()
  {
    return ENGINE_NAME;
  }

  @Override
  public String getEngineVersion()
  {
    return "Unknown";
  }

  @Override
  public List<String> getExtensions()
  {
    ArrayList<String> r = new ArrayList<>();

    for (String ext: EXTENSIONS)
    {
      r.add(ext);
    }

    return r;
  }

  @Override
  public List<String> getMimeTypes()
  {
    ArrayList<String> r = new ArrayList<>();

    for (String mimeType: MIME_TYPES)
    {
      r.add(mimeType);
    }

    return r;
  }

  /**
   * ENGINE_NAME and LANGUAGE_NAME come first, then each NAMES entry not already present, so no
   * name repeats and the given order is kept.
   */
  @Override
  public List<String> getNames()
  {
    ArrayList<String> r = new ArrayList<>();

    r.add(ENGINE_NAME);
    r.add(LANGUAGE_NAME);

    for (String name: NAMES)
    {
      if (!r.contains(name))
      {
        r.add(name);
      }
    }

    return r;
  }

  @Override
  public String getLanguageName()
  {
    return LANGUAGE_NAME;
  }

  @Override
  public String getLanguageVersion()
  {
    if (latest != null)
    {
      return latest.toString();
    }

    // Only public fields whose whole name matches VERSION_<digits>_<digits> count; VERSION_1_8
    // yields 1.8, and a name with any other part is skipped because matches() needs the full name.
    Class<?> clazz = Context.class;
    Set<Version> versions = new HashSet<>();

    Pattern pat = Pattern.compile("VERSION_([0-9]+)_([0-9]+)");

    for (Field field: clazz.getFields())
    {
      String name = field.getName();
      Matcher matcher = pat.matcher(name);

      if (matcher.matches())
      {
        versions.add(new Version(Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2))));
      }
    }

    // With no matching field the answer is "Unknown" and latest stays null, so the next call scans
    // again.
    if (versions.size() == 0)
    {
      return "Unknown";
    }

    // Sorting ascending by compareTo leaves the highest version last.
    Version[] v = versions.toArray(new Version[0]);
    Arrays.sort(v);
    latest = v[v.length - 1];

    return latest.toString();
  }

  @Override
  public Object getParameter(
    final String key)
  {
    if (key == null)
    {
      return null;
    }

    if (key.equals(ScriptEngine.ENGINE))
    {
      return ENGINE_NAME;
    }

    if (key.equals(ScriptEngine.ENGINE_VERSION))
    {
      return getEngineVersion();
    }

    // NAME answers with the first NAMES entry, "rhino", not with ENGINE_NAME.
    if (key.equals(ScriptEngine.NAME))
    {
      return NAMES[0];
    }

    if (key.equals(ScriptEngine.LANGUAGE))
    {
      return LANGUAGE_NAME;
    }

    if (key.equals(ScriptEngine.LANGUAGE_VERSION))
    {
      return getLanguageVersion();
    }

    return null;
  }
  /**
   * Builds obj.m(a,b), joining arguments with commas and no spaces; with no arguments it gives
   * obj.m().
   */
  @Override
  public String getMethodCallSyntax(
    final String obj,
    final String m,
    final String... args)
  {
    String ret = obj;

    ret += "." + m + "(";

    for (int i = 0; i < args.length; i++)
    {
      ret += args[i];

      if (i < args.length - 1)
      {
        ret += ",";
      }
    }

    ret += ")";

    return ret;
  }

  @Override
  public String getOutputStatement(
    final String toDisplay)
  {
    // Uses the Packages prefix so the script reaches java.lang.System through Rhino's Java access.
    return "Packages.java.lang.System.out.println(" + toDisplay + ")";
  }

  @Override
  public String getProgram(
    final String... statements)
  {
    // Each statement gets ";\n" appended, so "a=1" and "b" give "a=1;\nb;\n".
    StringBuffer buf = new StringBuffer();

    for (String statement: statements)
    {
      buf.append(statement);
      buf.append(";\n"); // TODO when multiple lines are used
    }

    return buf.toString();
  }

  @Override
  public ScriptEngine getScriptEngine()
  {
    // RhinoScriptEngine keeps its scopes per instance, so engines from separate calls share no
    // script state.
    return new RhinoScriptEngine(this);
  }
}
