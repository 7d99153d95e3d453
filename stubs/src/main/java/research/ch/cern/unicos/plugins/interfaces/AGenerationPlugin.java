package research.ch.cern.unicos.plugins.interfaces;

import java.util.Vector;
import java.util.logging.Level;

import research.ch.cern.unicos.core.CoreManager;
import research.ch.cern.unicos.userreport.UABLogger;
import research.ch.cern.unicos.userreport.UserReportGenerator;
import research.ch.cern.unicos.utilities.IDeviceType;
import research.ch.cern.unicos.utilities.XMLInstancesFacade;

// Stand-in for the host's generation plug-in base: the state and checks shared by generators.
public abstract class AGenerationPlugin implements IPlugin
{
  /** The plug-in that runs, handed to the templates as thePlugin. */
  public static AGenerationPlugin mySelf;

  public enum ExitStatus
  {
    SUCCESS, FAILURE
  }

  protected XMLInstancesFacade theUnicosProject;

  protected Thread m_generationThread;

  protected volatile boolean interruptGeneration;

  protected boolean areDeviceTypesSelected;

  protected ExitStatus exitStatus;

  protected final ResourcesConfig resourcesConfig = new ResourcesConfig();

  private double theGenerationPercentage;

  public abstract String getTargetLocation();

  public abstract Vector<IDeviceType> getDeviceInstances();

  public abstract int reconnectConfiguration() throws Exception;

  public void setGenerationPercentage(double thePercentage)
  {
    theGenerationPercentage = thePercentage;
  }

  public double getGenerationPercentage()
  {
    return theGenerationPercentage;
  }

  public void writeInUABLog(Level theLevel, String theMessage, UserReportGenerator.type theType)
  {
    UABLogger.getLogger("UABLogger").log(theLevel, theMessage, theType);
  }

  /** True when the resources version's first number is the plug-in version's. */
  protected boolean checkResourcesCompatibility()
  {
    String theResourcesVersion = resourcesConfig.getResourcesVersion();
    if (theResourcesVersion.split("\\.")[0].equals(getVersionId().split("\\.")[0]))
    {
      return true;
    }
    writeInUABLog(Level.SEVERE,
                  "The resources version " + theResourcesVersion + " does not match " + getId() + " v." + getVersionId(),
                  UserReportGenerator.type.DATA);
    return false;
  }

  /** Logs the exit status with the error and warning counts, then resets the counters for the next run. */
  protected void logExitStatus()
  {
    writeInUABLog(Level.INFO,
                  "Exit status: " + exitStatus + " (" + UABLogger.getMessageCount(Level.SEVERE) + " errors, "
                      + UABLogger.getMessageCount(Level.WARNING) + " warnings)",
                  UserReportGenerator.type.PROGRAM);
    UABLogger.resetCounters();
  }

  protected void clearInterruptGeneration()
  {
    interruptGeneration = false;
  }

  /** False only when the plug-in's GeneralData:ExecuteSemanticRules is "false". */
  protected boolean executeSemanticRules()
  {
    return !"false".equals(CoreManager.getITechnicalParameters().getXMLConfigMapper()
        .getTechnicalParameter(getId() + ":GeneralData:ExecuteSemanticRules"));
  }

  /** The resources version of the applied configuration. */
  public static class ResourcesConfig
  {
    public String getResourcesVersion()
    {
      return CoreManager.getITechnicalParameters().getXMLConfigMapper().getTechnicalParameter("GeneralData:ResourcesVersion");
    }
  }
}
