package research.ch.cern.unicos.templateshandling;

import research.ch.cern.unicos.plugins.interfaces.AGenerationPlugin;
import research.ch.cern.unicos.utilities.XMLConfigMapper;

// Stand-in for the host's verification processor: runs the configured semantic check rules script.
public class VerificationProcessor extends TemplatesProcessor
{
  private static final VerificationProcessor theInstance = new VerificationProcessor();

  public static VerificationProcessor getInstance()
  {
    return theInstance;
  }

  /**
   * Runs the script named by the plug-in's Templates:SemanticCheckRules, with params holding the
   * configuration. A failed rule calls thePlugin.setIfReadyForGeneration(False).
   * 
   * @return whether the script ran
   */
  public boolean processSemanticCheckRules(XMLConfigMapper theMapper, AGenerationPlugin thePlugin) throws InterruptedException
  {
    return run(theMapper.getTechnicalParameter(thePlugin.getId() + ":Templates:SemanticCheckRules"),
               "params", new Object[] { theMapper }, "thePlugin", thePlugin);
  }
}
