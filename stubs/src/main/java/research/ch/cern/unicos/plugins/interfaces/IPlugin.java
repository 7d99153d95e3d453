package research.ch.cern.unicos.plugins.interfaces;

// Stand-in for the host's plug-in interface: what the plug-in manager calls.
public interface IPlugin
{
  String getId();

  String getDescription();

  String getVersionId();

  void initialize();

  void plug();

  void start();

  void stop();

  void unplug();

  void shutdown();
}
