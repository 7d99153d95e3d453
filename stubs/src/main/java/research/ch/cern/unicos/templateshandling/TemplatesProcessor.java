package research.ch.cern.unicos.templateshandling;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.python.core.Py;
import org.python.core.PySystemState;
import org.python.util.PythonInterpreter;

import research.ch.cern.unicos.plugins.interfaces.AGenerationPlugin;
import research.ch.cern.unicos.userreport.UABLogger;
import research.ch.cern.unicos.userreport.UserReportGenerator;

// Stand-in for the host's template engine: runs Python templates with Jython.
public class TemplatesProcessor
{
  /** The folders searched for templates and modules, shared by all processors. */
  private static final List<File> theSystemPaths = new ArrayList<File>();

  private static final TemplatesProcessor theInstance = new TemplatesProcessor();

  protected TemplatesProcessor()
  {
  }

  public static TemplatesProcessor getInstance()
  {
    return theInstance;
  }

  public void clearPath()
  {
    theSystemPaths.clear();
  }

  public void addSystemPath(File theFolder)
  {
    theSystemPaths.add(theFolder);
  }

  public boolean processUnicosTemplate(String thePath, String theName, Object[] theParams)
  {
    return run(thePath, "params", theParams);
  }

  /**
   * Runs a template with thePlugin and the given name and value pairs bound. A path that names no
   * file is looked up in the system paths.
   */
  protected boolean run(String thePath, Object... theBindings)
  {
    File theTemplate = new File(thePath);
    for (File theFolder : theSystemPaths)
    {
      if (!theTemplate.isFile() && new File(theFolder, thePath).isFile())
      {
        theTemplate = new File(theFolder, thePath);
      }
    }
    PythonInterpreter theInterpreter = new PythonInterpreter(null, new PySystemState());
    try
    {
      for (File theFolder : theSystemPaths)
      {
        theInterpreter.getSystemState().path.append(Py.newString(theFolder.getPath()));
      }
      theInterpreter.set("thePlugin", AGenerationPlugin.mySelf);
      for (int i = 0; i < theBindings.length; i += 2)
      {
        theInterpreter.set((String) theBindings[i], theBindings[i + 1]);
      }
      theInterpreter.execfile(theTemplate.getPath());
      return true;
    }
    catch (Exception e)
    {
      UABLogger.getLogger("UABLogger").log(Level.SEVERE, "The template " + thePath + " failed: " + e,
                                           UserReportGenerator.type.PROGRAM);
      return false;
    }
    finally
    {
      theInterpreter.close();
    }
  }
}
