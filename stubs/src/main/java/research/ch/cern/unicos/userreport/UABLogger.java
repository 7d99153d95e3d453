/*
 * Hands every caller one shared logger, whatever the name; its handler prints each record's level
 * and message and counts records per level.
 */
package research.ch.cern.unicos.userreport;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

// Stand-in for the host's logger: one shared logger that prints each record and counts them per level.
public final class UABLogger
{
  private static final Map<Level, AtomicInteger> theCounters = new ConcurrentHashMap<Level, AtomicInteger>();

  private static final Logger theLogger = Logger.getLogger("UABLogger");

  static
  {
    theLogger.setUseParentHandlers(false);
    theLogger.addHandler(new Handler()
    {
      @Override
      public void publish(LogRecord theRecord)
      {
        theCounters.computeIfAbsent(theRecord.getLevel(), theLevel -> new AtomicInteger()).incrementAndGet();
        System.out.println(theRecord.getLevel() + ": " + theRecord.getMessage());
      }

      @Override
      public void flush()
      {
      }

      @Override
      public void close()
      {
      }
    });
  }

  private UABLogger()
  {
  }

  public static Logger getLogger(String theName)
  {
    return theLogger;
  }

  public static int getMessageCount(Level theLevel)
  {
    AtomicInteger theCount = theCounters.get(theLevel);
    return theCount == null ? 0 : theCount.get();
  }

  public static void resetCounters()
  {
    theCounters.clear();
  }
}
