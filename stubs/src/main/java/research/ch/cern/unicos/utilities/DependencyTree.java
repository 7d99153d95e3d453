/*
 * Builds one Device per instance in the instances file, each carrying its type's configured
 * sections, and keeps the ProcessControlObject instances as PCOs. Each device is then added to the
 * dependents of the device named by its Master attribute. areSectionsSelected reports whether any
 * PCO or direct dependent has a section marked Generate.
 */
package research.ch.cern.unicos.utilities;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

import research.ch.cern.unicos.core.CoreManager;
import research.ch.cern.unicos.templateshandling.unity.Device;
import research.ch.cern.unicos.templateshandling.unity.Section;

// Stand-in for the host's dependency tree: the PCOs of the instances file, each with the devices whose Master it is.
public class DependencyTree
{
  private final ArrayList<Device> thePCOs = new ArrayList<Device>();

  public DependencyTree(String thePluginId) throws Exception
  {
    XMLConfigMapper theMapper = CoreManager.getITechnicalParameters().getXMLConfigMapper();
    XMLInstancesFacade theInstances = new XMLInstancesFacade(AbsolutePathBuilder.getApplicationPathParameter("GeneralData:InstancesConfigurationFileName"));
    Map<String, Device> theDevices = new LinkedHashMap<String, Device>();
    Map<Device, String> theMasters = new LinkedHashMap<Device, String>();
    for (IDeviceType theType : theInstances.getAllDeviceTypes())
    {
      String theSectionsPath = thePluginId + ":Sections:" + theType.getDeviceTypeName();
      Element theTypeSections = theMapper.getElement(theSectionsPath);
      // The sections depend on the type only, so its instances share one list.
      ArrayList<Section> theSections = new ArrayList<Section>();
      for (Element theSection : theTypeSections == null ? new ArrayList<Element>() : XMLConfigMapper.getChildElements(theTypeSections))
      {
        String thePath = theSectionsPath + ":" + theSection.getTagName() + ":";
        theSections.add(new Section(theSection.getTagName(),
                                    theMapper.getTechnicalParameter(thePath + "Template"),
                                    AbsolutePathBuilder.getTechnicalPathParameter(thePath + "UserLogicFile"),
                                    Boolean.parseBoolean(theMapper.getTechnicalParameter(thePath + "Generate"))));
      }
      for (Map<String, String> theInstance : theType.getInstances())
      {
        Device theDevice = new Device(theInstance.get("Name"), theSections);
        theDevices.put(theDevice.getDeviceName(), theDevice);
        theMasters.put(theDevice, theInstance.get("Master"));
        if (theType.getDeviceTypeName().equals("ProcessControlObject"))
        {
          thePCOs.add(theDevice);
        }
      }
    }
    for (Map.Entry<Device, String> theEntry : theMasters.entrySet())
    {
      Device theMaster = theDevices.get(theEntry.getValue());
      if (theMaster != null)
      {
        theMaster.getDependentDevices().add(theEntry.getKey());
      }
    }
  }

  public ArrayList<Device> getPCODependencies()
  {
    return thePCOs;
  }

  /** Whether any section of a PCO or of its dependent devices is to be generated. */
  public boolean areSectionsSelected()
  {
    for (Device thePCO : thePCOs)
    {
      List<Device> theWalked = new ArrayList<Device>(thePCO.getDependentDevices());
      theWalked.add(thePCO);
      for (Device theDevice : theWalked)
      {
        for (Section theSection : theDevice.getSections())
        {
          if (theSection.getGenerateSection())
          {
            return true;
          }
        }
      }
    }
    return false;
  }
}
