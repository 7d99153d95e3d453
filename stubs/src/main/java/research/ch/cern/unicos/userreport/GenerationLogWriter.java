package research.ch.cern.unicos.userreport;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import research.ch.cern.unicos.templateshandling.unity.Device;
import research.ch.cern.unicos.utilities.XMLConfigMapper;

// Stand-in for the host's generation log: one INFO record naming the generator and the devices.
public final class GenerationLogWriter
{
  private GenerationLogWriter()
  {
  }

  public static void write(XMLConfigMapper theMapper, String theId, String theVersion, String theResourcesVersion,
                           List<Device> theDevices, String[] theExtraLines)
  {
    List<String> theNames = new ArrayList<String>();
    for (Device theDevice : theDevices)
    {
      theNames.add(theDevice.getDeviceName());
    }
    UABLogger.getLogger("UABLogger").log(Level.INFO,
                                         theId + " v." + theVersion + ", resources " + theResourcesVersion + ", "
                                             + theMapper.getFile() + ", devices " + theNames + " "
                                             + String.join(" ", theExtraLines),
                                         UserReportGenerator.type.PROGRAM);
  }
}
