/*
 * Builds and runs an Android settings screen that edits one podcast's per-feed options and writes
 * them back to the podcast. onCreate only connects to the service. onServiceConnected then
 * resolves the podcast from the intent, builds the fields to suit the podcast's id, adds them and
 * sets up the time and day fields through fieldChanged. save copies every field back into the
 * podcast and persists it. The fields are shared state that the save, the apply menu item and
 * fieldChanged all read, so they can run only after onServiceConnected has built them.
 */
package net.belrazo.podtrapper.screens;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import net.belrazo.podtrapper.app.PodcatcherService;
import net.belrazo.podtrapper.media.Playlist;
import net.belrazo.podtrapper.media.Podcast;
import net.belrazo.podtrapper.media.ref.PodcastRef;
import net.belrazo.podtrapper.screens.settings.ApplyPodcastSettingsScreen;
import net.belrazo.podtrapper.screens.settings.SettingsScreen;
import net.belrazo.podtrapper.ui.EnumFieldObject;
import net.belrazo.podtrapper.ui.HelpBox;
import net.belrazo.podtrapper.ui.HelpMenuItem;
import net.belrazo.podtrapper.ui.MenuItemButton;
import net.belrazo.podtrapper.ui.MyMenuItem;
import net.belrazo.podtrapper.ui.ObjectCheckboxField;
import net.belrazo.podtrapper.ui.PtFieldChangeListener;
import net.belrazo.podtrapper.ui.PtMenu;
import net.belrazo.podtrapper.ui.PtNumericChoiceField;
import net.belrazo.podtrapper.ui.YesNoField;
import net.belrazo.podtrapper.ui.widgets.EnumField;
import net.belrazo.podtrapper.ui.widgets.FieldWrapper;
import net.belrazo.podtrapper.ui.widgets.PtEditField;
import net.belrazo.podtrapper.ui.widgets.PtLabelField;
import net.belrazo.podtrapper.ui.widgets.PtPasswordEditField;
import net.belrazo.podtrapper.ui.widgets.PtReadOnlyEditField;
import net.belrazo.podtrapper.ui.widgets.PtSeparatorField;
import net.belrazo.podtrapper.ui.widgets.PtTimeField;
import net.belrazo.util.SU;
import net.belrazo.util.Utilities;

public class EditPodcastScreen extends SettingsScreen implements PtFieldChangeListener {
  private Podcast podcast = null;
  
  /**
   * Copied from the podcast once the service connects: 0 marks a new podcast, -1 the default
   * settings and any other value an existing feed; onCreateMenu uses it to pick the help topic.
   */
  private int id;
  private PodcatcherService service;
  
  private PtEditField  nameField;
  private FieldWrapper urlField;
  private PtEditField userField;
  private PtPasswordEditField passField;
  private PtNumericChoiceField toKeepField;
  PtNumericChoiceField playbackPriority;
  PtNumericChoiceField viewPriority;
  
  PtNumericChoiceField newToDownload;
  /**
   * Set only for id 0; save then rejects the podcast if it is already listed and otherwise fetches
   * it right after saving.
   */
  private boolean isNew = false;
  YesNoField impersItunes;
  YesNoField deleteWhenFinished;
  YesNoField downloadMore;
  PtEditField  tagsField;
  
  EnumField downloadOrderMode;
  EnumField allowedTypes;
  
  EnumField wifiDownloads;
  EnumField desktopDownloads;
  EnumField otaDownloads;
  
  EnumField downloadOnlyWhileCharging;
  
  EnumField updateInterval;
  EnumField day;
  PtTimeField when;
  EnumField matchMode;
  
  /**
   * Holds one ObjectCheckboxField per playlist, in the manager's order, each carrying its
   * Playlist; getAutoAddPlaylists reads the checked ones.
   */
  Vector playlistCheckboxes = new Vector();
  
  PtReadOnlyEditField nextUpdate;
  PtReadOnlyEditField lastUpdate;
  
  /**
   * Wraps the podcast in a parcelable PodcastRef under the "podcast" extra, which
   * onServiceConnected turns back into a Podcast.
   */
  public static Intent createIntent(Context context, Podcast p) {
    Intent i = new Intent().setClass(context, EditPodcastScreen.class);
    i.putExtra("podcast", new PodcastRef(p));
    return i;
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // No fields exist yet; they are all built in onServiceConnected, once the service is
    // available.
    connectToService();
  }
  
  /**
   * Keeps the default-podcast help dialog to one showing per screen instance, even if the service
   * connects again.
   */
  private boolean helpShown = false;
  
  /**
   * Runs on the service's background processor and opens ApplyPodcastSettingsScreen with the
   * current, possibly unsaved field values; the URL, login, name, iTunes, duplicate-match and day
   * fields are not among the values passed.
   */
  private MyMenuItem applyToExisting = new MyMenuItem("Apply To Other Podcasts", (short) 150, 2) {
    @Override
    public void myRun() {
      service.getBgProcessor().addTask(new Runnable() {
        @Override
        public void run() {
          startActivity(ApplyPodcastSettingsScreen.createIntent(EditPodcastScreen.this, 
              toKeepField.getSelectedValue(), 
              playbackPriority.getSelectedValue(),
              viewPriority.getSelectedValue(), 
              newToDownload.getSelectedValue(),
              updateInterval.getValue(),
              getAutoAddPlaylists(),
              when.getMillisAfterMidnight(),
              downloadMore.getBoolValue(),
              deleteWhenFinished.getBoolValue(),
              downloadOrderMode.getValue(),
              allowedTypes.getValue(),
              wifiDownloads.getValue(),
              desktopDownloads.getValue(),
              otaDownloads.getValue(),
              downloadOnlyWhileCharging.getValue(),
              tagsField.getText()
          ));
        }
      });
    }
  };
  
  @Override
  protected void onCreateMenu(PtMenu m) {
    super.onCreateMenu(m);
    if (id == -1) {
      m.add(new HelpMenuItem(this, "defaultpodcast"));
    } else {
      m.add(new HelpMenuItem(this, "editpodcast"));
    }
    m.add(applyToExisting);
  }

  @Override
  protected void onContextMenu(Object context, PtMenu m) {
    super.onContextMenu(context, m);
  }
  
  @Override
  protected void onServiceConnected(PodcatcherService service) {
    
    
    
    // Stored first because the menu item, save and the playlist lookup below all go through this
    // service.
    this.service = service;
    
    super.onServiceConnected(service);

    podcast = ((PodcastRef) getIntent().getParcelableExtra("podcast")).getPodcast(service);
    this.id = podcast.getId();

    // Shows the help box only when editing the default podcast, and only on the first connection.
    if (!helpShown && podcast.equals(service.getPodcastManager().getDefaultPodcast())) {
      HelpBox.displayHelpDialog(this, service, 5);
    }
    helpShown = true;
    
    // id 0 is a new podcast, -1 the default podcast settings
    if (this.id == 0) {
      setTitle("New podcast");
      urlField = new PtEditField(this, "URL:", "");
      userField = new PtEditField(this, "Username:", "");
      passField = new PtPasswordEditField(this, "Password:", "");
      isNew = true;
    } else if (this.id == -1) {
      setTitle("Default podcast");
      
    } else {
      setTitle(podcast.getDisplayTitle());

      // When the feed already has episodes, the URL is shown read-only and the name becomes
      // editable; when it has none, the URL stays editable and no name field is built.
      if (podcast.getEpisodes().size() > 0) {
        String url = podcast.getUrl();
        urlField = new PtReadOnlyEditField(this, "URL: ", url);
        String n = podcast.getDisplayTitle();
        nameField = new PtEditField(this, "Name: ", n);
      } else {
        String url = podcast.getUrl();
        urlField = new PtEditField(this, "URL:", url);
      }
      String un = podcast.getUsername();
      String pa =  podcast.getPassword();
      // A null username or password is shown as an empty field; save turns an empty username back
      // into null for both.
      if (un == null) { un = ""; }
      userField = new PtEditField(this, "Username:", un);
      if (pa == null) { pa = ""; }
      passField = new PtPasswordEditField(this, "Password:", pa);
      boolean itunes = podcast.getImpersonateItunes();
      impersItunes = new YesNoField(this, "Impersonate iTunes: ", itunes);
      
      long loup = podcast.getLastUpdatedMillis();
      String laStr = Utilities.localDateTimeAsRelativeString(new Date(loup));
      lastUpdate = new PtReadOnlyEditField(this, "Last update: ", laStr);
      String updString;
      // A manually updated podcast shows "Manual Only" instead of a computed next-update time.
      if (podcast.isManualUpdated()) {
        updString = "Manual Only";
      } else {
        long nup = podcast.nextUpdateMilis();
        updString = Utilities.localDateTimeAsRelativeString(new Date(nup));
      }
      nextUpdate = new PtReadOnlyEditField(this, "Next update: ", updString);
    }
    
    
    String s = podcast.getTags();
    if (s == null) s = SU.EMPTY;
    tagsField = new PtEditField(this, "Tags: ", s); 
    // The keep list starts at 1, while the auto-download list below also offers 0.
    int[] temp = new int[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 15, 20, 25, 30, 50, 75, 100, 150, 200, 250, 500, 1000};
    int onPhone = podcast.getNumToKeep();
    toKeepField = new PtNumericChoiceField(this, "Downloaded episodes to keep: ", temp, onPhone);
    temp = new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 15, 20, 25, 30, 50, 75, 100, 150, 200, 250, 500, 1000};
    onPhone = podcast.getAutoDownloadNum();
    newToDownload = new PtNumericChoiceField(this, "Max to auto-download: ", temp, onPhone);
    
    EnumFieldObject[] fo = new EnumFieldObject[] {new EnumFieldObject("New episodes, oldest first", 1),
        new EnumFieldObject("New episodes, newest first", 0),
        new EnumFieldObject("Old episodes, oldest first", 2)};
    // The display order differs from the stored codes, so each entry carries its code, e.g.
    // "newest first" is 0.
    downloadOrderMode = EnumField.build(this, "Download order: ", fo, podcast.getDownloadOrderMode());
    // bit flags: 1 = video, 2 = audio, 4 = other
    fo = new EnumFieldObject[] {new EnumFieldObject("Audio,Video,Other", 7),
        new EnumFieldObject("Audio,Video", 3),
        new EnumFieldObject("Audio,Other", 6),
        new EnumFieldObject("Video,Other", 5),
        new EnumFieldObject("Audio", 2),
        new EnumFieldObject("Video", 1),
        new EnumFieldObject("Other", 4)};
    // Each combination is the sum of its flags, e.g. Audio,Video = 2 + 1 = 3 and all three = 7.
    allowedTypes = EnumField.build(this, "Download Types: ", fo, podcast.getAllowedDownloadTypes());
    // -1 defers to the global setting; one array is shared by the wifi, desktop and cellular
    // fields.
    fo = new EnumFieldObject[] {new EnumFieldObject("Use Global Setting", -1),
        new EnumFieldObject("No", 0),
        new EnumFieldObject("Updates only", 1),
        new EnumFieldObject("Yes", 3),
    };
    wifiDownloads = EnumField.build(this, "Allow downloads over wifi:", fo, podcast.getWifiDownloadWhat());
    desktopDownloads = EnumField.build(this, "Allow downloads through desktop:", fo, podcast.getDesktopDownloadWhat());
    otaDownloads = EnumField.build(this, "Allow downloads over cellular:", fo, podcast.getOtaDownloadWhat());
    
    fo = new EnumFieldObject[] {new EnumFieldObject("Use Global Setting", -1),
        new EnumFieldObject("No", 0),
        new EnumFieldObject("Yes", 1),
    };
    downloadOnlyWhileCharging = EnumField.build(this, "Only download when charging: ", fo, podcast.getDownloadWhileCharging());
    int active = podcast.getPlaybackPriority();
    // Offers values 1 to 30 in steps of 1 and takes an index as the start, so a stored priority of
    // 5 selects index 4, i.e. the value 5.
    playbackPriority = new PtNumericChoiceField(this, "Playback priority: ", 1, 30, 1, active - 1);
    active = podcast.getViewPriority();
    viewPriority = new PtNumericChoiceField(this, "View order: ", 1, 30, 1, active - 1);
    
    fo = new EnumFieldObject[] {new EnumFieldObject("URL", 0),
        new EnumFieldObject("Title", 1),
    };
    matchMode = EnumField.build(this, "Match duplicates by: ", fo, podcast.getDuplicateMatchMode());
    
    
    
    
    boolean delVal = podcast.getDeleteAfterListening();
    deleteWhenFinished = new YesNoField(this, "Delete after listening: ", delVal);
    delVal = podcast.getDownloadMoreAfterDelete();
    downloadMore = new YesNoField(this, "Download More After Delete: ", delVal);
    
    // A box starts checked when the podcast's auto-add list contains that playlist.
    Vector /*<Playlist>*/ allList = service.getPodcastManager().getPlaylists();
    Vector /*<Playlist>*/ includeList = podcast.getAutoAddToPlaylists();
    for (int i = 0; i < allList.size(); i++) {
      Playlist p = (Playlist) allList.elementAt(i);
      String name = p.getName();
      boolean val = includeList.contains(p);
      ObjectCheckboxField poc = new ObjectCheckboxField(this, name, p, val);
      playlistCheckboxes.addElement(poc);
    }
    
    
    
    
    // The intervals are in milliseconds: Daily is 86,400,000, Twice Weekly 3.5 days or
    // 302,400,000, and Weekly 604,800,000, which still fits the int used by EnumField (hence the
    // cast below).
    fo = new EnumFieldObject[] {new EnumFieldObject("Hourly", 60 * 60 * 1000),
        new EnumFieldObject("Four Times Daily", 6 * 60 * 60 * 1000),
        new EnumFieldObject("Twice Daily", 12 * 60 * 60 * 1000),
        new EnumFieldObject("Daily", 24 * 60 * 60 * 1000),
        new EnumFieldObject("Every 2 Days", 2 * 24 * 60 * 60 * 1000),
        new EnumFieldObject("Twice Weekly", 3 * 24 * 60 * 60 * 1000 + 12 * 60 * 60 * 1000),
        new EnumFieldObject("Weekly", 7 * 24 * 60 * 60 * 1000),
        new EnumFieldObject("Manual Only", 0)
    };
    updateInterval = EnumField.build(this, "Update Frequency: ", fo, (int)podcast.getUpdateInterval());
    // Registering this screen makes every change of frequency re-run fieldChanged, which shows or
    // hides the time and day fields.
    updateInterval.setChangeListener(this);
    
    // These fields exist only in some modes; the default podcast has none of them, and only an
    // existing feed that has episodes has a name field.
    if (urlField != null) addField(urlField);
    if (nameField != null) addField(nameField);
    if (userField != null) addField(userField);
    if (passField != null) addField(passField);
    addField(tagsField);                                        
    addField(toKeepField);
    addField(newToDownload);
    if (impersItunes != null) addField(impersItunes);
    addField(downloadOrderMode);
    addField(allowedTypes);
    addField(wifiDownloads);
    addField(desktopDownloads);
    addField(otaDownloads);
    addField(downloadOnlyWhileCharging);
    addField(playbackPriority);
    addField(viewPriority);
    addField(matchMode);
    addField(deleteWhenFinished);
    addField(downloadMore);
    addField(new PtLabelField(this,"Auto Add to Playlists:"));
    for (int i = 0; i < playlistCheckboxes.size(); i++) {
      addField((ObjectCheckboxField) playlistCheckboxes.elementAt(i));
    }
    addField(updateInterval);
    // Only an existing podcast has last- and next-update values to show.
    if (nextUpdate != null && lastUpdate != null) {
      addField(new PtSeparatorField(this));
      addField(lastUpdate);
      addField(nextUpdate);
    }
    
    
    // The time field starts at the local hour and minute of the next scheduled update; neither it
    // nor the day field is added here, because fieldChanged places them.
    long whenVal = calcTimeMillis(podcast.nextUpdateMilis());
    int hours = Utilities.millisSinceMidnightToHours(whenVal);
    int mins = Utilities.millisSinceMidnightToMins(whenVal);
    when = new PtTimeField(this, "   at:", hours, mins);
    fo = new EnumFieldObject[] {new EnumFieldObject("Sunday", 1),
        new EnumFieldObject("Monday", 2),
        new EnumFieldObject("Tuesday", 3),
        new EnumFieldObject("Wednesday", 4),
        new EnumFieldObject("Thursday", 5),
        new EnumFieldObject("Friday", 6),
        new EnumFieldObject("Saturday", 7),
    };
    day = EnumField.build(this, "   on:", fo, podcast.getUpdateDayOfWeek());
    
    // Lays out the time and day fields for the stored frequency; the field argument is ignored.
    fieldChanged(updateInterval, 0);
    
    addField(new MenuItemButton(this, applyToExisting));
  }
  
  @Override
  public String save() {

    // The read-only URL field is unwrapped separately from the editable one, so whichever type was
    // built is read.
    if (urlField != null) {
      if (urlField instanceof PtReadOnlyEditField) {
        podcast.setUrl(((PtReadOnlyEditField) urlField).getText());
      } else if (urlField instanceof PtEditField) {
        podcast.setUrl(((PtEditField) urlField).getText().toString());
      }
    }
    if (userField != null) {
      // The password is stored only with a non-blank username; with a blank one, both are cleared.
      String un = userField.getText().toString().trim();
      String pa = passField.getText().toString();
      if (un.length() > 0) {
        podcast.setUsername(un);
        podcast.setPassword(pa);
      } else {
        podcast.setUsername(null);
        podcast.setPassword(null);
      }
    }

    if (nameField != null) {
      podcast.setName(nameField.getText().toString());
    }
    if (impersItunes != null) podcast.setImpersonateItunes(impersItunes.getBoolValue());
    podcast.setTags(tagsField.getText());
    podcast.setNumToKeep(toKeepField.getSelectedValue());
    podcast.setPlaybackPriority(playbackPriority.getSelectedValue());
    podcast.setViewPriority(viewPriority.getSelectedValue());
    podcast.setAutoDownloadNum(newToDownload.getSelectedValue());
    podcast.setDownloadOrderMode(downloadOrderMode.getValue());
    podcast.setAllowedDownloadTypes(allowedTypes.getValue());
    podcast.setWifiDownloadWhat(wifiDownloads.getValue());
    podcast.setDesktopDownloadWhat(desktopDownloads.getValue());
    podcast.setOtaDownloadWhat(otaDownloads.getValue());
    podcast.setDownloadWhileCharging(downloadOnlyWhileCharging.getValue());
    podcast.setUpdateInterval(updateInterval.getValue());
    podcast.setUpdateDayOfWeek(day.getValue());
    podcast.setAutoAddToPlaylists(getAutoAddPlaylists());
    podcast.setDuplicateMatchMode(matchMode.getValue());
    podcast.setDownloadMoreAfterDelete(downloadMore.getBoolValue());
    podcast.setDeleteAfterListening(deleteWhenFinished.getBoolValue());

    // Returns null on success or a message when a new podcast is already listed; in that case the
    // setters above have already changed the podcast object, and only the update time, the altered
    // mark, the save and the first fetch are skipped.
    String ret = null;
    if (isNew && service.getPodcastManager().getPodcasts().contains(podcast)) {
      ret = "This podcast is already in your list!";
    } else {
      long hours = when.getMillisAfterMidnight();
      podcast.setUpdateTime(hours);
      service.getPodcastManager().setPodcastAltered(podcast);
      podcast.save();
      if (isNew) {
        // A newly added podcast is fetched straight away.
        podcast.update(true);
      }
    }
    return ret;
  }
  
  /**
   * Returns the Playlist objects of the checked boxes in display order, or an empty vector if none
   * are checked.
   */
  private Vector getAutoAddPlaylists() {
    Vector ret = new Vector();
    for (int i = 0; i < playlistCheckboxes.size(); i++) {
      if (((ObjectCheckboxField) playlistCheckboxes.elementAt(i)).getChecked()) {
        ret.addElement(((ObjectCheckboxField) playlistCheckboxes.elementAt(i)).getObject());
      }
    }
    return ret;
  }
  
  /**
   * Reduces a timestamp to milliseconds after local midnight, keeping hour and minute and dropping
   * seconds, e.g. 14:37:20 gives 14 × 3,600,000 + 37 × 60,000 = 52,620,000.
   */
  private static long calcTimeMillis(long date) {
    Date d = new Date(date);
    Calendar c = Calendar.getInstance();
    c.setTime(d);
    long ret = 0;
    ret += c.get(Calendar.HOUR_OF_DAY) * (long) (1000 * 60 * 60);
    ret += c.get(Calendar.MINUTE) * (long) (1000 * 60);
    return ret;
  }
  
  /**
   * Any exception from the superclass is ignored, so fieldChanged can remove the time and day
   * fields whether or not they are currently shown.
   */
  @Override
  public void removeField(FieldWrapper field) {
    try {
      super.removeField(field);
    } catch (Exception e) {
      
    }
    
  }
  
  /**
   * Moves newField to sit just after the field `after`, found by identity; it is first removed if
   * present, so it is never added twice.
   */
  private void addFieldAfter(FieldWrapper newField, FieldWrapper after) {
    int count = this.getFieldCount();
    int pos = -1;
    boolean contained = false;
    for (int i = 0; i < count; i++) {
      FieldWrapper  f = this.getFieldAt(i);
      if (f == newField) {
        contained = true;
        break;
      }
    }
    if (contained) removeField(newField);
    count = getFieldCount();
    for (int i = 0; i < count; i++) {
      FieldWrapper  f = this.getFieldAt(i);
      if (f == after) {
        pos = i + 1;
      }
    }
    
    // When `after` is missing (pos -1) or is the last field (pos equals count), newField is
    // appended at the end instead.
    if (pos != -1 && pos != count) {
      addField(newField, pos);
    } else {
      addField(newField);
    }
    
    
  }

  /**
   * Ignores its arguments and uses only the current frequency: Daily shows the time field, Weekly
   * shows the time and then the day, and any other interval, Twice Weekly included, hides both.
   */
  @Override
  public void fieldChanged(FieldWrapper field, int context) {
    if (updateInterval.getValue() == (24L * 60L * 60L * 1000L)) {
      addFieldAfter(when, updateInterval);
      removeField(day);
    } else if (updateInterval.getValue() == (7L * 24L * 60L * 60L * 1000L)) {
      addFieldAfter(when, updateInterval);
      addFieldAfter(day, when);
    } else {
      removeField(when);
      removeField(day);
    }
  }
}
