package research.ch.cern.unicos.templateshandling;

import java.io.File;
import java.util.ArrayList;

import research.ch.cern.unicos.templateshandling.unity.Device;

// Stand-in for the host's generation processor: runs section templates and the PCO declaration script.
public class GenerationProcessor extends TemplatesProcessor
{
  private static final GenerationProcessor theInstance = new GenerationProcessor();

  public static GenerationProcessor getInstance()
  {
    return theInstance;
  }

  public boolean processUnicosTemplate(String thePath, String theName, File theUserLogicFile, Object[] theParams)
  {
    return run(thePath, "params", theParams, "userLogicFile", theUserLogicFile);
  }

  /** Runs the script with params holding the PCOs and the number. */
  public boolean processPCODeclarationScript(ArrayList<Device> thePCOs, String theScript, int theNumber)
  {
    return run(theScript, "params", new Object[] { thePCOs, theNumber });
  }
}
