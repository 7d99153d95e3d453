package research.ch.cern.unicos.templateshandling.unity;

import java.util.ArrayList;

// Stand-in for the host's device: an instance with its type's sections and the devices it is master of.
public class Device
{
  private final String theDeviceName;

  private final ArrayList<Section> theSections;

  private final ArrayList<Device> theDependentDevices = new ArrayList<Device>();

  public Device(String theDeviceName, ArrayList<Section> theSections)
  {
    this.theDeviceName = theDeviceName;
    this.theSections = theSections;
  }

  public String getDeviceName()
  {
    return theDeviceName;
  }

  public ArrayList<Section> getSections()
  {
    return theSections;
  }

  /** The sections generated for this device when it is walked as a dependent device. */
  public ArrayList<Section> getDependentSections()
  {
    return theSections;
  }

  public ArrayList<Device> getDependentDevices()
  {
    return theDependentDevices;
  }
}
