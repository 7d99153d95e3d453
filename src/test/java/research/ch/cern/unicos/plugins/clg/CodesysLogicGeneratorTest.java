/*
 * Runs the CODESYS logic generator through the stub plug-in manager on a fresh copy of
 * stubs/example for each scenario, then checks the files under Output and the records sent to the
 * "UABLogger" logger. A scenario copies the example, optionally replaces one text in one file, and
 * starts the plug-in either as a batch run ("-nogui") or with its editor window. An in-memory log
 * handler is added before each test and removed after it. Its record list is cleared before each
 * batch start, so logged only sees the last run's messages. After a start, a test joins the thread
 * named "CoDeSysGenerationThread" before reading files or records, so it does not read them while
 * generation is still running.
 */
package research.ch.cern.unicos.plugins.clg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import research.ch.cern.unicos.core.CoreManager;
import research.ch.cern.unicos.plugins.interfaces.AGenerationPlugin;
import research.ch.cern.unicos.pluginsmanagement.PluginsManager;
import research.ch.cern.unicos.userreport.UABLogger;

/**
 * Runs the plug-in through its start on copies of stubs/example.
 */
public class CodesysLogicGeneratorTest
{
  /**
   * Each test gets a new folder that JUnit deletes afterwards, so edits and outputs never leak
   * between tests.
   */
  @Rule
  public TemporaryFolder theTemporaryFolder = new TemporaryFolder();

  /**
   * Records can be added from another thread, such as the generation thread, while logged
   * iterates, so a copy-on-write list avoids concurrent modification errors.
   */
  private final List<LogRecord> theRecords = new CopyOnWriteArrayList<LogRecord>();

  /**
   * Keeps every published record in memory. Flush and close have nothing to release.
   */
  private final Handler theHandler = new Handler()
  {
    @Override
    public void publish(LogRecord theRecord)
    {
      theRecords.add(theRecord);
    }

    @Override
    public void flush()
    {
    }

    @Override
    public void close()
    {
    }
  };

  @Before
  public void setUp()
  {
    // The handler goes on the shared named logger, so it must be removed in tearDown, or handlers
    // of earlier tests would keep collecting records.
    UABLogger.getLogger("UABLogger").addHandler(theHandler);
  }

  @After
  public void tearDown()
  {
    UABLogger.getLogger("UABLogger").removeHandler(theHandler);
  }

  @Test
  public void batchRunWritesLogicAndTopologyFiles() throws Exception
  {
    File theExample = copyExample();
    runBatch(theExample);

    String theLogic = read(theExample, "Output/Logic.xml");
    for (String theName : new String[] { "PCO_Pump", "PCO_Tank" })
    {
      assertTrue(theLogic.contains("<variable name=\"" + theName + "\" type=\"PCO\""));
      assertTrue(theLogic.contains("<pou name=\"" + theName + "_Logic\">"));
      assertTrue(logged(Level.INFO, "Processing " + theName + " and dependent devices"));
    }
    assertTrue(theLogic.contains("<pou name=\"ONOFF_Motor_Control\">ONOFF_Motor(Auto := TRUE);</pou>"));
    assertTrue(theLogic.contains("<variable name=\"AI_Pressure\" type=\"AnalogInput\"/>"));
    assertTrue(theLogic.contains("<pou name=\"AI_Level_Scaling\">AI_Level.Scaled := AI_Level.Raw * 0.1;"));
    assertFalse(theLogic.contains("Interlock"));
    assertFalse(theLogic.contains("_Fault"));
    String theTopology = read(theExample, "Output/Topology.xml");
    assertTrue(theTopology.contains("master=\"PCO_Tank\" name=\"AI_Level\" type=\"AnalogInput\""));
    // isSameFile compares the files themselves, so the target location may be spelled relative or
    // absolute and still match.
    assertTrue(Files.isSameFile(Paths.get(AGenerationPlugin.mySelf.getTargetLocation()),
                                new File(theExample, "Output/Logic.xml").toPath()));
    assertTrue(logged(Level.INFO, "Exit status: SUCCESS"));
  }

  @Test
  public void failedChecksWriteNoFiles() throws Exception
  {
    // Each runEdited call works on its own new copy, so each of the four broken settings is
    // checked alone. An empty output file name must stop the run before anything is written.
    File theExample = runEdited("UnicosApplication.xml", "<OutputFile>Logic.xml<", "<OutputFile><");
    assertNothingWritten(theExample);
    assertTrue(logged(Level.SEVERE, "output file parameters must not be empty"));

    // A master that names no existing ProcessControlObject must fail the semantic checks and block
    // generation.
    theExample = runEdited("Instances.xml", "Master=\"PCO_Tank\"", "Master=\"PCO_Nowhere\"");
    assertNothingWritten(theExample);
    assertTrue(logged(Level.SEVERE, "AI_Level: its Master PCO_Nowhere is not a ProcessControlObject"));
    assertTrue(logged(Level.SEVERE, "Not ready for generation"));

    theExample = runEdited("UnicosApplication.xml", "<Generate>true<", "<Generate>false<");
    assertNothingWritten(theExample);
    assertTrue(logged(Level.WARNING, "no sections selected"));

    // Turns the leading "1." of the resources version into "2.". The first number then differs
    // from the plug-in's, so the compatibility check refuses the run.
    theExample = runEdited("UnicosApplication.xml", "<ResourcesVersion>1.", "<ResourcesVersion>2.");
    assertNothingWritten(theExample);
    assertTrue(logged(Level.SEVERE, "The resources version 2.2.0 does not match"));
  }

  @Test
  public void templateErrorsAreLoggedAndFilesStillWritten() throws Exception
  {
    // An unescaped "<" makes the generated XML unparsable. The error is logged, but the raw text
    // is still written to Logic.xml.
    File theExample = runEdited("UserLogic/AnalogScaling.txt", "* 0.1", "< 0.1");
    assertTrue(read(theExample, "Output/Logic.xml").contains("AI_Level.Raw < 0.1"));
    assertTrue(logged(Level.SEVERE, "Error parsing the generated XML document"));

    // A failing topology script is logged and ends the run with FAILURE, yet the logic file
    // written before it is kept.
    theExample = runEdited("Templates/Common/Topology.py", "# Topology", "raise Exception('broken')\n#");
    assertTrue(logged(Level.SEVERE, "Topology.py failed"));
    assertTrue(new File(theExample, "Output/Logic.xml").exists());
    assertTrue(logged(Level.INFO, "Exit status: FAILURE"));
  }

  @Test
  public void runsWithoutTrailingSeparatorsWriteInsideTheOutputFolder() throws Exception
  {
    File theExample = copyExample();
    // Without trailing separators, folder and file names must still be joined with a separator;
    // otherwise "OutputLogic.xml" would appear beside the Output folder.
    edit(theExample, "UnicosApplication.xml", "<OutputFolder>Output/<", "<OutputFolder>Output<");
    edit(theExample, "UnicosApplication.xml", "<TemplatesFolder>Templates/<", "<TemplatesFolder>Templates<");
    // Two starts in the same JVM check that a second run writes to the same place as the first.
    // Deleting Logic.xml first makes each check read that run's own output.
    for (int i = 0; i < 2; i++)
    {
      new File(theExample, "Output/Logic.xml").delete();
      runBatch(theExample);
      assertTrue(read(theExample, "Output/Logic.xml").contains("PCO_Pump_Logic"));
      assertFalse(new File(theExample, "OutputLogic.xml").exists());
    }
  }

  @Test
  public void interruptedBatchStartWritesNoLogicFile() throws Exception
  {
    File theExample = copyExample();
    // The two-second sleep in the declaration script keeps generation busy long enough to
    // interrupt the start.
    edit(theExample, "Templates/Common/PCODeclarations.py", "# PCO", "import time\ntime.sleep(2)\n#");
    // This start bypasses runBatch, so the log counters are reset here.
    UABLogger.resetCounters();
    Thread theStart = new Thread(() -> PluginsManager.main(new String[] { configOf(theExample), "-nogui" }));
    theStart.start();
    // Polls every 10 ms until the start thread is blocked in an untimed wait, then interrupts it
    // there.
    while (theStart.getState() != Thread.State.WAITING)
    {
      Thread.sleep(10);
    }
    theStart.interrupt();
    theStart.join();
    // The generation thread may outlive the interrupted start. Joining it means a late write would
    // already be on disk when the file is checked.
    joinGeneration();
    assertFalse(new File(theExample, "Output/Logic.xml").exists());
  }

  @Test
  public void editorGeneratesFromItsButtonAndAppliesReloadedFiles() throws Exception
  {
    // Skipped where no display exists, since a window is needed.
    Assume.assumeFalse(GraphicsEnvironment.isHeadless());
    File theExample = copyExample();
    edit(theExample, "Instances.xml", "Master=\"PCO_Tank\"", "Master=\"PCO_Nowhere\"");
    UABLogger.resetCounters();
    // Without "-nogui", main starts the plug-in with its window and returns without stopping it.
    PluginsManager.main(new String[] { configOf(theExample) });
    // The empty task runs after any event queued earlier, such as a setVisible posted with
    // invokeLater, so the frame is visible before it is searched for.
    SwingUtilities.invokeAndWait(() -> {});
    JFrame theFrame = null;
    for (Frame theCandidate : Frame.getFrames())
    {
      if (theCandidate.isVisible() && theCandidate.getTitle().equals("CodesysLogicGenerator / v.1.4.0"))
      {
        theFrame = (JFrame) theCandidate;
      }
    }
    try
    {
      // find returns the first match depth-first, so this is the first tool bar and its first
      // button, which must be Generate.
      JToolBar theToolbar = (JToolBar) find(theFrame.getContentPane(), JToolBar.class);
      AbstractButton theGenerate = (AbstractButton) find(theToolbar, AbstractButton.class);
      assertEquals("Generate", theGenerate.getAction().getValue("Name"));
      SwingUtilities.invokeAndWait(theGenerate::doClick);
      joinGeneration();
      // The instances still name the missing master at this point, so generating from the button
      // must also stop at the semantic checks.
      assertTrue(logged(Level.SEVERE, "Not ready for generation"));

      // After the stopped run, the fixed instances are read, and a click during the run is ignored.
      edit(theExample, "Instances.xml", "Master=\"PCO_Nowhere\"", "Master=\"PCO_Tank\"");
      theRecords.clear();
      SwingUtilities.invokeAndWait(() -> {
        // doClick(0) skips the pressed delay, so both clicks fire back to back inside one
        // event-thread task.
        theGenerate.doClick(0);
        theGenerate.doClick(0);
      });
      joinGeneration();
      assertEquals(1, theRecords.stream().filter(theRecord -> theRecord.getMessage().equals("Generation is started")).count());
      assertTrue(read(theExample, "Output/Logic.xml").contains("<pou name=\"AI_Level_Scaling\">"));

      edit(theExample, "UnicosApplication.xml", "<OutputFile>Logic.xml<", "<OutputFile>Reloaded.xml<");
      // Reload is the second item of the first menu. After it, the core configuration must hold
      // the edited output file name.
      AbstractButton theReload = theFrame.getJMenuBar().getMenu(0).getItem(1);
      assertEquals("Reload", theReload.getText());
      SwingUtilities.invokeAndWait(theReload::doClick);
      assertEquals("Reloaded.xml", CoreManager.getITechnicalParameters().getXMLConfigMapper()
          .getTechnicalParameter("CodesysLogicGenerator:OutputParameters:OutputFile"));
    }
    finally
    {
      // Disposed in finally so the window does not outlive a failed assertion.
      theFrame.dispose();
    }
  }

  private File copyExample() throws Exception
  {
    Path theSource = Paths.get("stubs/example");
    Path theTarget = theTemporaryFolder.newFolder().toPath().resolve("example");
    // Files.walk gives each folder before its contents, so Files.copy creates every folder before
    // the files copied into it. The source root itself relativizes to an empty path and so creates
    // the target "example" folder.
    try (Stream<Path> thePaths = Files.walk(theSource))
    {
      for (Path thePath : (Iterable<Path>) thePaths::iterator)
      {
        // startsWith also matches the Output folder itself, so copies start with no Output folder
        // at all.
        if (!thePath.startsWith(theSource.resolve("Output")))
        {
          Files.copy(thePath, theTarget.resolve(theSource.relativize(thePath).toString()));
        }
      }
    }
    return theTarget.toFile();
  }

  /** A batch start on a copy of the example with one text of one file replaced. */
  private File runEdited(String theFile, String theOld, String theNew) throws Exception
  {
    File theExample = copyExample();
    edit(theExample, theFile, theOld, theNew);
    runBatch(theExample);
    return theExample;
  }

  private static String configOf(File theExample)
  {
    return new File(theExample, "UnicosApplication.xml").getPath();
  }

  /** A batch start, with the records and counters of earlier runs cleared. */
  private void runBatch(File theExample)
  {
    theRecords.clear();
    UABLogger.resetCounters();
    PluginsManager.main(new String[] { configOf(theExample), "-nogui" });
  }

  private static void joinGeneration() throws InterruptedException
  {
    // Only live threads are listed. If generation already ended, nothing is joined.
    for (Thread theThread : Thread.getAllStackTraces().keySet())
    {
      if (theThread.getName().equals("CoDeSysGenerationThread"))
      {
        theThread.join();
      }
    }
  }

  private static void edit(File theExample, String theFile, String theOld, String theNew) throws Exception
  {
    String theText = read(theExample, theFile);
    // Fails when the text to replace is missing, so a scenario cannot pass on an unedited copy.
    // replace changes every occurrence, not just the first.
    assertTrue(theText.contains(theOld));
    Files.write(new File(theExample, theFile).toPath(), theText.replace(theOld, theNew).getBytes(StandardCharsets.UTF_8));
  }

  private static String read(File theExample, String theFile) throws Exception
  {
    return new String(Files.readAllBytes(new File(theExample, theFile).toPath()), StandardCharsets.UTF_8);
  }

  private static void assertNothingWritten(File theExample)
  {
    String[] theFiles = new File(theExample, "Output").list();
    // list gives null when Output does not exist, which is how copies start.
    assertTrue(theFiles == null || theFiles.length == 0);
  }

  private boolean logged(Level theLevel, String theText)
  {
    for (LogRecord theRecord : theRecords)
    {
      // Levels must be equal, so a SEVERE record does not count for WARNING. The text only has to
      // occur within the message.
      if (theRecord.getLevel().equals(theLevel) && theRecord.getMessage().contains(theText))
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Depth-first search in component order: returns the first component of the type, or null when
   * there is none.
   */
  private static Component find(Container theContainer, Class<?> theType)
  {
    for (Component theChild : theContainer.getComponents())
    {
      Component theFound = theType.isInstance(theChild) ? theChild
          : theChild instanceof Container ? find((Container) theChild, theType) : null;
      if (theFound != null)
      {
        return theFound;
      }
    }
    return null;
  }
}
