package research.ch.cern.unicos.utilities;

import java.util.List;
import java.util.Map;

// Stand-in for the host's device type: a type name and its instances' attributes.
public interface IDeviceType
{
  String getDeviceTypeName();

  /** Each instance's attributes by name, in the order of the instances file. */
  List<Map<String, String>> getInstances();
}
