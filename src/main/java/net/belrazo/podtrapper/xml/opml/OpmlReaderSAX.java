/*
 * A SAX handler that builds a tree of categories and podcasts from OPML outline elements. Each
 * opening outline becomes a pending podcast. If another outline opens before the pending one
 * closes, a category named after the pending podcast's title becomes the current category. A
 * closing outline with a pending podcast adds it to the current category if it is valid; with
 * nothing pending, the current category attaches itself to its parent and the parent becomes
 * current. Both node types are Parcelable, and both cache their list item through a weak
 * reference.
 */
package net.belrazo.podtrapper.xml.opml;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Vector;

import net.belrazo.podtrapper.app.PodcatcherService;
import net.belrazo.podtrapper.ui.EnhancedItemBase;
import net.belrazo.podtrapper.ui.EnhancedItemContainer;
import net.belrazo.podtrapper.ui.OpmlItem;
import net.rim.device.api.xml.parsers.SAXParser;
import net.rim.device.api.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class OpmlReaderSAX extends DefaultHandler  {
	
  private static String OUTLINE = "outline";
  private static String XML_URL = "xmlUrl";
  private static String URL = "url";
  private static String HTML_URL = "htmlUrl";
  private static String TITLE = "title";
  private static String TEXT = "text";
  private static String DESCRIPTION = "description";


  Vector urls = new Vector();
  String currentPath = "";

  
  private OpmlCategory root;
  private OpmlCategory currentCat;
  private OpmlPodcast currentPodcast = null;
  private PodcatcherService svc;
  
  public OpmlReaderSAX(PodcatcherService svc) {
    // A null podcast and a null parent make the root a root category named "Untitled Category".
    root = new OpmlCategory(null, null);
    currentCat = root;
    
    this.svc = svc;
  }
  
  public void close() {    
  }

  public OpmlCategory getRoot() {
    return root;
  }

  public OpmlCategory parse(InputStream in) throws Exception {    
   SAXParserFactory factory = SAXParserFactory.newInstance();
   SAXParser saxParser = factory.newSAXParser();

   saxParser.parse(in, this);

    return root;
  }

  
  /**
   * Matches on the local name. Trace for <outline text="News"><outline title="A"
   * xmlUrl="u"/></outline>: News becomes pending podcast P1. When A opens, P1 turns into category
   * C under root, C becomes current, and A becomes pending with parent C. P1 itself is never
   * stored.
   */
  public void startElement(String ns, String name, 
                           String qname, Attributes atts) 
    throws SAXException {
    if (OUTLINE.equals(name)) {
      if (currentPodcast != null) {
        currentCat = new OpmlCategory(currentPodcast, currentCat);
      }
      currentPodcast = new OpmlPodcast(currentCat);
      currentPodcast.description = atts.getValue(DESCRIPTION);
      currentPodcast.xmlUrl = atts.getValue(XML_URL);
      currentPodcast.url = atts.getValue(URL);
      currentPodcast.htmlUrl = atts.getValue(HTML_URL);
      currentPodcast.title = atts.getValue(TITLE);
      currentPodcast.text = atts.getValue(TEXT);
    }

  }

  /**
   * Continuing the trace: closing A adds it to C, since it has a title and a feed URL, and clears
   * the pending podcast. Closing News then finds nothing pending, so C is added to root and root
   * becomes current again. Because a category joins its parent only when it closes, it lands after
   * any sibling podcasts that closed before it.
   */
  public void endElement(String ns, String name, String qname) throws SAXException {
    if (OUTLINE.equals(name)) {
      if (currentPodcast != null) {
        if (currentPodcast.isValid()) {
          currentCat.addPodcast(currentPodcast);
        }
        currentPodcast = null;
      }
      else {
        currentCat = currentCat.addSelfToAndReturnParent();
      }
    }
    
  }

  /**
   * A category's entries vector holds both OpmlPodcast and OpmlCategory, and both implement this
   * interface.
   */
  public static interface OpmlObject extends EnhancedItemContainer  {
    public EnhancedItemBase getEnhancedListElement();
  }
																		

  public static class OpmlPodcast implements OpmlObject, Parcelable {
	  /**
	   * Reads the six strings in exactly the order writeToParcel writes them. The parent is not
	   * carried over and stays null.
	   */
	  public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		    public Object createFromParcel(Parcel source) {
		    	OpmlPodcast p = new OpmlPodcast(null);
		    	p.xmlUrl = source.readString();
		    	p.url = source.readString();
		    	p.title = source.readString();
		    	p.text = source.readString();
		    	p.description = source.readString();
		    	p.htmlUrl = source.readString();
		    	return p;
		    }
		    public Object[] newArray(int size) {
		    	return new OpmlPodcast[size];
		    }
	  };		
	  
	  public int describeContents() {
		return 0;
	 }
	  
    
    public String description;
    public String xmlUrl;
    public String url;
    public String htmlUrl;
    public String title;
    public String text;
    private OpmlCategory parent;
    /**
     * Weak, so the list item can be collected and rebuilt later by getEnhancedListElement.
     */
    private WeakReference enhancedItem;
    
	public void writeToParcel(Parcel dest, int flags) {
    	dest.writeString(xmlUrl);
    	dest.writeString(url);
    	dest.writeString(title);
    	dest.writeString(text);
    	dest.writeString(description);
    	dest.writeString(htmlUrl);
		
	}    
    
    public OpmlPodcast(OpmlCategory parent) {
      this.parent = parent;
    }

    /**
     * A podcast with no usable feed URL or no usable title is dropped by endElement.
     */
    public boolean isValid() {
      return getFeedUrl() != null && getTitle() != null;
    }

    /**
     * A blank or whitespace-only value counts as missing, and the result is trimmed.
     */
    public String getFeedUrl() {
      return ((xmlUrl != null && xmlUrl.trim().length() > 0) ? xmlUrl.trim() :
              null);      
    }

    /**
     * The title is preferred, with the text as fallback. For example, title "  " and text " Show "
     * give "Show".
     */
    public String getTitle() {
      return ((title != null && title.trim().length() > 0) ? title.trim() :
              ((text != null && text.trim().length() > 0) ? 
               text.trim() : null));
    }

    /**
     * Falls back to htmlUrl when url is null or blank.
     */
    public String getUrl() {
      return ((url != null && url.trim().length() > 0) ? url.trim() : 
              ((htmlUrl != null && htmlUrl.trim().length() > 0) ? 
               htmlUrl : 
               null));
    }

    public String getDesc() {
      return description;
    }

    /**
     * Reuses the cached item while it is still referenced; otherwise it creates one titled with
     * getTitle.
     */
    public EnhancedItemBase getEnhancedListElement() {
      OpmlItem e = null;
      if (enhancedItem != null) {
        e = (OpmlItem)enhancedItem.get();
      }
      if (e == null) {
        e = new OpmlItem(this);
        e.setTitle(getTitle());
        enhancedItem = new WeakReference(e);
      }
      return e;
    }
  }

  public static class OpmlCategory implements OpmlObject, Parcelable {

	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
	    // readParcelable restores each entry as the class that writeParcelable recorded, so nested
	    // categories and podcasts both come back. Parents are not restored.
	    public Object createFromParcel(Parcel source) {
	    	OpmlCategory cat = new OpmlCategory();
	    	cat.isRoot = source.readInt() != 0;
	    	cat.name = source.readString();
	    	int numPodcasts = source.readInt();
	    	for (int i = 0; i < numPodcasts; i++) {
	    		cat.podcasts.addElement(source.readParcelable(OpmlCategory.class.getClassLoader()));
	    	}
	    	
	    	return cat;
	    }
	    public Object[] newArray(int size) {
	    	return new OpmlCategory[size];
	    }
	 };		
		  
	  public int describeContents() {
		return 0;
	 }
		  
	    
	public void writeToParcel(Parcel dest, int flags) {
	    // The field order here must match createFromParcel: root flag, name, count, then the
	    // entries.
	    dest.writeInt(isRoot ? 1 : 0);
	    dest.writeString(name);
	   
	    int num = getPodcasts().size();
	    dest.writeInt(num);
	    // entries may be podcasts or nested categories
	    for (int i = 0; i < num; i++) {
	    	// The cast holds because both entry types implement Parcelable. Nested categories are
	    	// written recursively.
	    	dest.writeParcelable((Parcelable) getPodcasts().elementAt(i),0);
	    }
	}    
	   
	
	/**
	 * Used by CREATOR, which fills every field from the parcel; parent stays null.
	 */
	private OpmlCategory() {
		super();
	}
	

    private Vector podcasts = new Vector();
    private String name;
    private OpmlCategory parent;
    private boolean isRoot;
    private WeakReference enhancedItem;

    /**
     * A null parent marks the root. The name comes from the podcast's title, or "Untitled
     * Category" when there is none.
     */
    public OpmlCategory(OpmlPodcast p, OpmlCategory parent) {
      this.parent = parent;
      if (parent == null) {
        isRoot = true;
      }
      if (p != null) {
        name = p.getTitle();
      }
      if (name == null) {
        name = "Untitled Category";
      }
    }
    
    public void addPodcast(OpmlPodcast podcast) {
      getPodcasts().addElement(podcast);
    }

    public void addCategory(OpmlCategory category) {
      getPodcasts().addElement(category);
    }

    public boolean isRoot() {
      return isRoot;
    }

    public EnhancedItemBase getEnhancedListElement() {
      OpmlItem e = null;
      if (enhancedItem != null) {
        e = (OpmlItem)enhancedItem.get();
      }
      if (e == null) {
        e = new OpmlItem(this);
        // The "> " prefix sets categories apart from podcasts in the list.
        e.setTitle("> " + name);
        enhancedItem = new WeakReference(e);
      }
      return e;
      
    }

    public String getTitle() {
      return name;
    }

    /**
     * Called when a category's outline closes. Returning the parent makes the reader climb one
     * level.
     */
    public OpmlCategory addSelfToAndReturnParent() {
      parent.addCategory(this);
      return parent;
    }

    /**
     * Returns the live vector, so additions by any caller change this category.
     */
    public Vector getPodcasts() {
      return podcasts;
    }

  }


}
