/*
 * Reads a Google Reader subscription export from a platform file and collects the feeds tagged as
 * podcasts. parse runs a SAX parser with this object as the handler. startElement pushes each
 * element's namespace and name hashes onto pathParts and records per-entry state from attributes,
 * and endElement acts on the closing element before popping the path. Each entry whose id carried
 * an original-id adds one to totalFeeds, and if any of its category terms contained podcast, that
 * id is appended to podcastUrls. Callers read getTotalFeeds, getPodcastUrls and getFailureReason
 * once parse returns.
 */
package net.belrazo.podtrapper.xml;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Vector;

import net.belrazo.podtrapper.app.PodcatcherService;
import net.belrazo.podtrapper.plat.PFile;
import net.belrazo.util.SU;
import net.belrazo.util.Utilities;
import net.rim.device.api.xml.parsers.SAXParser;
import net.rim.device.api.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class GoogleReaderSAX extends DefaultHandler
{
  private static String googleReaderNamespace = "http://www.google.com/schemas/reader/atom/";

  int totalFeeds;

  Vector podcastUrls = new Vector();

  /**
   * Two slots per open element, namespace hash then name hash, so 20 nesting levels fit.
   */
  int[] pathParts = new int[40];

  int currentNode = -1;

  int depth = 0;

  /**
   * Set when any category term of the current entry contains podcast; cleared at each entry start.
   */
  private boolean isPodcast = false;

  private String url = null;

  private String failureReason = null;

  // hash codes of the namespace URI and element names
  private final static int ATOMNS = -447848823;

  private final static int FEED = 3138974;

  private final static int ENTRY = 96667762;

  private final static int CATEGORY = 50511102;

  private final static int ID = 3355;

  private final static int PUBLISHED = 1447404014;

  private PodcatcherService service;

  public GoogleReaderSAX(PodcatcherService service)
  {
    this.service = service;
  }

  public void close()
  {
  }

  public int getTotalFeeds()
  {
    return totalFeeds;
  }

  /**
   * Exceptions are caught and recorded in failureReason rather than thrown, so callers must check
   * it; entries handled before a failure stay counted.
   */
  public void parse(String filename)
  {
    PFile f = null;
    InputStream s = null;
    try
    {
      f = service.getPlatform().getFile(filename);
      SAXParserFactory saxFac = SAXParserFactory.newInstance();
      SAXParser saxParser = saxFac.newSAXParser();
      s = f.openInputStream();
      saxParser.parse(s, this);
    } catch (Exception e)
    {
      failureReason = SU.exceptionToString("Exception parsing google reason xml: ", e);
      System.err.println(SU.exceptionToString(
          "Exception parsing google reader xml: ", e));
      return;
    } finally
    {
      Utilities.close(s);
      Utilities.close(f);
    }
  }

  public String getFailureReason()
  {
    return failureReason;
  }

  // external entities and DTDs are never loaded
  public InputSource resolveEntity(String publicId, String systemId)
  {
    return new InputSource(new ByteArrayInputStream(new byte[0]));
  }

  /**
   * Text content is ignored; all data comes from attributes.
   */
  public void characters(char[] ch, int start, int length) throws SAXException
  {
  }

  public boolean pathMatch(int uriCode0, int nameCode0, int uriCode1,
      int nameCode1)
  {
    if ((depth != 4 || uriCode0 == pathParts[0])
        && nameCode0 == pathParts[1] && uriCode1 == pathParts[2]
        && nameCode1 == pathParts[3])
      return true;
    return false;
  }

  public boolean pathMatch(int uriCode0, int nameCode0, int uriCode1,
      int nameCode1, int uriCode2, int nameCode2)
  {
    if (uriCode0 == pathParts[0] && nameCode0 == pathParts[1]
        && uriCode1 == pathParts[2] && nameCode1 == pathParts[3]
        && uriCode2 == pathParts[4] && nameCode2 == pathParts[5])
      return true;
    return false;
  }

  public boolean pathMatch(int uriCode0, int nameCode0, int uriCode1,
      int nameCode1, int uriCode2, int nameCode2, int uriCode3, int nameCode3)
  {
    if (uriCode0 == pathParts[0] && nameCode0 == pathParts[1]
        && uriCode1 == pathParts[2] && nameCode1 == pathParts[3]
        && uriCode2 == pathParts[4] && nameCode2 == pathParts[5]
        && uriCode3 == pathParts[6] && nameCode3 == pathParts[7])
      return true;
    return false;
  }

  /**
   * Dispatch is on local name only, with no namespace or path check, and both hashes are taken
   * from the names as given, not lower-cased.
   */
  public void startElement(String uri, final String localName, String name,
      Attributes attributes) throws SAXException
  {
    String s = (localName == null) ? "" : localName;
    uri = (uri == null) ? "" : uri;
    int uriCode = uri.hashCode();
    int localNameCode = s.hashCode();
    pushPath(uriCode, localNameCode);
    switch (localNameCode)
    {
    case ENTRY:
      isPodcast = false;
      url = null;
      break;
    case CATEGORY:
      // A missing term becomes the string null through String.valueOf, which holds no podcast
      // substring.
      String term = String.valueOf(attributes.getValue("term"))
          .toLowerCase();
      // Once any category in an entry matches, later categories leave the flag set.
      isPodcast = isPodcast || term.indexOf("podcast") != -1;
      break;
    case ID:
      // Each id overwrites url, so the last id in an entry decides, and an id lacking the
      // attribute resets url to null.
      url = attributes.getValue(googleReaderNamespace, "original-id");
      break;
    case PUBLISHED:
      break;
    }
  }

  /**
   * currentNode still names the closing element here, since the path is popped last.
   */
  public void endElement(String uri, String localName, String name)
      throws SAXException
  {
    switch (currentNode)
    {
    case ENTRY:
      if (url != null)
      {
        if (isPodcast)
          podcastUrls.addElement(url);
        totalFeeds++;
      }
      break;
    }
    popPath();
  }

  /**
   * Drops the closing element's two slots and makes its parent current, e.g. depth 6 falls to 4
   * and currentNode becomes pathParts[3]; it becomes -1 once the root closes.
   */
  private void popPath()
  {
    pathParts[--depth] = -1;
    pathParts[--depth] = -1;
    if (depth == 0)
    {
      currentNode = -1;
    } else
    {
      currentNode = pathParts[depth - 1];
    }
  }

  private void pushPath(int uri, int localName)
  {
    pathParts[depth++] = uri;
    pathParts[depth++] = localName;
    currentNode = localName;
  }

  public Vector getPodcastUrls()
  {
    return podcastUrls;
  }
}
