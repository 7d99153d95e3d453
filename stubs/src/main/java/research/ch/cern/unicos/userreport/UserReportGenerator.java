package research.ch.cern.unicos.userreport;

// Stand-in for the host's user report generator: only the kinds of report record.
public class UserReportGenerator
{
  /** The kind of a log record, given as its parameter. */
  public enum type
  {
    PROGRAM, DATA
  }
}
