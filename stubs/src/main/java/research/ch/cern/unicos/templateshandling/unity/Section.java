package research.ch.cern.unicos.templateshandling.unity;

// Stand-in for the host's section: a section type with its template, user logic file and generate flag.
public class Section
{
  private final String theSectionType;

  private final String theFilePath;

  private final String theUserLogicFilePath;

  private final boolean theGenerateSection;

  public Section(String theSectionType, String theFilePath, String theUserLogicFilePath, boolean theGenerateSection)
  {
    this.theSectionType = theSectionType;
    this.theFilePath = theFilePath;
    this.theUserLogicFilePath = theUserLogicFilePath;
    this.theGenerateSection = theGenerateSection;
  }

  public String getSectionType()
  {
    return theSectionType;
  }

  public String getFilePath()
  {
    return theFilePath;
  }

  public String getUserLogicFilePath()
  {
    return theUserLogicFilePath;
  }

  public boolean getGenerateSection()
  {
    return theGenerateSection;
  }
}
