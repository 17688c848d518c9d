/*
 * Parses one RSS or Atom podcast feed with the Piccolo SAX parser, turning each item or entry that
 * yields a media URL into an Episode of the given Podcast. startElement pushes lower-cased
 * namespace and name hashes onto pathParts, clears the text buffer and reads attribute data;
 * characters accumulates text; endElement acts on the closing element, matched by path prefix
 * through pathMatch, then pops the path. Candidate URLs, titles, subtitles and summaries of the
 * current item are ranked in priority heaps, and the top of each is copied into the episode when
 * the item closes. Channel title, description and thumbnail land in fields, and kept episodes are
 * split between firstEpisodes and lastEpisodes, read through getEpisodes before close.
 */
package net.belrazo.podtrapper.xml;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import net.belrazo.podtrapper.app.PodcatcherService;
import net.belrazo.podtrapper.media.Episode;
import net.belrazo.podtrapper.media.MediaFile;
import net.belrazo.podtrapper.media.Podcast;
import net.belrazo.podtrapper.plat.PFile;
import net.belrazo.util.BufferedInputStream2;
import net.belrazo.util.FastMaxHeap;
import net.belrazo.util.SU;
import net.belrazo.util.SynchronizedQueue;
import net.belrazo.util.Utilities;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

import com.bluecast.xml.Piccolo;

/**
 * Parses RSS and Atom podcast feeds, matching element paths by the hash codes
 * of their lower-cased namespace URIs and local names.
 */
public class PodcastReaderSAX extends DefaultHandler
{
  /**
   * Namespace and name hash pairs of the open elements, two slots each; 40 slots allow 20 nesting
   * levels, and a deeper document overflows the array, which ends in the Throwable catch of
   * parse(String).
   */
  int[] pathParts = new int[40];

  /**
   * Name hash of the innermost open element, or -1 outside the root.
   */
  int currentNode = -1;

  int depth = 0;

  private final static int BLANK = 0;

  private final static int RSS = 113234;

  private final static int CHANNEL = 738950403;

  private final static int ITUNES = -2066559423;

  private final static int YAHOO = -1837652966;

  private final static int ATOMNS = -446895511;

  private final static int ITEM = 3242771;

  private final static int ENCLOSURE = 1432853874;

  private final static int URL = 116079;

  private final static int FEED = 3138974;

  private final static int LINK = 3321850;

  private final static int ENTRY = 96667762;

  private final static int CONTENT = 951530617;

  private final static int PUBLISHED = 1447404014;

  private final static int TITLE = 110371416;

  private final static int SUBTITLE = -2060497896;

  private final static int DURATION = -1992012396;

  private final static int DESCRIPTION = -1724546052;

  private final static int GUID = 3184265;
  
  private final static int SUMMARY = -1857640538;

  private final static int PUBDATE = -235611093;
  
  private final static int IMAGE = 100313435;
  
  private final static int THUMBNAIL = 1330532588;

  /**
   * An enclosure's score is the media score from getPriority (video 10, audio 9, else 0) plus one
   * of these source bonuses; e.g. an RSS enclosure judged audio scores 9 + 5 = 14 and outranks a
   * media content URL judged audio at 9 + 4 = 13.
   */
  private final static int URL_PRIORITY_FEEDBURNER_ORIG_URL = 1;

  private final static int URL_PRIORITY_GUID = 2;

  private final static int URL_PRIORITY_LINK = 2;

  private final static int URL_PRIORITY_CONTENT = 4;

  private final static int URL_PRIORITY_ENCLOSURE = 5;
  
  private final static int URL_PRIORITY_AUDIO = 9;
  
  private final static int URL_PRIORITY_VIDEO = 10;
  
  private final static int TITLE_PRIORITY_ITEM_TITLE = 5;

  private final static int TITLE_PRIORITY_ATOM_TITLE = 5;

  private final static int SUBTITLE_PRIORITY_ITUNES_SUBTITLE = 5;

  private final static int SUBTITLE_PRIORITY_ATOM_SUBTITLE = 5;

  /**
   * Within an RSS item the plain description at 11 ranks above itunes:summary at 10 when both are
   * present.
   */
  private final static int SUMMARY_PRIORITY_ITEM_DESCRIPTION = 11;

  private final static int SUMMARY_PRIORITY_ATOM_SUMMARY = 10;

  private final static int SUMMARY_PRIORITY_ITUNES_SUMMARY = 10;
  
  
  /**
   * Per-item candidates ranked by priority; cleared at each item start and end.
   */
  FastMaxHeap enclosures = new FastMaxHeap(40);

  FastMaxHeap titles = new FastMaxHeap(20);

  FastMaxHeap subtitles = new FastMaxHeap(20);

  FastMaxHeap descriptions = new FastMaxHeap(20);

  Vector oldepisodes = new Vector();

  /**
   * Episodes whose feed order is below epsPerSide, or every kept episode when epsPerSide is 0.
   */
  private Vector firstEpisodes = new Vector();

  Episode curEpisode = null;

  Podcast podcast;

  /**
   * Becomes true once any episode with a URL has been added; a later exception then leaves
   * failureReason untouched.
   */
  boolean success = false;

  String podcastName = null;

  String thumbnailUrl = null;

  String description = null;

  /**
   * Stays at this value when parsing completes but no item produced a URL.
   */
  String failureReason = "No episodes found";

  int episodesSeen = 0;

  private int epsPerSide;

  /**
   * Receives episodes from feed order epsPerSide onward; constructed with epsPerSide as its size.
   */
  private SynchronizedQueue lastEpisodes;

  public PodcastReaderSAX(int maxEpisodes, Podcast p)
  {
    this.podcast = p;
    // Half of maxEpisodes rounded down: 10 and 11 both give 5.
    this.epsPerSide = (maxEpisodes >> 1);
    this.lastEpisodes = new SynchronizedQueue(epsPerSide);
  }

  private void resetEpisodeItems()
  {
    enclosures.clear();
    titles.clear();
    subtitles.clear();
    descriptions.clear();
  }

  /**
   * Returns the pooled text buffer and drops the episode lists, so getEpisodes and any further
   * parsing must come before this call.
   */
  public void close()
  {
    SU.returnBuffer(currentNodeValue);
    firstEpisodes = null;
    lastEpisodes = null;
    podcast = null;
  }

  public void parse(PodcatcherService service, InputSource is)
      throws IOException, SAXException
  {
    // This object serves as content, DTD, entity and error handler, so resolveEntity and the error
    // callbacks below apply to this parse.
    Piccolo piccolo = new Piccolo();
    piccolo.setContentHandler(this);
    piccolo.setDTDHandler(this);
    piccolo.setEntityResolver(this);
    piccolo.setErrorHandler(this);
    piccolo.setDebug(true);
    piccolo.parse(is);
  }

  public void parse(PodcatcherService service, InputStream is)
      throws IOException, SAXException
  {
    // Unbuffered streams get a 4096-byte buffer; an existing BufferedInputStream2 is used as is.
    if (!(is instanceof BufferedInputStream2))
      is = new BufferedInputStream2(is, 4096);
    parse(service, new InputSource(is));
  }

  private static void dumpFile(PFile f)
  {
    InputStream s = null;
    try
    {
      s = f.openInputStream();
      BufferedReader reader = new BufferedReader(new InputStreamReader(s,
          "UTF-8"));
      String line = null;
      while ((line = reader.readLine()) != null)
      {
        System.err.println(line);
      }
    } catch (Exception e)
    {
      // Ignore exception
    } finally
    {
      Utilities.close(s);
    }
  }

  /**
   * Throwable, not just Exception, is caught, so errors during parsing also end here; if episodes
   * were already found, the failure is neither recorded nor printed and the partial result stands.
   */
  public void parse(PodcatcherService service, String filename)
  {
    PFile f = null;
    InputStream s = null;
    try
    {
      f = service.getPlatform().getFile(filename);
      s = f.openInputStream();
      parse(service, s);
    } catch (Throwable e)
    {
      if (!success)
      {
        failureReason = SU.exceptionToString(
            "Exception parsing podcast xml: ", e);
        System.err.println(SU.exceptionToString(
            "Exception parsing podcast xml: ", e));
        success = false;
      }
      return;
    } finally
    {
      Utilities.close(s);
      Utilities.close(f);
    }
  }

  private static final String getEncoding(PFile p)
  {
    InputStream is = null;
    try
    {
      is = p.openInputStream();
      // only the first 100 chars are checked for the declaration
      String firstLine = readAsciiLine(is, 100);
      firstLine = firstLine.toLowerCase().replace('"', '\'');
      if (firstLine.indexOf("utf8") >= 0 || firstLine.indexOf("utf-8") >= 0)
        return "UTF-8";
      if (firstLine.indexOf("ascii") >= 0
          || firstLine.indexOf("usascii") >= 0
          || firstLine.indexOf("us-ascii") >= 0
          || firstLine.indexOf("ascii") >= 0
          || firstLine.indexOf("usascii") >= 0
          || firstLine.indexOf("us-ascii") >= 0)
        return "US-ASCII";
      if (firstLine.indexOf("iso88591") >= 0 || firstLine.indexOf("iso-8859-1") >= 0)
        return "ISO-8859-1";
    } catch (Exception e)
    {
      // Ignore, use default
    } finally
    {
      Utilities.close(is);
    }
    return "UTF-8";
  }

  private static final String readAsciiLine(InputStream is, int max)
      throws IOException
  {
    StringBuffer b = new StringBuffer();
    for (int i = 0; i < max; i++)
    {
      char ch = (char) is.read();
      if (ch == '\r' || ch == '\n')
        break;
      b.append(ch);
    }
    return b.toString();
  }

  public boolean isSuccess()
  {
    return success;
  }

  public String getTitle()
  {
    return podcastName;
  }

  public String getDescription()
  {
    return description;
  }

  public String getThumbnailUrl()
  {
    return thumbnailUrl;
  }

  public String getFailureReason()
  {
    return failureReason;
  }

  /**
   * Pooled buffer holding character data since the most recent start tag of any element; for a
   * leaf element that is its whole text.
   */
  net.belrazo.util.StringBuilder currentNodeValue = SU
      .getBuffer();

  // external entities and DTDs are never loaded
  public InputSource resolveEntity(String publicId, String systemId)
  {
    return new InputSource(new ByteArrayInputStream(new byte[0]));
  }

  /**
   * Text may arrive in several chunks, so it is appended rather than assigned.
   */
  public void characters(char[] ch, int start, int length) throws SAXException
  {
    currentNodeValue.append(ch, start, length);
  }

  /**
   * Compares only the first four slots, so deeper paths with this prefix also match. The root
   * namespace is checked only at depth 4: feed/title closing at depth 4 must be in the Atom
   * namespace, while a deeper element under feed/entry matches without that check.
   */
  public boolean pathMatch(int uriCode0, int nameCode0, int uriCode1,
      int nameCode1)
  {
    if ((depth != 4 || uriCode0 == pathParts[0])
        && nameCode0 == pathParts[1] && uriCode1 == pathParts[2]
        && nameCode1 == pathParts[3])
      return true;
    return false;
  }

  /**
   * Prefix match on the first three levels; slots beyond them are not compared.
   */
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

  public void startElement(String uri, final String localName, String name,
      Attributes attributes) throws SAXException
  {
    String s = (localName == null) ? "" : localName;
    uri = (uri == null) ? "" : uri;
    // Both hashes are taken after lower-casing, so the name constants must be hashes of lower-case
    // strings, and pubDate and pubdate land on the same case.
    int uriCode = uri.toLowerCase().hashCode();
    int localNameCode = s.toLowerCase().hashCode();
    pushPath(uriCode, localNameCode);
    // An element with children keeps only text after its last child's start tag, e.g. text x, then
    // child b with text y, then text z leaves yz when the parent closes.
    currentNodeValue.setLength(0);
    switch (localNameCode)
    {
    case LINK:
      // Only Atom feed/entry/link elements with rel enclosure count; the url attribute gets the
      // link bonus and the href the enclosure bonus, each scored against the same type attribute.
      if (pathMatch(ATOMNS, FEED, ATOMNS, ENTRY, ATOMNS, LINK))
      {
        String rel = attributes.getValue("rel");
        if ("enclosure".equals(rel))
        {
          String url = attributes.getValue("url");
          if (url != null)
            enclosures.insert(url, getPriority(url, attributes.getValue("type")) + URL_PRIORITY_LINK);
          url = attributes.getValue("href");
          if (url != null)
            enclosures.insert(url, getPriority(url, attributes.getValue("type")) + URL_PRIORITY_ENCLOSURE);
        }
      }
      break;
    case CONTENT:
      // Media content of an RSS item is taken unless its medium attribute is image; a missing
      // medium still counts.
      if (pathMatch(0, RSS, 0, CHANNEL, 0, ITEM, YAHOO, CONTENT))
      {
        String medium = attributes.getValue("medium");
        if (!"image".equals(medium))
        {
          String url = attributes.getValue("url");
          if (url != null)
            enclosures.insert(url, getPriority(url, attributes.getValue("type")) + URL_PRIORITY_CONTENT);
        }
      }
      break;
    case ENTRY:
    case ITEM:
      // An item whose path starts rss/channel/item, or an entry whose path starts feed/entry, gets
      // a fresh Episode and empties the candidate heaps.
      if (pathMatch(0, RSS, 0, CHANNEL, 0, ITEM) || pathMatch(ATOMNS, FEED, ATOMNS, ENTRY))
      {
        curEpisode = null;
        curEpisode = new Episode(podcast);
        resetEpisodeItems();
      }
      break;
    case ENCLOSURE:
      if (pathMatch(0, RSS, 0, CHANNEL, 0, ITEM, 0, ENCLOSURE))
      {
        String url = attributes.getValue("url");
        if (url != null)
          enclosures.insert(url, getPriority(url, attributes.getValue("type")) + URL_PRIORITY_ENCLOSURE);
      }
      break;
    case IMAGE:
      {
        // A non-blank itunes:image href on the channel sets the thumbnail, trimmed; later
        // thumbnail sources in the document overwrite it.
        if (pathMatch(0, RSS, 0, CHANNEL, ITUNES, IMAGE))
        {
          String href = attributes.getValue("href");
          if (href != null && href.trim().length() > 0)
          {
            this.thumbnailUrl = null;
            this.thumbnailUrl = href.trim();
          }
        }
      }
      break;
    }
  }

  public void endElement(String uri, String localName, String name)
      throws SAXException
  {
    // The path is popped only after this switch, so currentNode and pathParts still describe the
    // closing element.
    switch (currentNode)
    {
    case IMAGE:
      // Besides the href read at the start tag, text content containing http also becomes the
      // thumbnail, as do the Yahoo thumbnail and the channel image url below; whichever closes
      // last wins.
      if (pathMatch(0, RSS, 0, CHANNEL, ITUNES, IMAGE))
      {
        String val = currentNodeValue.toString();
        if (val != null && val.length() > 0 && val.indexOf("http") != -1)
        { 
          this.thumbnailUrl = null;
          this.thumbnailUrl = val;
        }
      }
      break;
    case THUMBNAIL:
      if (pathMatch(0, RSS, 0, CHANNEL, YAHOO, THUMBNAIL))
      {
        String val = currentNodeValue.toString();
        if (val != null && val.length() > 0 && val.indexOf("http") != -1)
        {
          this.thumbnailUrl = null;
          this.thumbnailUrl = val;
        }
      }
      break;
    case DESCRIPTION:
      // Channel description and title are stored untrimmed, while item values go through
      // addValueIfPresent, which trims them and skips blanks.
      if (pathMatch(0, RSS, 0, CHANNEL, 0, DESCRIPTION))
        description = currentNodeValue.toString();
      else if (pathMatch(0, RSS, 0, CHANNEL, 0, ITEM, 0, DESCRIPTION))
        addValueIfPresent(currentNodeValue, descriptions,
            SUMMARY_PRIORITY_ITEM_DESCRIPTION);
      
      break;
    case TITLE:

      if (pathMatch(0, RSS, 0, CHANNEL, 0, TITLE))
        podcastName = currentNodeValue.toString();
      else if (pathMatch(0, RSS, 0, CHANNEL, 0, ITEM, 0, TITLE))
      {
        addValueIfPresent(currentNodeValue, titles, TITLE_PRIORITY_ITEM_TITLE);
      } else if (pathMatch(ATOMNS, FEED, ATOMNS, TITLE))
        podcastName = currentNodeValue.toString();
      else if (pathMatch(ATOMNS, FEED, ATOMNS, ENTRY, ATOMNS, TITLE))
      {
        addValueIfPresent(currentNodeValue, titles,
            TITLE_PRIORITY_ATOM_TITLE);
      }
      break;
    case PUBLISHED:
      if (pathMatch(ATOMNS, FEED, ATOMNS, ENTRY, ATOMNS, PUBLISHED))
      {
        // curEpisode is non-null here because the entry's start created one.
        curEpisode.setPubDate(currentNodeValue.toString());
      }
      break;
    case PUBDATE:
      if (pathMatch(0, RSS, 0, CHANNEL, 0, ITEM, 0, PUBDATE))
      {
        curEpisode.setPubDate(currentNodeValue.toString());
      }
      break;
    case GUID:
      if (pathMatch(0, RSS, 0, CHANNEL, 0, ITEM, 0, GUID))
      {
        String val = currentNodeValue.toString();
      }
      break;
    case LINK:
      if (pathMatch(0, RSS, 0, CHANNEL, 0, ITEM, 0, LINK))
      {
        String val = currentNodeValue.toString();
      }
      break;
    case SUMMARY:
      if (pathMatch(ATOMNS, FEED, ATOMNS, ENTRY, ATOMNS, SUMMARY))
        addValueIfPresent(currentNodeValue, descriptions,
            SUMMARY_PRIORITY_ATOM_SUMMARY);
      else if (pathMatch(0, RSS, 0, CHANNEL, 0, ITEM, ITUNES, SUMMARY))
        addValueIfPresent(currentNodeValue, descriptions,
            SUMMARY_PRIORITY_ITUNES_SUMMARY);
      break;
    case SUBTITLE:
      if (pathMatch(ATOMNS, FEED, ATOMNS, ENTRY, ATOMNS, SUBTITLE))
        addValueIfPresent(currentNodeValue, subtitles,
            SUBTITLE_PRIORITY_ATOM_SUBTITLE);
      else if (pathMatch(0, RSS, 0, CHANNEL, 0, ITEM, ITUNES, SUBTITLE))
        addValueIfPresent(currentNodeValue, subtitles,
            SUBTITLE_PRIORITY_ITUNES_SUBTITLE);
      break;
    case DURATION:
      if (pathMatch(0, RSS, 0, CHANNEL, 0, ITEM, ITUNES, DURATION))
      {
        curEpisode.setDurationString(currentNodeValue.toString());
      }
      break;
    case URL:
      if (pathMatch(0, RSS, 0, CHANNEL, 0, IMAGE, 0, URL))
      {
        String val = currentNodeValue.toString();
        if (val != null && val.length() > 0 && val.indexOf("http") != -1)
        {
          this.thumbnailUrl = null;
          this.thumbnailUrl = val;
        }
      }
      break;
    case ITEM:
    case ENTRY:
      // The top candidate of each heap goes into the episode, and only the URL is trimmed. An item
      // without a non-empty URL is dropped without being counted, and a fresh Episode is prepared
      // either way.
      if (pathMatch(0, RSS, 0, CHANNEL, 0, ITEM)
          || pathMatch(ATOMNS, FEED, ATOMNS, ENTRY))
      {
        if (enclosures.size() > 0)
          curEpisode.setUrl(((String) enclosures.extract()).trim());
        if (subtitles.size() > 0)
          curEpisode.setSubtitle(((String) subtitles.extract()));
        if (titles.size() > 0)
          curEpisode.setTitle(((String) titles.extract()));
        if (descriptions.size() > 0)
          curEpisode.setSummary(((String) descriptions.extract()));
        
        if (curEpisode.getUrl() != null && curEpisode.getUrl().length() > 0)
        {
          addEpisode(curEpisode);
          success = true;
        }
        curEpisode = null;
        resetEpisodeItems();
        curEpisode = new Episode(podcast);
      }
      break;
    default:
      break;
    }
    popPath();
  }

  private static void addValueIfPresent(net.belrazo.util.StringBuilder b,
      FastMaxHeap heap, int priority)
  {
    addValueIfPresent(b.toString(), heap, priority);
  }

  /**
   * Null or all-whitespace values are skipped; others are trimmed before insertion, e.g. a title
   * of spaces around Ep 1 is stored as Ep 1.
   */
  private static void addValueIfPresent(String b, FastMaxHeap heap, int priority)
  {
    if (b != null)
    {
      String s = b.trim();
      if (s.length() > 0)
        heap.insert(s, priority);
    }
  }

  /**
   * Clears the closing element's two slots and makes its parent current, or -1 after the root
   * closes.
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

  /**
   * Feed order is the 0-based index among kept episodes; with maxEpisodes 4, epsPerSide is 2, so
   * indices 0 and 1 go to firstEpisodes and 2 onward are pushed onto lastEpisodes. With epsPerSide
   * 0, every episode goes to firstEpisodes.
   */
  private void addEpisode(Episode e)
  {
    e.setFeedOrder(episodesSeen);
    if (episodesSeen >= epsPerSide && epsPerSide != 0)
      lastEpisodes.push(e);
    else
      firstEpisodes.addElement(e);
    episodesSeen++;
  }

  public int getEpisodesSeen()
  {
    return episodesSeen;
  }

  /**
   * Hands firstEpisodes to the queue's getAll and returns that same vector; it fails after close,
   * which nulls both.
   */
  public Vector getEpisodes()
  {
    lastEpisodes.getAll(firstEpisodes);
    return firstEpisodes;
  }
  

  private static String DAT = ".dat";

  /**
   * Video is tested before audio, so a file that qualifies as both scores 10, and anything else
   * scores 0. A null filename is passed on unchanged.
   */
  public static int getPriority(String filename, String type)
  {
    filename = (filename == null) ? filename : filename.trim();
    String extn = Utilities.getExtension(filename, DAT);
    if (MediaFile.isVideo(type, extn))
    {
      return URL_PRIORITY_VIDEO;
    }
    if (MediaFile.isAudio(type, extn))
    {
      return URL_PRIORITY_AUDIO;
    }
    return 0;
  }

  /**
   * DefaultHandler ignores recoverable errors, so these do not stop parsing.
   */
  public void error(SAXParseException e) throws SAXException
  {
    super.error(e);
  }

  /**
   * DefaultHandler rethrows fatal errors, which aborts the parse and reaches the caller's catch.
   */
  public void fatalError(SAXParseException e) throws SAXException
  {
    super.fatalError(e);
  }

}
