package net.belrazo.podtrapper.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import net.belrazo.podtrapper.R;
import net.belrazo.podtrapper.app.PodcatcherService;
import net.belrazo.podtrapper.media.Episode;
import net.belrazo.podtrapper.media.Playable;
import net.belrazo.podtrapper.player.PlayerManagerOS;
import net.belrazo.podtrapper.plat.concrete.CentralizedListener;
import net.belrazo.podtrapper.screens.PodcatcherMainScreen;

/**
 * Home screen widget showing the current title with player buttons. The player buttons broadcast
 * CentralizedListener.ACTION_WIDGET with the button's view id, which the running service hands to
 * widgetAction; the title and the icon open the main screen, which also starts the service.
 */
public abstract class PodTrapperWidgetProvider extends AppWidgetProvider {
	/**
	 * Int extra of the ACTION_WIDGET broadcast: the view id of the pressed button.
	 */
	public static final String EXTRA_BUTTON = "net.belrazo.podtrapper.widgets.BUTTON";

	/**
	 * The player buttons; the small layout has only playPause, and RemoteViews skips the ids a
	 * layout lacks.
	 */
	private static final int[] PLAYER_BUTTONS = {
		R.id.beg, R.id.lll, R.id.ll, R.id.playPause, R.id.rr, R.id.rrr, R.id.end
	};

	private static final Object stateLock = new Object();
	/**
	 * What the widgets show: the last state the player manager reported, or "not running" in a
	 * fresh process.
	 */
	private static String stateText = "PodTrapper is not running.";
	private static boolean statePlaying = false;
	private static boolean stateHaveMedia = false;

	public abstract int getLayout();

	public abstract int getPlayPauseImage(boolean playing);

	@Override
	public void onUpdate(Context context, AppWidgetManager manager, int[] appWidgetIds) {
		manager.updateAppWidget(appWidgetIds, buildViews(context));
	}

	/**
	 * Shows the text and play state on every small and large widget. Without media the player
	 * buttons are hidden.
	 */
	public static void updateWidgets(Context context, String text, boolean playing, boolean haveMedia) {
		synchronized (stateLock) {
			stateText = text;
			statePlaying = playing;
			stateHaveMedia = haveMedia;
		}
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		update(context, manager, new PodTrapperWidgetProviderSmall());
		update(context, manager, new PodTrapperWidgetProviderLarge());
	}

	private static void update(Context context, AppWidgetManager manager, PodTrapperWidgetProvider provider) {
		int[] ids = manager.getAppWidgetIds(new ComponentName(context, provider.getClass()));
		if (ids != null && ids.length > 0) {
			manager.updateAppWidget(ids, provider.buildViews(context));
		}
	}

	private RemoteViews buildViews(Context context) {
		String text;
		boolean playing;
		boolean haveMedia;
		synchronized (stateLock) {
			text = stateText;
			playing = statePlaying;
			haveMedia = stateHaveMedia;
		}
		RemoteViews views = new RemoteViews(context.getPackageName(), getLayout());
		views.setTextViewText(R.id.text, text);
		views.setImageViewResource(R.id.playPause, getPlayPauseImage(playing));
		for (int i = 0; i < PLAYER_BUTTONS.length; i++) {
			int id = PLAYER_BUTTONS[i];
			views.setViewVisibility(id, haveMedia ? View.VISIBLE : View.INVISIBLE);
			Intent intent = new Intent(CentralizedListener.ACTION_WIDGET)
				.setPackage(context.getPackageName())
				.putExtra(EXTRA_BUTTON, id);
			views.setOnClickPendingIntent(id, PendingIntent.getBroadcast(context, id, intent,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		}
		views.setOnClickPendingIntent(R.id.text, PendingIntent.getActivity(context, R.id.text,
				mainScreenIntent(context, R.id.text),
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		views.setOnClickPendingIntent(R.id.doPodtrapper, PendingIntent.getActivity(context, R.id.doPodtrapper,
				mainScreenIntent(context, R.id.doPodtrapper),
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		return views;
	}

	/**
	 * The title opens the main screen as SOURCE_WIDGET_TEXT, which goes on to what is playing;
	 * the icon opens the main screen alone.
	 */
	private static Intent mainScreenIntent(Context context, int button) {
		int source = (button == R.id.text) ? PodcatcherMainScreen.SOURCE_WIDGET_TEXT
				: PodcatcherMainScreen.SOURCE_NONE;
		return PodcatcherMainScreen.createIntent(context, source).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	}

	/**
	 * Performs the action of the widget button named by the intent's EXTRA_BUTTON. Play/pause
	 * resumes the last played item when nothing is loaded and does nothing during a call; the seek
	 * buttons act like the playback screen's buttons on what is playing, or else on the unfinished
	 * last played item.
	 */
	public static void widgetAction(PodcatcherService service, Intent intent) {
		int button = intent.getIntExtra(EXTRA_BUTTON, 0);
		PlayerManagerOS manager = service.getPlayerManager();
		int seek;
		boolean forward;
		switch (button) {
		case R.id.playPause:
			if (!service.getCentralizedListener().onCall()) {
				manager.togglePauseWithLastPlayed("Widget play/pause", true);
			}
			return;
		case R.id.text:
		case R.id.doPodtrapper:
			service.startActivity(mainScreenIntent(service, button));
			return;
		case R.id.beg:
			seek = Playable.SEEK_BEGINNING;
			forward = false;
			break;
		case R.id.lll:
			seek = Playable.SEEK_RW_LOTS;
			forward = false;
			break;
		case R.id.ll:
			seek = Playable.SEEK_RW_LITTLE;
			forward = false;
			break;
		case R.id.rr:
			seek = Playable.SEEK_FF_LITTLE;
			forward = true;
			break;
		case R.id.rrr:
			seek = Playable.SEEK_FF_LOTS;
			forward = true;
			break;
		case R.id.end:
			seek = Playable.SEEK_END;
			forward = true;
			break;
		default:
			return;
		}
		Playable p = manager.whatsPlaying();
		if (p == null) {
			p = service.getSettings().getLastPlayed();
			if (p != null && p.isFinishedListening()) {
				p = null;
			}
		}
		// An episode with nothing downloaded has nothing to seek in.
		if (p != null && !(p instanceof Episode && ((Episode) p).getDownloadPercent() == 0)) {
			p.seek(seek, forward);
		}
	}
}
