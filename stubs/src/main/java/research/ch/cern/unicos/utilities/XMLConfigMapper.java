package research.ch.cern.unicos.utilities;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

// Stand-in for the host's configuration mapper: reads a configuration file and answers "A:B:C" paths.
public class XMLConfigMapper
{
  private final File theFile;

  private final Element theRoot;

  public XMLConfigMapper(String theFileName) throws Exception
  {
    theFile = new File(theFileName).getAbsoluteFile();
    theRoot = parse(theFile);
  }

  public File getFile()
  {
    return theFile;
  }

  /** The element at a "A:B:C" path under the root, or null. */
  public Element getElement(String thePath)
  {
    Element theElement = theRoot;
    for (String theName : thePath.split(":"))
    {
      Element theChild = null;
      for (Element theCandidate : getChildElements(theElement))
      {
        if (theCandidate.getTagName().equals(theName))
        {
          theChild = theCandidate;
          break;
        }
      }
      if (theChild == null)
      {
        return null;
      }
      theElement = theChild;
    }
    return theElement;
  }

  /** Trimmed text of the element at a "A:B:C" path under the root, "" when absent. */
  public String getTechnicalParameter(String thePath)
  {
    Element theElement = getElement(thePath);
    return theElement == null ? "" : theElement.getTextContent().trim();
  }

  public static Element parse(File theFile) throws Exception
  {
    return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(theFile).getDocumentElement();
  }

  public static List<Element> getChildElements(Element theElement)
  {
    List<Element> theChildren = new ArrayList<Element>();
    for (Node theNode = theElement.getFirstChild(); theNode != null; theNode = theNode.getNextSibling())
    {
      if (theNode instanceof Element)
      {
        theChildren.add((Element) theNode);
      }
    }
    return theChildren;
  }
}
