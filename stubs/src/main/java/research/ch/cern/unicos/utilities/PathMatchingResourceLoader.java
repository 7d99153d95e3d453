package research.ch.cern.unicos.utilities;

import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.Resource;

// Stand-in for the host's resource loader: Spring's loader, which reads "classpath:" locations too.
public final class PathMatchingResourceLoader
{
  private PathMatchingResourceLoader()
  {
  }

  public static Resource loadResource(String theLocation)
  {
    return new DefaultResourceLoader().getResource(theLocation);
  }
}
