/*
 * Resolves relative configured paths against the configuration file's folder; empty and absolute
 * ones stay.
 */
package research.ch.cern.unicos.utilities;

import java.io.File;

import research.ch.cern.unicos.core.CoreManager;

// Stand-in for the host's path builder: configuration paths made absolute against the configuration's folder.
public final class AbsolutePathBuilder
{
  private AbsolutePathBuilder()
  {
  }

  public static String getApplicationPathParameter(String thePath)
  {
    return getTechnicalPathParameter(thePath);
  }

  public static String getTechnicalPathParameter(String thePath)
  {
    XMLConfigMapper theMapper = CoreManager.getITechnicalParameters().getXMLConfigMapper();
    String theValue = theMapper.getTechnicalParameter(thePath);
    if (theValue.equals("") || new File(theValue).isAbsolute())
    {
      return theValue;
    }
    String theAbsolute = new File(theMapper.getFile().getParentFile(), theValue).getPath();
    return theValue.endsWith("/") || theValue.endsWith(File.separator) ? theAbsolute + File.separator : theAbsolute;
  }
}
