package cern.fesa.tools.gedit;

// Stand-in for the host editor's styles.
public enum GEStyle
{
  GE_DEFAULT
}
