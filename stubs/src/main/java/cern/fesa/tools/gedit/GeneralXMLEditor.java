package cern.fesa.tools.gedit;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import org.springframework.core.io.Resource;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

import research.ch.cern.unicos.utilities.XMLConfigMapper;

// Stand-in for the host's XML configuration editor: a Swing window showing the configuration as a tree.
public class GeneralXMLEditor implements IGeneralEditor
{
  private final JFrame theFrame = new JFrame();

  private final JTree theTree = new JTree(new DefaultMutableTreeNode());

  private final JLabel theStatus = new JLabel(" ");

  private JToolBar theToolbar;

  private JMenuBar theMenuBar;

  private Resource theSchema;

  private List<String> theIgnoredAttributeNames = Arrays.asList();

  private String theCurrentConfig;

  private IUserCallback theFileLoadedAction;

  public GeneralXMLEditor(GEStyle theStyle)
  {
  }

  @Override
  public void setTitle(String theTitle)
  {
    theFrame.setTitle(theTitle);
  }

  @Override
  public void setSchema(Resource theSchema)
  {
    this.theSchema = theSchema;
  }

  @Override
  public void setIgnoredAttributeNames(String[] theNames)
  {
    theIgnoredAttributeNames = Arrays.asList(theNames);
  }

  @Override
  public void setCurrentConfig(String theFileName)
  {
    theCurrentConfig = theFileName;
  }

  @Override
  public String getCurrentConfig()
  {
    return theCurrentConfig;
  }

  @Override
  public void setFileLoadedUserAction(IUserCallback theAction)
  {
    theFileLoadedAction = theAction;
  }

  @Override
  public JToolBar getToolbar(boolean theCreate)
  {
    if (theToolbar == null && theCreate)
    {
      theToolbar = new JToolBar();
    }
    return theToolbar;
  }

  @Override
  public void setToolbar(JToolBar theToolbar)
  {
    this.theToolbar = theToolbar;
  }

  @Override
  public JMenuBar getMenuBar(boolean theCreate)
  {
    if (theMenuBar == null && theCreate)
    {
      theMenuBar = new JMenuBar();
      JMenu theFileMenu = new JMenu("File");
      theFileMenu.add(new AbstractAction("Open…")
      {
        @Override
        public void actionPerformed(ActionEvent e)
        {
          JFileChooser theChooser = new JFileChooser(theCurrentConfig);
          if (theChooser.showOpenDialog(theFrame) == JFileChooser.APPROVE_OPTION)
          {
            theCurrentConfig = theChooser.getSelectedFile().getPath();
            load(true);
          }
        }
      });
      theFileMenu.add(new AbstractAction("Reload")
      {
        @Override
        public void actionPerformed(ActionEvent e)
        {
          load(true);
        }
      });
      theMenuBar.add(theFileMenu);
    }
    return theMenuBar;
  }

  @Override
  public void setMenuBar(JMenuBar theMenuBar)
  {
    this.theMenuBar = theMenuBar;
  }

  @Override
  public void init()
  {
    theFrame.setJMenuBar(getMenuBar(true));
    theFrame.add(getToolbar(true), BorderLayout.NORTH);
    theFrame.add(new JScrollPane(theTree), BorderLayout.CENTER);
    theFrame.add(theStatus, BorderLayout.SOUTH);
    theFrame.setSize(700, 500);
    theFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    if (theCurrentConfig != null)
    {
      load(false);
    }
  }

  @Override
  public void run()
  {
    SwingUtilities.invokeLater(() -> theFrame.setVisible(true));
  }

  /** Shows the current file as a tree and its check against the schema; then runs the file-loaded action. */
  private void load(boolean theNotify)
  {
    File theFile = new File(theCurrentConfig);
    try
    {
      theTree.setModel(new DefaultTreeModel(toNode(XMLConfigMapper.parse(theFile))));
      SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(theSchema.getURL()).newValidator()
          .validate(new StreamSource(theFile));
      theStatus.setText(theFile + ": valid against the schema");
    }
    catch (Exception e)
    {
      theStatus.setText(theFile + ": " + e.getMessage());
    }
    if (theNotify && theFileLoadedAction != null)
    {
      theFileLoadedAction.doAction();
    }
  }

  private DefaultMutableTreeNode toNode(Element theElement)
  {
    StringBuilder theLabel = new StringBuilder(theElement.getTagName());
    NamedNodeMap theAttributes = theElement.getAttributes();
    for (int i = 0; i < theAttributes.getLength(); i++)
    {
      if (!theIgnoredAttributeNames.contains(theAttributes.item(i).getNodeName()))
      {
        theLabel.append(' ').append(theAttributes.item(i).getNodeName()).append("=\"")
            .append(theAttributes.item(i).getNodeValue()).append('"');
      }
    }
    List<Element> theChildren = XMLConfigMapper.getChildElements(theElement);
    if (theChildren.isEmpty() && !theElement.getTextContent().trim().isEmpty())
    {
      theLabel.append(": ").append(theElement.getTextContent().trim());
    }
    DefaultMutableTreeNode theNode = new DefaultMutableTreeNode(theLabel.toString());
    for (Element theChild : theChildren)
    {
      theNode.add(toNode(theChild));
    }
    return theNode;
  }
}
