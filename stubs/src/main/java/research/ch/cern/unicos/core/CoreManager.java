package research.ch.cern.unicos.core;

import java.util.logging.Level;

import research.ch.cern.unicos.userreport.UABLogger;
import research.ch.cern.unicos.userreport.UserReportGenerator;
import research.ch.cern.unicos.utilities.XMLConfigMapper;

// Stand-in for the host's core: the applied configuration and whether a window is wanted.
public final class CoreManager
{
  private static final TechnicalParameters theTechnicalParameters = new TechnicalParameters();

  private static final GUIManagement theGUIManagement = new GUIManagement();

  private CoreManager()
  {
  }

  public static TechnicalParameters getITechnicalParameters()
  {
    return theTechnicalParameters;
  }

  public static GUIManagement getGUIManagement()
  {
    return theGUIManagement;
  }

  /** The configuration file applied last. */
  public static class TechnicalParameters
  {
    private volatile XMLConfigMapper theXMLConfigMapper;

    public void applyConfig(String theFile)
    {
      try
      {
        theXMLConfigMapper = new XMLConfigMapper(theFile);
      }
      catch (Exception e)
      {
        UABLogger.getLogger("UABLogger").log(Level.SEVERE, "Cannot read the configuration " + theFile + ": " + e,
                                             UserReportGenerator.type.DATA);
      }
    }

    public XMLConfigMapper getXMLConfigMapper()
    {
      return theXMLConfigMapper;
    }
  }

  /** Whether the plug-in runs with its editor window. */
  public static class GUIManagement
  {
    private boolean theGUIRequired;

    public boolean isGUIRequired()
    {
      return theGUIRequired;
    }

    public void setGUIRequired(boolean theRequired)
    {
      theGUIRequired = theRequired;
    }
  }
}
