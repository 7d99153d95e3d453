package cern.fesa.tools.gedit;

// Stand-in for the host editor's callback: an action the editor runs for its user.
public interface IUserCallback
{
  void doAction();
}
