package research.ch.cern.unicos.pluginsmanagement;

import java.util.Arrays;

import research.ch.cern.unicos.core.CoreManager;
import research.ch.cern.unicos.plugins.clg.CodesysLogicGenerator;

// Stand-in for the host's plug-in manager: the start, which loads the configuration and runs the plug-in.
public final class PluginsManager
{
  private static String theConfigFileName;

  private PluginsManager()
  {
  }

  public static String getConfigFileName()
  {
    return theConfigFileName;
  }

  /**
   * Starts the plug-in: args[0] is the configuration file, "-nogui" asks for a batch run.
   */
  public static void main(String[] args)
  {
    theConfigFileName = args[0];
    CoreManager.getITechnicalParameters().applyConfig(theConfigFileName);
    boolean theBatchRun = Arrays.asList(args).contains("-nogui");
    CoreManager.getGUIManagement().setGUIRequired(!theBatchRun);
    CodesysLogicGenerator thePlugin = new CodesysLogicGenerator();
    thePlugin.initialize();
    thePlugin.plug();
    thePlugin.start();
    if (theBatchRun)
    {
      thePlugin.stop();
      thePlugin.unplug();
      thePlugin.shutdown();
    }
  }
}
