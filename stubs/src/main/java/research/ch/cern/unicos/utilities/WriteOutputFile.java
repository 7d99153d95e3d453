/*
 * Writes text as UTF-8, logging a SEVERE record when writing fails.
 */
package research.ch.cern.unicos.utilities;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.logging.Level;

import research.ch.cern.unicos.userreport.UABLogger;
import research.ch.cern.unicos.userreport.UserReportGenerator;

// Stand-in for the host's output writer: writes a text file in UTF-8.
public final class WriteOutputFile
{
  private WriteOutputFile()
  {
  }

  public static void WriteFile(String thePath, String theText)
  {
    try
    {
      Files.write(Paths.get(thePath), theText.getBytes(StandardCharsets.UTF_8));
    }
    catch (IOException e)
    {
      UABLogger.getLogger("UABLogger").log(Level.SEVERE, "Cannot write " + thePath + ": " + e,
                                           UserReportGenerator.type.PROGRAM);
    }
  }
}
