/*
 * Parses the instances file, making each root child a device type named by its tag, with its
 * children's attributes as ordered instance maps.
 */
package research.ch.cern.unicos.utilities;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

// Stand-in for the host's instances file reader: one child of the root per device type, holding its instances.
public class XMLInstancesFacade
{
  private final Vector<IDeviceType> theDeviceTypes = new Vector<IDeviceType>();

  public XMLInstancesFacade(String theFileName) throws Exception
  {
    for (Element theTypeElement : XMLConfigMapper.getChildElements(XMLConfigMapper.parse(new File(theFileName))))
    {
      String theTypeName = theTypeElement.getTagName();
      List<Map<String, String>> theInstances = new ArrayList<Map<String, String>>();
      for (Element theInstance : XMLConfigMapper.getChildElements(theTypeElement))
      {
        Map<String, String> theAttributes = new LinkedHashMap<String, String>();
        NamedNodeMap theNodes = theInstance.getAttributes();
        for (int i = 0; i < theNodes.getLength(); i++)
        {
          Node theNode = theNodes.item(i);
          theAttributes.put(theNode.getNodeName(), theNode.getNodeValue());
        }
        theInstances.add(theAttributes);
      }
      theDeviceTypes.add(new IDeviceType()
      {
        @Override
        public String getDeviceTypeName()
        {
          return theTypeName;
        }

        @Override
        public List<Map<String, String>> getInstances()
        {
          return theInstances;
        }
      });
    }
  }

  public Vector<IDeviceType> getAllDeviceTypes()
  {
    return theDeviceTypes;
  }
}
