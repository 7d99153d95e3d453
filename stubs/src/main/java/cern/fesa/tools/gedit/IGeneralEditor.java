package cern.fesa.tools.gedit;

import javax.swing.JMenuBar;
import javax.swing.JToolBar;

import org.springframework.core.io.Resource;

// Stand-in for the host's XML configuration editor interface.
public interface IGeneralEditor
{
  void setTitle(String theTitle);

  void setSchema(Resource theSchema);

  void setIgnoredAttributeNames(String[] theNames);

  void setCurrentConfig(String theFileName);

  String getCurrentConfig();

  /** The action run after Open… or Reload has loaded a file. */
  void setFileLoadedUserAction(IUserCallback theAction);

  /** The editor's tool bar, created when asked for and none exists. */
  JToolBar getToolbar(boolean theCreate);

  void setToolbar(JToolBar theToolbar);

  /** The editor's menu bar with its File menu, created when asked for and none exists. */
  JMenuBar getMenuBar(boolean theCreate);

  void setMenuBar(JMenuBar theMenuBar);

  /** Builds the window. */
  void init();

  /** Shows the window. */
  void run();
}
