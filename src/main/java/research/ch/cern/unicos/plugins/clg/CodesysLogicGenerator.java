/*
 * Generates a CoDeSys PLC logic file, and optionally a topology file, by running templates over
 * the devices read from a UNICOS instances file. start() either builds a schema-backed XML editor
 * with a Generate button, or triggers the same GenerateAction directly and waits for it. The
 * action starts a worker thread that re-reads the configuration in reconnectConfiguration() and
 * then runs generate(). The public write methods append text to ordered buffers, which
 * writeSectionsToFile() joins and writes once every section has been processed. The buffers, the
 * writeBuffers flag, the dependency tree and the interrupt flag are shared by the worker thread
 * and the code that calls into this plug-in.
 */
package research.ch.cern.unicos.plugins.clg;

import cern.fesa.tools.gedit.GEStyle;
import cern.fesa.tools.gedit.GeneralXMLEditor;
import cern.fesa.tools.gedit.IGeneralEditor;
import cern.fesa.tools.gedit.IUserCallback;

import com.sun.org.apache.xml.internal.serialize.OutputFormat;
import com.sun.org.apache.xml.internal.serialize.XMLSerializer;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JToolBar;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import research.ch.cern.unicos.core.CoreManager;
import research.ch.cern.unicos.plugins.interfaces.AGenerationPlugin;
import research.ch.cern.unicos.plugins.interfaces.IPlugin;
import research.ch.cern.unicos.pluginsmanagement.PluginsManager;
import research.ch.cern.unicos.templateshandling.GenerationProcessor;
import research.ch.cern.unicos.templateshandling.TemplatesProcessor;
import research.ch.cern.unicos.templateshandling.VerificationProcessor;
import research.ch.cern.unicos.templateshandling.unity.Device;
import research.ch.cern.unicos.templateshandling.unity.Section;
import research.ch.cern.unicos.userreport.GenerationLogWriter;
import research.ch.cern.unicos.userreport.UABLogger;
import research.ch.cern.unicos.userreport.UserReportGenerator;
import research.ch.cern.unicos.utilities.AbsolutePathBuilder;
import research.ch.cern.unicos.utilities.DependencyTree;
import research.ch.cern.unicos.utilities.IDeviceType;
import research.ch.cern.unicos.utilities.PathMatchingResourceLoader;
import research.ch.cern.unicos.utilities.WriteOutputFile;
import research.ch.cern.unicos.utilities.XMLConfigMapper;
import research.ch.cern.unicos.utilities.XMLInstancesFacade;

/**
 * This class implements the basic generation functions for the CoDeSys PLC code.
 * It allows writing to the output file.
 * 
 */
public class CodesysLogicGenerator extends AGenerationPlugin implements IPlugin
{
  // Information data
  protected static final String versionId = "1.4.0";

  protected static final String pluginDescription = "Provides common functions for PLC logic generation";

  /**
   * Returned by getId() and used as the prefix of every technical-parameter key this class reads,
   * e.g. "CodesysLogicGenerator:Templates:TemplatesFolder".
   */
  public static final String pluginId = "CodesysLogicGenerator";

  // Variable type constants
  protected static final String javaLangObject = "java.lang.Object";

  // General variables
  private GenerationProcessor theGenerationProcessor;

  private VerificationProcessor theVerificationProcessor;
  
  /**
   * Set in initialize() only when a configuration file name is known, and replaced by every
   * GenerateAction before its worker starts; reconnectConfiguration(), generateTopologyFile() and
   * generate() dereference it, so they need it non-null.
   */
  private XMLConfigMapper theXMLConfigMapper = null;
  

  private IGeneralEditor ge; // used in GUI mode

  /**
   * Output folder plus the configured topology file name; written only when generateTopolFile is
   * true.
   */
  private String theOutputTopolFilePath;

  // Data acquired from the project configuration

  private String instancesFile;

  /**
   * After reconnectConfiguration() this always ends with a path separator, so sub-folder and file
   * names can be appended to it directly.
   */
  private String templatesFolder;

  /**
   * Used by generate() for the VersionNumbers template, before any device is processed.
   */
  private String versioningTemplatePath;

  /**
   * Passed with deviceVector to processPCODeclarationScript(); a false result there ends the run.
   */
  private String thePCODeclarationScript;

  private String outputFilePath;

  /**
   * Read by processSemanticCheckRules() to choose between the ready and not-ready log messages.
   */
  private boolean isReadyForGeneration;
  
  /**
   * Root devices from the dependency tree; each brings its own sections and a list of dependent
   * devices that are processed after them.
   */
  private ArrayList<Device> deviceVector;

  /**
   * Null means the next reconnectConfiguration() must build the tree again.
   */
  private DependencyTree theTopWalker;

  /**
   * Together with the footer flag, lets only the first header or footer text of a run reach its
   * buffer; clearBuffers() resets both flags.
   */
  private boolean TopolFileHeaderDumped = false;

  private boolean TopolFileFooterDumped = false;

  // Used for PLC code generation
  private Vector<String> theVectorBuffer_FileHeader                = new Vector<String>();
  /**
   * writeSectionsToFile() joins the six buffers in declaration order (file header, variable
   * header, variables, variable footer, program, file footer), whatever order the write calls
   * arrived in.
   */
  private Vector<String> theVectorBuffer_VariableHeader            = new Vector<String>();
  private Vector<String> theVectorBuffer_Variables                 = new Vector<String>();
  private Vector<String> theVectorBuffer_VariableFooter                 = new Vector<String>();
  private Vector<String> theVectorBuffer_Program                   = new Vector<String>();
  private Vector<String> theVectorBuffer_FileFooter                = new Vector<String>();

  // Used for Topology file generation
  protected Vector<String> theVectorBuffer_TopolFileHeader = new Vector<String>();

  /**
   * generateTopologyFile() joins the topology buffers as header, program, footer.
   */
  protected Vector<String> theVectorBuffer_TopolFileFooter = new Vector<String>();

  protected Vector<String> theVectorBuffer_TopolFileProgram = new Vector<String>();

  /**
   * Gates only writeVariables() and writeProgram(); generate() sets it from each section's
   * generate flag, so an unselected section still runs its template, but its variable and program
   * text is dropped while header and footer writes still land.
   */
  private boolean writeBuffers                                     = true;

  /**
   * Parsed with Boolean.parseBoolean, so any value other than a case-insensitive "true", including
   * a missing one, turns the topology file off.
   */
  private boolean generateTopolFile;

  @Override
  public String getDescription()
  {
    return pluginDescription;
  }

  @Override
  public String getId()
  {
    return pluginId;
  }

  @Override
  public String getVersionId()
  {
    return versionId;
  }

  @Override
  public String getTargetLocation()
  {
    return outputFilePath;
  }

  @Override
  public Vector<IDeviceType> getDeviceInstances()
  {
    // Reads theUnicosProject, which reconnectConfiguration() replaces on every run.
    return theUnicosProject.getAllDeviceTypes();
  }

  @Override
  public void initialize()
  {
    mySelf = this;
    // A failure here is only logged, so the plug-in stays loaded, and the processors stay unset if
    // the mapper lookup threw first.
    try
    {
      // Without a configuration file name the mapper stays null until GenerateAction fetches it.
      if (PluginsManager.getConfigFileName() != null)
      {
        theXMLConfigMapper = CoreManager.getITechnicalParameters().getXMLConfigMapper();
      }

      theGenerationProcessor = GenerationProcessor.getInstance();
      theVerificationProcessor = VerificationProcessor.getInstance();
      setGenerationPercentage(5);
    }
    catch (Exception e)
    {
      UABLogger.getLogger("UABLogger").log(Level.SEVERE,
                                           "Exception initializing the " + getId() + " plug-in: " + e.getMessage(),
                                           UserReportGenerator.type.PROGRAM);
    }
  }

  @Override
  public void plug()
  {
    setGenerationPercentage(10);
  }

  @Override
  public void shutdown()
  {
  }

  @Override
  public void start()
  {
    // Both branches end in GenerateAction: the GUI through its toolbar and menu entry, the
    // headless branch by invoking it directly.
    if (CoreManager.getGUIManagement().isGUIRequired())
    {
      initializeGeneralEditor();
      runGUI();
    }
    else
    {
      runNoGUI();
    }
  }

  private void initializeGeneralEditor()
  {
    // Create "GEDefault" general Editor:
    ge = new GeneralXMLEditor(GEStyle.GE_DEFAULT);
    ge.setTitle(getId() + " / v." + getVersionId());
    // Set The Schema
    String technicalConfigLocation = System.getProperty("technicalConfigurationLocation",
                                                        "classpath:unicos/TechnicalConfiguration.xsd");
    // A "classpath:" location goes through the resource loader; any other value of the
    // technicalConfigurationLocation property is read as a file system path.
    Resource resource = technicalConfigLocation.startsWith("classpath:") ? PathMatchingResourceLoader.loadResource(technicalConfigLocation) : new FileSystemResource(technicalConfigLocation);

    ge.setSchema(resource);

    // Set Ignored elements
    String[] ignoredAttributeNames = { "xmlns" };
    ge.setIgnoredAttributeNames(ignoredAttributeNames);

    if (PluginsManager.getConfigFileName() != null)
    {
      ge.setCurrentConfig(PluginsManager.getConfigFileName());
    }

    // Set actions after validation
    ge.setFileLoadedUserAction(new IUserCallback()
    {
      @Override
      public void doAction()
      {
        UABLogger.getLogger("UABLogger").log(Level.INFO, "User file loaded action", UserReportGenerator.type.PROGRAM);
        // Applies the file the user just loaded; GenerateAction later reapplies the file named by
        // PluginsManager, not the one held by the editor.
        CoreManager.getITechnicalParameters().applyConfig(ge.getCurrentConfig());
      }
    });

  }

  private void runNoGUI()
  {
    // A null event is enough because actionPerformed() never reads its argument.
    GenerateAction exportAction = new GenerateAction("Generate", null, "Generate CoDeSys PLC code.");
    exportAction.actionPerformed(null);
    try
    {
      // The thread stays null if the action returned before starting one, e.g. on failed resource
      // compatibility; otherwise join() blocks this caller until the worker ends.
      if (m_generationThread != null)
      {
        m_generationThread.join();
      }
    }
    catch (InterruptedException e)
    {
      // When the wait is interrupted, the flag is set, so the worker thread stops at its next
      // section.
      interruptGeneration = true;
      e.printStackTrace();
    }
  }

  private void runGUI()
  {
    ImageIcon ii = null;
    try
    {
      ii = new ImageIcon(new ClassPathResource("/research/ch/cern/unicos/plugins/clg/icons/generate.png").getURL());
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    // If the icon failed to load, ii is null and the action is built without an icon.
    GenerateAction exportAction = new GenerateAction("Generate", ii, "Generate CoDeSys PLC code.");

    // Add Tool Bar Button
    JToolBar jt = ge.getToolbar(true);
    // The same action object serves the toolbar and the menu, so both share its enabled state.
    jt.add(exportAction);
    ge.setToolbar(jt);
    // Add Menu item
    JMenuBar mb = ge.getMenuBar(true);
    JMenu mi = new JMenu("User's");
    mi.add(exportAction);
    mi.setEnabled(true);
    mb.add(mi);
    ge.setMenuBar(mb);

    ge.init();

    // Run -> show
    ge.run();
  }

  @Override
  public void stop()
  {
  }

  @Override
  public void unplug()
  {
  }

  /**
   * Re-reads every path for one run (instances file, template folders, versioning and declaration
   * templates, output and topology files), then gets the root devices from the dependency tree.
   * Returns 0 on success and -1 when the output folder or file name is empty or the tree cannot be
   * built; both -1 paths log a SEVERE message first.
   */
  @Override
  public int reconnectConfiguration() throws Exception
  {
    // Read all the needed information:
    instancesFile = AbsolutePathBuilder.getApplicationPathParameter("GeneralData:InstancesConfigurationFileName");
    theUnicosProject = new XMLInstancesFacade(instancesFile);

    // FB templates
    templatesFolder = AbsolutePathBuilder.getTechnicalPathParameter(getId() + ":Templates:TemplatesFolder");
    // Adds a separator only when neither kind is present, e.g. "tpl" becomes "tpl/" on Unix, while
    // "tpl\" is kept as it is.
    if(!templatesFolder.endsWith("\\") && !templatesFolder.endsWith("/")){
      templatesFolder = templatesFolder + File.separator;
    }
    TemplatesProcessor.getInstance().clearPath();
    String commonTemplatesFolder = templatesFolder + theXMLConfigMapper.getTechnicalParameter(getId()
                                                                                              + ":Templates:CommonTemplatesFolder");
    TemplatesProcessor.getInstance().addSystemPath(new File(commonTemplatesFolder));
    String FBDTemplatesFolder = templatesFolder + theXMLConfigMapper.getTechnicalParameter(getId()
                                                                                           + ":Templates:FBDTemplatesFolder");
    TemplatesProcessor.getInstance().addSystemPath(new File(FBDTemplatesFolder));
    String STTemplatesFolder = templatesFolder + theXMLConfigMapper.getTechnicalParameter(getId()
                                                                                          + ":Templates:STTemplatesFolder");
    TemplatesProcessor.getInstance().addSystemPath(new File(STTemplatesFolder));
    
    versioningTemplatePath = commonTemplatesFolder + theXMLConfigMapper.getTechnicalParameter(getId()
                                                                                              + ":Templates:VersioningTemplate");
    thePCODeclarationScript = templatesFolder + theXMLConfigMapper.getTechnicalParameter(getId()
                                                                                                    + ":Templates:PCODeclarationScript");
    
    // Output data
    String outputFolder = AbsolutePathBuilder.getTechnicalPathParameter(getId() + ":OutputParameters:OutputFolder");
    String outputFileName = theXMLConfigMapper.getTechnicalParameter(getId() + ":OutputParameters:OutputFile");
    
    String commonTemplatesStandardFolder = templatesFolder + theXMLConfigMapper.getTechnicalParameter(getId() + ":Templates:CommonTemplatesStandardFolder");
    // The standard folders are registered before the output parameters are checked, so they are
    // added even when this method then returns -1.
    TemplatesProcessor.getInstance().addSystemPath(new File(commonTemplatesStandardFolder));       
    String stTemplatesStandardFolder = templatesFolder + theXMLConfigMapper.getTechnicalParameter(getId() + ":Templates:STTemplatesStandardFolder");
    TemplatesProcessor.getInstance().addSystemPath(new File(stTemplatesStandardFolder));
 
    // Checked before the folder is created, so nothing is made on disk for an empty setting.
    if (outputFolder.equals("") || outputFileName.equals(""))
    {
      UABLogger.getLogger("UABLogger").log(Level.SEVERE,
                                           "The output folder and output file parameters must not be empty",
                                           UserReportGenerator.type.DATA);
      UABLogger.getLogger("UABLogger").log(Level.CONFIG,
                                           "Check the output parameters in the UNICOS Application configuration file. ",
                                           UserReportGenerator.type.DATA);
      return -1;
    }

    File outputDir = new File(outputFolder);
    // The separator is appended whether or not the folder already existed.
    if (!outputDir.exists())
    {
      outputDir.mkdirs();
    }
    outputFolder += File.separator;

    generateTopolFile = Boolean.parseBoolean(theXMLConfigMapper.getTechnicalParameter(getId()
                                                                                      + ":GeneralData:GenerateTopologyFile"));
    // Both output files share the folder, e.g. folder "out" and file "plc.xml" give "out/plc.xml"
    // on Unix.
    outputFilePath = outputFolder + outputFileName;
    theOutputTopolFilePath = outputFolder + theXMLConfigMapper.getTechnicalParameter(getId()
                                                                                     + ":OutputParameters:OutputTopologyFile");

    try
    {
      // The tree is built only when none exists. GenerateAction drops it before each run, and
      // generate() after each complete run.
      if (theTopWalker == null)
      {
        theTopWalker = new DependencyTree(getId());
      }
      // The root devices are read again on every call, even when an existing tree was kept.
      deviceVector = theTopWalker.getPCODependencies();
    }
    catch (Exception e)
    {
      e.printStackTrace();
      // Logged as an error, so generate() stops at its error check before it reads the tree.
      UABLogger.getLogger("UABLogger").log(Level.SEVERE,
                                           "Error building the dependency tree: " + e.getMessage(),
                                           UserReportGenerator.type.DATA);
      // Dropping the tree makes the next run build it again instead of reusing the failed one.
      theTopWalker = null;
      return -1;
    }

    return 0;
  }

  /**
   * Empties all nine buffers and re-arms the single-shot topology header and footer; generate()
   * calls it first, so text from a previous or interrupted run never reaches the new files.
   */
  private void clearBuffers()
  {
    // Clean Buffers
    theVectorBuffer_FileHeader.clear();
    theVectorBuffer_VariableHeader.clear();
    theVectorBuffer_Variables.clear();
    theVectorBuffer_VariableFooter.clear();
    theVectorBuffer_Program.clear();    
    theVectorBuffer_FileFooter.clear();

    TopolFileFooterDumped = false;
    TopolFileHeaderDumped = false;

    theVectorBuffer_TopolFileHeader.clear();
    theVectorBuffer_TopolFileFooter.clear();
    theVectorBuffer_TopolFileProgram.clear();
  }

  /**
   * Unlike writeVariables() and writeProgram(), the header, variable header, variable footer and
   * file footer writers ignore writeBuffers and always append.
   */
  public void writeFileHeader(String theHeader)
  {
    theVectorBuffer_FileHeader.add(theHeader);
  }

  public void writeVariableHeader(String theVariables)
  {
    theVectorBuffer_VariableHeader.add(theVariables);
  }

  public void writeVariables(String theVariables)
  {
    if (writeBuffers)
    {
      theVectorBuffer_Variables.add(theVariables);
    }
  }
  
  public void writeVariableFooter(String theVariables)
  {
    theVectorBuffer_VariableFooter.add(theVariables);
  }

  public void writeProgram(String theProgram)
  {
    if (writeBuffers)
    {
      theVectorBuffer_Program.add(theProgram);
    }
  }

  public void writeFileFooter(String theHeader)
  {
    theVectorBuffer_FileFooter.add(theHeader);
  }

  /**
   * Checks that the generated text is well-formed XML and re-serializes it; returns null after
   * logging the parse error and its full stack trace to the user report.
   */
  private String parseXmlDocument(String res)
  {
    //Parse the output file 
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    // Do not resolve external entities or external DTDs
    try
    {
      // With external entities and external DTD loading off, parsing stays within the string, so a
      // DOCTYPE in the generated text does not make the parser fetch files.
      dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
      dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    }
    catch (ParserConfigurationException e)
    {
      e.printStackTrace();
    }
    DocumentBuilder db = null;
    try
    {
      db = dbf.newDocumentBuilder();
    }
    catch (ParserConfigurationException e)
    {
      e.printStackTrace();
    }
    Document document = null;
    try
    {
      // Any exception from parsing, not only SAX errors, is caught so the caller gets null instead
      // of an exception.
      document = db.parse(new InputSource(new StringReader(res)));
    }
    catch (Exception e)
    {
      UABLogger.getLogger("UABLogger").log(Level.SEVERE,
                                           "Error parsing the generated XML document: " + e.getMessage(),
                                           UserReportGenerator.type.PROGRAM);
      StringWriter sw = new StringWriter();
      PrintWriter pw = new PrintWriter(sw);
      e.printStackTrace(pw);
      UABLogger.getLogger("UABLogger").log(Level.CONFIG,
                                           "To help you fixing this problem, here is the complete exception log: "
                                                       + sw.toString(),
                                           UserReportGenerator.type.PROGRAM);

      return null;
    }

    // Serialize
    try
    {
      OutputFormat format = new OutputFormat();
      // Line width 0 turns off line wrapping, so long generated lines are kept whole.
      format.setLineWidth(0);
      format.setIndenting(false);
      format.setIndent(4);
      format.setMethod("xml");
      Writer out = new StringWriter();
      XMLSerializer serializer = new XMLSerializer(out, format);
      serializer.serialize(document);

      return out.toString();

    }
    catch (IOException e)
    {
      // The IOException is rethrown unchecked, so callers need no throws clause.
      throw new RuntimeException(e);
    }
  }

  /**
   * before calling this function it is necessary to write the outputFilePath
   * 
   * @return the number of lines which are dumped into file
   */
  protected int writeSectionsToFile()
  {
    // -1 is returned only when no output path is set; a set path with empty buffers returns 0.
    int totalLinesDumped = -1;

    if (null == outputFilePath)
    {
      UABLogger.getLogger("UABLogger").log(Level.WARNING,
                                           "null instead of output file name",
                                           UserReportGenerator.type.PROGRAM);

      return totalLinesDumped;
    }

    StringBuilder sbuilder = new StringBuilder();

    // The first call assigns and the rest add, so the count starts from zero here rather than from
    // -1.
    totalLinesDumped = processBuffer(theVectorBuffer_FileHeader, sbuilder);
    totalLinesDumped += processBuffer(theVectorBuffer_VariableHeader, sbuilder);
    totalLinesDumped += processBuffer(theVectorBuffer_Variables, sbuilder);
    totalLinesDumped += processBuffer(theVectorBuffer_VariableFooter, sbuilder);
    totalLinesDumped += processBuffer(theVectorBuffer_Program, sbuilder);
    totalLinesDumped += processBuffer(theVectorBuffer_FileFooter, sbuilder);
    
    String result = sbuilder.toString();
    
    // Parsing here only reports malformed XML to the user log; the file receives the joined text
    // as built.
    parseXmlDocument(result);
        
    WriteOutputFile.WriteFile(outputFilePath, result);

    return totalLinesDumped;
  }

  /**
   * 
   * @param theVector
   * @param sbuffer
   * @return number of lines processed
   */
  private int processBuffer(Vector<String> theVector, StringBuilder sbuffer)
  {
    // Counts each entry's newline characters by deleting everything else, then adds one more when
    // a non-empty entry lacks a trailing newline, which is also appended. E.g. "a\nb" counts 2 and
    // gains a newline, "x\n" counts 1, and "" adds nothing.
    int totalLines = 0;
    for (String line : theVector)
    {
      sbuffer.append(line);
      totalLines += line.replaceAll("[^\\n]", "").length();

      if (line.length() > 0 && line.charAt(line.length() - 1) != '\n')
      {
        sbuffer.append("\n");
        ++totalLines;
      }
    }
    return totalLines;
  }

  /**
   * 
   * @param code to process
   * @param fileId only used for notification
   * @param outputFilePath path to dump output code
   * @return - whether error appeared
   */
  private boolean processGeneratedCode(String code, String fileId, String outputFilePath)
  {
    // On a parse failure the raw code is still written to the path so it can be inspected, and
    // true is returned; otherwise the re-serialized text is written and false is returned.
    boolean error = false;

    String theOutputFileContent = parseXmlDocument(code);

    if (theOutputFileContent == null)
    {
      WriteOutputFile.WriteFile(outputFilePath, code);
      error = true;
      UABLogger.getLogger("UABLogger").log(Level.SEVERE,
                                           "The " + fileId + " file has errors. Check the generated output in: "
                                                       + outputFilePath,
                                           UserReportGenerator.type.PROGRAM);
    }
    else
    {
      WriteOutputFile.WriteFile(outputFilePath, theOutputFileContent);
      error = false;
    }

    return error;
  }

  /**
   * Generates topology file.
   */
  private boolean generateTopologyFile()
  {
    // Runs the topology template with the config mapper, then joins the topology buffers and
    // writes them; returns true if the template reported failure or the joined text was not
    // well-formed.
    boolean templatesError = false;
    String theTopologyTemplate = templatesFolder + theXMLConfigMapper.getTechnicalParameter(getId()
                                                                                            + ":Templates:TopologyTemplate");
    if (false == theGenerationProcessor.processUnicosTemplate(theTopologyTemplate, "Topology", new Object[] { theXMLConfigMapper }))
    {
      templatesError = true;
    }

    StringBuilder topolFileString = new StringBuilder();

    processBuffer(theVectorBuffer_TopolFileHeader, topolFileString);
    processBuffer(theVectorBuffer_TopolFileProgram, topolFileString);
    processBuffer(theVectorBuffer_TopolFileFooter, topolFileString);

    boolean retVal = processGeneratedCode(topolFileString.toString(),
                                          "TopologyTemplate",
                                          theOutputTopolFilePath);

    templatesError = templatesError || retVal;

    return templatesError;
  }

  public void writeTopolFileHeader(String theText)
  {
    // Only the first header text after clearBuffers() is kept; later calls in the same run are
    // dropped without notice, and the footer behaves the same way.
    if (!TopolFileHeaderDumped)
    {
      theVectorBuffer_TopolFileHeader.add(theText);
      TopolFileHeaderDumped = true;
    }
  }

  public void writeTopolFileFooter(String theText)
  {
    if (!TopolFileFooterDumped)
    {
      theVectorBuffer_TopolFileFooter.add(theText);
      TopolFileFooterDumped = true;
    }
  }

  public void writeTopolFileProgram(String theText)
  {
    // Program text has no single-shot guard; every call appends.
    theVectorBuffer_TopolFileProgram.add(theText);
  }

  /**
   * According to the user selection, this method generates the programming code for each device
   * 
   * @throws Exception
   */
  private void generate() throws Exception
  {
    // Starting from FAILURE means every early return below, including an interrupt, leaves the run
    // marked as failed.
    exitStatus = ExitStatus.FAILURE;
    boolean templatesError = false;
    clearBuffers();
    // Set to true first because setIfReadyForGeneration() can only lower it.
    isReadyForGeneration = true;
    processSemanticCheckRules();

    // Counts SEVERE messages already logged, so a failed semantic check, an empty output setting
    // or a failed dependency tree from reconnectConfiguration() all stop the run here.
    if (UABLogger.getMessageCount(Level.SEVERE) > 0)
    {
      return;
    }
    else
    {
      // The assignment also stores the answer in the inherited areDeviceTypesSelected field.
      if (false == (areDeviceTypesSelected = theTopWalker.areSectionsSelected()))
      {
        writeInUABLog(Level.WARNING,
                      "The logic file will not be generated (no sections selected)",
                      UserReportGenerator.type.PROGRAM);

        return;
      }
    }

    // A false result from the declaration script ends the run before any file is written.
    if(theGenerationProcessor.processPCODeclarationScript(deviceVector, thePCODeclarationScript, 0) == false){
      return;
    }
    
    TemplatesProcessor.getInstance().processUnicosTemplate(versioningTemplatePath,
                                                           "VersionNumbers",
                                                           new Object[] { theUnicosProject, theXMLConfigMapper });

    GenerationLogWriter.write(theXMLConfigMapper,
                              getId(),
                              getVersionId(),
                              resourcesConfig.getResourcesVersion(),
                              deviceVector,
                              new String[0]);

    // Divided as a double, so the bar advances for any number of devices.
    double incrementPercentage = 55.0 / (deviceVector.size() + 1);

    // The topology file is written before any device code is generated.
    if (generateTopolFile)
    {
      boolean retVal = generateTopologyFile();
      templatesError = templatesError || retVal;
    }

    // With 4 root devices each one adds 55 / 5 = 11 percent, 44 in total; the extra share in the
    // divisor leaves a gap before the final jump to 100.
    for (Device theCurrentPco : deviceVector)
    {
      setGenerationPercentage(getGenerationPercentage() + incrementPercentage);
      
      UABLogger.getLogger("UABLogger").log(Level.INFO, "Processing " + theCurrentPco.getDeviceName() + " and dependent devices", UserReportGenerator.type.PROGRAM);
      System.out.println("Processing " + theCurrentPco.getDeviceName() + " and dependent devices");

      // Write code for the top-walker roots
      ArrayList<Section> thePcoSections = theCurrentPco.getSections();

      for (Section theCurrentSection : thePcoSections)
      {
        // Checked before every section; returning here skips writeSectionsToFile(), keeps the
        // FAILURE status and leaves theTopWalker set, which GenerateAction drops before the next
        // run.
        if (interruptGeneration)
        {
          clearInterruptGeneration();
          return;
        }
        
        writeBuffers = theCurrentSection.getGenerateSection();
        System.out.println("Processing section: " + theCurrentSection.getSectionType());
        String userLogicFile = theCurrentSection.getUserLogicFilePath();
        // A non-blank user logic file path is passed to the template as a File; null or
        // whitespace-only paths use the variant without it.
        if (null != userLogicFile && !userLogicFile.trim().equals(""))
        {
          theGenerationProcessor.processUnicosTemplate(theCurrentSection.getFilePath(),
                                                                    theCurrentSection.getSectionType(),
                                                                    new File(userLogicFile),
                                                                    new Object[] { theCurrentPco,
                                                                                   theCurrentSection });
        }else{
        	theGenerationProcessor.processUnicosTemplate(theCurrentSection.getFilePath(),
                                                                    theCurrentSection.getSectionType(),
                                                                    new Object[] { theCurrentPco,
                                                                                   theCurrentSection });
        }
      }

      // Write code for the dependent devices. For each of them write the code associated with their sections in the current level order
      ArrayList<Device> theDependentDevices = theCurrentPco.getDependentDevices();
      // Dependent devices are handled after all of the root device's own sections, through their
      // dependent-section lists rather than getSections().
      for (Device theCurrentDevice : theDependentDevices)
      {
        ArrayList<Section> theDependentSections = theCurrentDevice.getDependentSections();
        for (Section theDependentSection : theDependentSections)
        {
          if (interruptGeneration)
          {
            clearInterruptGeneration();
            return;
          }
          writeBuffers = theDependentSection.getGenerateSection();
          String userLogicFile = theDependentSection.getUserLogicFilePath();
          if (null != userLogicFile && !userLogicFile.trim().equals(""))
          {
            theGenerationProcessor.processUnicosTemplate(theDependentSection.getFilePath(),
                                                         theDependentSection.getSectionType(),
                                                         new File(userLogicFile),
                                                         new Object[] { theCurrentDevice,
                                                                        theDependentSection });
          }else{
        	  theGenerationProcessor.processUnicosTemplate(theDependentSection.getFilePath(),
                                                           theDependentSection.getSectionType(),
                                                           new Object[] { theCurrentDevice,
                                                                          theDependentSection });
          }
        }
      }
    }
    // The logic file is written even when the topology template failed; templatesError only
    // decides the exit status.
    writeSectionsToFile();
    exitStatus = templatesError ? ExitStatus.FAILURE : ExitStatus.SUCCESS;
    theTopWalker = null;
    setGenerationPercentage(100);
  }

  private void processSemanticCheckRules() throws Exception
  {
    // When semantic rules are turned off this returns without touching isReadyForGeneration, which
    // then stays true. Otherwise the verification processor also receives this plug-in, and its
    // result is ANDed in before the outcome is logged.
    try
    {
      if (executeSemanticRules() == false)
      {
        return;
      }
      boolean readyForGeneration = theVerificationProcessor.processSemanticCheckRules(theXMLConfigMapper, this);
      setIfReadyForGeneration(readyForGeneration);

      if (isReadyForGeneration)
      {
        UABLogger.getLogger("UABLogger").log(Level.INFO,
                                             "Ready for generation",
                                             UserReportGenerator.type.DATA);
      }
      else
      {
        // This SEVERE message is what makes generate() stop at its error count check.
        UABLogger.getLogger("UABLogger").log(Level.SEVERE,
                                             "Not ready for generation. Check reported problems first.",
                                             UserReportGenerator.type.DATA);

      }

    }
    catch (InterruptedException e)
    {
      // An interrupt during the checks clears the flag and returns normally, so generate() goes on
      // to its error check.
      clearInterruptGeneration();
    }
  }

  /**
   * A false value sticks until generate() resets the flag to true; a true value never raises it.
   */
  public void setIfReadyForGeneration(boolean isReady)
  {
    isReadyForGeneration = isReadyForGeneration && isReady;
  }

  /**
   * Runs one generation on a background thread named "CoDeSysGenerationThread", after refreshing
   * the technical configuration on the calling thread.
   */
  class GenerateAction extends AbstractAction
  {
    private static final long serialVersionUID = 5297111106566343170L;

    public GenerateAction(String name, Icon icon, String tooltip)
    {
      super(name, icon);
      putValue(Action.SHORT_DESCRIPTION, tooltip);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
      UABLogger.getLogger("UABLogger").info("GenerateAction");

      // A click while a generation is still running is ignored, so two runs never share the
      // buffers and the configuration.
      if (m_generationThread != null && m_generationThread.isAlive())
      {
        return;
      }
      
      // An incompatible resource set ends the action before the configuration is reapplied.
      if(false == checkResourcesCompatibility()){
        return;
      }
      
      // The mapper is fetched again after applying, so the worker reads the configuration that was
      // just applied.
      CoreManager.getITechnicalParameters().applyConfig(PluginsManager.getConfigFileName());
      theXMLConfigMapper = CoreManager.getITechnicalParameters().getXMLConfigMapper();
      
      // A pending interrupt is consumed here: the flag is cleared, the exit status is logged and
      // no thread is started.
      if (interruptGeneration)
      {
        clearInterruptGeneration();
        logExitStatus();
        return;
      }
      else
      {
        m_generationThread = new Thread(new Runnable()
        {
          @Override
          public void run()
          {
            try
            {
              UABLogger.getLogger("UABLogger").log(Level.INFO,
                                                   "Generation is started",
                                                   UserReportGenerator.type.PROGRAM);
              
              TemplatesProcessor.getInstance().clearPath();
              // A run that stopped early leaves its tree, so it is dropped to be built again from
              // the current files.
              theTopWalker = null;
              // A -1 result needs no test here because both -1 paths log a SEVERE message, which
              // ends generate() at its error check.
              reconnectConfiguration(); // reconnect the configuration just before generating the file
              generate();
              UABLogger.getLogger("UABLogger").log(Level.INFO,
                                                   "Generation is finished",
                                                   UserReportGenerator.type.PROGRAM);
              logExitStatus();
            }
            catch (Exception e)
            {
              // Any exception, including one thrown from reconnectConfiguration() or a template,
              // ends the run here; the stack trace goes to the report and then the UABLogger
              // counters are reset.
              UABLogger.getLogger("UABLogger")
                  .log(Level.SEVERE,
                       "The generation has failed: " + e.getMessage(),
                       UserReportGenerator.type.PROGRAM);
              StringWriter sw = new StringWriter();
              PrintWriter pw = new PrintWriter(sw);
              e.printStackTrace(pw);
              UABLogger.getLogger("UABLogger").log(Level.INFO,
                                                   sw.toString(),
                                                   UserReportGenerator.type.DATA);
              UABLogger.resetCounters();

            }
          }
        }, "CoDeSysGenerationThread");
        m_generationThread.start();
      }
    }
  }
}
