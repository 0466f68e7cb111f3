/*
 * Runs an audio playlist screen. It builds the playlist from resource arrays, or loads and expands
 * it through Audio599626_PlaylistManager, shows it in a RecyclerView, and drives playback by
 * sending intents to a bound AudioService. onStart binds AudioService and AudioCacheService and
 * registers four local broadcast receivers, and onStop saves, unbinds and unregisters them.
 * Broadcasts from the services and the manager refresh the seek bar, title, buttons and rows.
 * Context-menu groups start downloads, track-info dialogs, sharing and ringtone setting.
 * CacheSyncTask reconciles cache entries with files and playback state off the main thread.
 */
package com.zalnovik.rachid.androapp2020;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Handles its own transport and mode buttons through onClick, and row clicks and row context menus
 * through the two PlaylistAdapter listener interfaces. refreshPlaylistView registers this activity
 * as both adapter listeners when it creates the adapter.
 */
public class Audio599626 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter.ItemClickListener {

	private static boolean debugEnabled;
	/**
	 * Shared by every instance of the screen; isParentReachable asks it whether the parent screen
	 * can be reached.
	 */
	private static AndromoActivity.ParentNavigation activityHelper;

	static {
		debugEnabled = true;
		activityHelper = new AndromoActivity.ParentNavigation();
	}

	protected RecyclerView recyclerView;
	/**
	 * Kept so that refreshPlaylistView can restore the saved scroll position, savePlaybackState
	 * can read the first fully visible row, and the goto-current-track action can scroll.
	 */
	protected LinearLayoutManager layoutManager;
	/**
	 * Each receiver field is non-null exactly while it is registered. onStart creates and
	 * registers a receiver only when its field is null, and onStop unregisters it and sets the
	 * field back to null, so repeated onStart calls never register a receiver twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * serviceBound is set when the connection reports the service and cleared on disconnect or in
	 * onStop. serviceBinding is set before each bindService call, so onStart does not issue a
	 * second bind while one is still pending.
	 */
	private boolean serviceBound;
	private boolean serviceBinding;
	/**
	 * These feature switches are all set to true in the constructor. They decide which
	 * context-menu entries appear and whether the share action stays in the options menu.
	 */
	private boolean ringtoneEnabled;
	private boolean notificationEnabled;
	private boolean alarmEnabled;
	private boolean shareEnabled;
	private boolean shareMenuEnabled;
	/**
	 * Stays -1 until onCreate fills it from AppNames.getDefaultResId. Both share paths use it for
	 * their fallback text when there is no track to describe.
	 */
	int appNameResId;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist is
	 * expandable and is carried across recreation as NeedRefreshAction.
	 */
	private boolean needRefreshAction;
	/**
	 * Null until the connection delivers the service, and set back to null in onDestroy. Every use
	 * in this class tests it for null first, directly or through isPlayingCurrent.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private ServiceConnection audioServiceConnection;
	private ServiceConnection cacheServiceConnection;
	private AudioCacheListener cacheListener;
	private boolean cacheBound;
	/**
	 * At most one pass runs at a time, because syncCache cancels the previous task before starting
	 * another and onStop cancels it too.
	 */
	private CacheSyncTask cacheSyncTask;
	private BlinkTimer blinkTask;
	private Runnable progressRunnable;
	private boolean blinkVisible;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	/**
	 * Mirrors the last text passed to setTrackTitle. Several paths compare it with the no_track
	 * string before they overwrite or blank the title.
	 */
	private String statusText;
	/**
	 * Null until onCreate builds it from resources or a manager broadcast delivers it. Handlers
	 * check it before use because broadcasts and clicks can arrive before it exists.
	 */
	private Playlist playlist;
	private boolean playlistExpandable;
	/**
	 * showingTrackInfo is true while dialog 2 is up. pendingTrackItem is the item whose details
	 * dialog 3 is fetching, and trackInfoTask is the running loader, which is cancelled when
	 * dialog 3 is cancelled or the activity is destroyed.
	 */
	boolean showingTrackInfo;
	AudioItem pendingTrackItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Compared by isDifferentFromLast. A live stream whose uri equals it skips the remote lookup
	 * and shows empty statistics. It is saved and restored under the key LastBad7Html.
	 */
	volatile String lastBadHtml;
	/**
	 * These fields hold the content of dialog 2. onPrepareDialog reads them and
	 * onSaveInstanceState stores them, so the dialog can be rebuilt after recreation without a new
	 * lookup.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoDialogView;
	/**
	 * Records a refresh animation requested before the options menu existed, so that
	 * onCreateOptionsMenu can start it later.
	 */
	private boolean startProgressWhenReady;
	private LocalBroadcastManager localBroadcastManager;
	private boolean playOnConnect;
	private int toolbarColor;
	private boolean retainingConfig;
	private MenuItem refreshMenuItem;
	/**
	 * Both are -1 when no ringtone request is waiting. They carry the menu group and track index
	 * across the permission dialogs and the system settings screen.
	 */
	private int pendingPermissionGroup;
	private int pendingPermissionTrackIndex;
	/**
	 * Read again from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType;
	private Toast toast;
	/**
	 * The active tint colours the transport buttons and texts, and the inactive tint colours the
	 * shuffle and repeat indicators when they are off. applyThemeColors derives both.
	 */
	private int activeTint;
	private int inactiveTint;
	/**
	 * Built with the activity, so it posts to the looper thread the activity was created on.
	 * Loader callbacks use it to swap dialogs on that thread.
	 */
	private final Handler handler;
	private int displayRotation;
	/**
	 * The track index from the AutoPlayTrack intent extra, or -1. Whichever of the connection
	 * callback or refreshPlaylistView first finds both the playlist and the service uses it and
	 * resets it to -1.
	 */
	private int autoPlayTrackIndex;

	public Audio599626() {
		appNameResId = -1;
		pendingPermissionGroup = -1;
		pendingPermissionTrackIndex = -1;
		playerType = PlayerType.STREAM;
		toast = null;
		// Both tints start at the same fixed value. applyThemeColors, called at the end of
		// onCreate, replaces them from the toolbar theme or the accent colour.
		activeTint = -536870913;
		inactiveTint = -536870913;
		serviceBound = false;
		serviceBinding = false;
		ringtoneEnabled = true;
		notificationEnabled = true;
		alarmEnabled = true;
		shareEnabled = true;
		shareMenuEnabled = true;
		blinkVisible = false;
		handler = new Handler();
		displayRotation = -1;
		autoPlayTrackIndex = -1;
		// The binding callbacks. The audio connection reconciles this screen's playlist with
		// whatever the service already holds, and the cache connection starts a sync pass.
		audioServiceConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName componentName, IBinder serviceBinder) {
				// The binder carries a reference that is read with get(). The code checks
				// audioService for null before each use below, and updateFromService checks it as
				// well.
				audioService = (AudioService) ((ServiceBinder) serviceBinder).reference.get();
				serviceBound = true;
				// Runs before the playlist hand-over below, so isPlayingCurrent is judged against
				// the list the service held at the moment of connection.
				updateFromService();
				// A paused session that belongs to this screen gets the blinking time display
				// back, the same effect the Paused state broadcast has.
				if (audioService != null && isPlayingCurrent() &&
				        audioService.getPlayerState() == AudioService.PlayerState.Paused) {
					startBlink();
				}
				if (playlist != null && audioService != null) {
					Playlist serviceList = audioService.getPlaylist();
					// There are three cases. If the service holds a non-empty list that isSameAs
					// ours, the screen adopts the service's instance so both share one cursor. If
					// the service holds nothing or an empty list, it receives ours. If it holds a
					// different non-empty list, that list is left untouched.
					if (serviceList != null && serviceList.size() != 0) {
						if (playlist.isSameAs(serviceList)) {
							playlist = serviceList;
							// The same reset of startPosition and autoplay is done in other places
							// before the service is handed a playlist or asked to play.
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(serviceList);
							}
						}
					} else {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
					}
					// The AutoPlayTrack extra takes priority over playOnConnect. Each is cleared
					// once used, so a later reconnect does not start the track again.
					if (autoPlayTrackIndex >= 0) {
						playTrack(autoPlayTrackIndex);
						autoPlayTrackIndex = -1;
						playOnConnect = false;
					} else if (playOnConnect) {
						playTrack(0);
						playOnConnect = false;
					}
				}
				updateModeIcons();
			}

			@Override
			public final void onServiceDisconnected(ComponentName comp) {
				// Only the flag is cleared; audioService keeps its last value until onDestroy sets
				// it to null.
				serviceBound = false;
			}
		};
		cacheServiceConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName comp, IBinder service) {
				audioCacheService = (AudioCacheService) ((ServiceBinder) service).reference.get();
				cacheBound = true;
				// The service is switched to the shared audio_cache.dat file and then asked to
				// load this screen's own cache data file. syncCache runs now in case the playlist
				// is already present, and runs again when AudioCacheServiceReceiver gets the
				// LOADED broadcast.
				audioCacheService.changeFile("audio_cache.dat");
				audioCacheService.requestLoad("Audio599626_cache.dat");
				syncCache();
			}

			@Override
			public final void onServiceDisconnected(ComponentName comp) {
				cacheBound = false;
				// The cache listener is dropped together with the binding, so nothing keeps a
				// listener for a service that is gone.
				cacheListener = null;
			}
		};
		// Each tick flips currentTimeView between visible and invisible, and blinkVisible holds
		// the state for the next tick. resetCurrentTimeBlink stops the timer and forces the view
		// visible, so stopping never leaves the time hidden.
		blinkTask = new BlinkTimer(new Runnable() {
			@Override
			public final void run() {
				if (currentTimeView != null) {
					currentTimeView.setVisibility(
						(blinkVisible ? View.VISIBLE : View.INVISIBLE)
					);
					blinkVisible = !blinkVisible;
				}
			}
		});
		// Posts itself again on the seek bar one second later for as long as the service reports
		// playing, so the chain ends by itself once playback pauses or stops. updateFromService
		// starts the chain.
		progressRunnable = new Runnable() {
			@Override
			public final void run() {
				if (audioService == null) {
					return;
				}
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					// A position of -1 is passed to the seek bar unchanged, but the label shows
					// 0:00 instead of formatting it.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
			}
		};
	}

	/**
	 * Builds the text that is shared for one item. For example, title Song, artist Ann, no album
	 * and year 1999 give "Song (Ann, 1999)", and title Song with only album Live gives "Song
	 * (Live)". A shareable item then gets a space and its uri appended. With no title the uri
	 * alone is used, and with neither the description is empty. The result is always wrapped by
	 * the listening_to string.
	 */
	private String describeTrack(AudioItem item) {
		String description = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// The parentheses are added only when at least one of artist, album or year is
				// non-empty; a bare title passes through unchanged.
				if (hasArtist || hasAlbum || hasYear) {
					String text = title + " (";
					if (hasArtist) {
						text = text + artist;
						if (hasAlbum) {
							text = text + ", " + album;
						}
						if (hasYear) {
							text = text + ", " + year;
						}
					} else if (!hasAlbum) {
						if (hasYear) {
							text = text + year;
						}
					} else {
						text = text + album;
						if (hasYear) {
							text = text + ", " + year;
						}
					}
					title = text + ")";
				}
				// For a shareable item the uri follows the title after one space. If the title
				// were empty, the uri would stand alone with no leading space.
				description = item.isShareable() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					description = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, description);
	}

	/**
	 * onCreate passes 0 when the track-info dialog is showing or pending.
	 */
	private void refreshPlaylist(long maxAgeMillis) {
		// The manager service loads the named JSON file. The result comes back through
		// PlaylistManagerReceiver, which adopts a loaded list, or calls expandPlaylist when the
		// list was not loaded.
		Intent intent = new Intent("com.zalnovik.rachid.androapp2020.Audio599626.PlaylistManager.action.LOAD", null, this,
		                           Audio599626_PlaylistManager.class);
		intent.putExtra("com.zalnovik.rachid.androapp2020.PlaylistManager.extra.FILENAME", "Audio599626_playlist.json");
		intent.putExtra("com.zalnovik.rachid.androapp2020.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Fills the dialog 2 fields for a live stream, either from the looked-up stream info or, when
	 * there is none, from the item alone.
	 */
	private void fillStreamTrackInfo(AudioItem item, StreamInfo info) {
		String shoutcastText;
		// StreamInfo.empty() is compared by identity and marks a lookup that was skipped or gave
		// nothing. In that case only the item title is shown and the statistics section is left
		// empty.
		if (info != null && info != StreamInfo.empty()) {
			String newline = System.getProperty("line.separator");
			// With a song title such as Night Mix, the dialog title becomes the item title, one
			// blank line, and then Night Mix. An empty song title leaves just the item title.
			trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + newline + newline + info.getSongTitle() : item.title;
			// The statistics text is five lines joined by the platform line separator: online or
			// offline status, current and unique listeners, peak listeners, maximum listeners, and
			// bitrate.
			shoutcastText = new StringBuilder()
			    .append(getString(info.status != 0 ? R.string.metadata_status_online
			                      : R.string.metadata_status_offline)).append(newline)
			    .append(getString(R.string.metadata_current_listeners,
			                      info.currentListeners, info.uniqueListeners)).append(newline)
			    .append(getString(R.string.metadata_peak_listeners,
			                      info.peakListeners)).append(newline)
			    .append(getString(R.string.metadata_max_listeners,
			                      info.maxListeners)).append(newline)
			    .append(getString(R.string.metadata_bitrate,
			                      info.bitrate)).toString();
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		// Artist, album and year are blanked for streams, so onPrepareDialog hides those three
		// sections.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Called with the result of a stream lookup. The task and the pending item are cleared at
	 * once, so the cancel listener of dialog 3 has nothing left to cancel. The dialog swap itself
	 * is posted through handler.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo info) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// removeDialog(3) discards the progress dialog, so the next request creates a
					// fresh one. showDialog(2) then runs onPrepareDialog, which reads the fields
					// that were just filled.
					removeDialog(3);
					fillStreamTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isDifferentFromLast(item.uri);
				}
			});
		}
	}

	// The steps and fields of the ...TrackDetailsCallback and ...NoTrackDetailsRunnable classes, which
	// nothing calls, and nothing reads these three fields. onPrepareDialog(2) shows the trackInfo* fields.
	String infoGenre;
	String infoComment;
	String infoFileName;

	/**
	 * Blanks all six dialog 2 fields in one chained assignment, so every optional section is
	 * hidden until new data arrives.
	 */
	static void clearTrackInfo(Audio599626 activity) {
		activity.trackInfoTitle = activity.trackInfoArtist = activity.trackInfoAlbum = activity.trackInfoYear =
		    activity.trackInfoShoutcast = activity.trackInfoDescription = "";
	}

	static void refreshTrackInfo(Audio599626 activity) {
		// Nothing to do: onPrepareDialog(2) fills the dialog from the trackInfo* fields when it shows.
	}

	/**
	 * Resets the remembered scroll offset, so the next dialog 2 opens at the top instead of where
	 * the last one was left.
	 */
	static void prepareTrackInfoDialog(Audio599626 activity) {
		activity.trackInfoScrollY = 0;
	}

	/**
	 * SEQUENTIAL resets the drawable and uses the inactive tint. SHUFFLE keeps the current
	 * drawable and uses the active tint. Any other value gets the default drawable with the
	 * inactive tint. The button is absent when the controls stub did not inflate.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton button = findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int color;
			switch (shuffleMode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveTint;
					break;
				case SHUFFLE:
					color = activeTint;
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					return;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies a shuffle mode to both lists, then refreshes the icon, saves the choice and shows
	 * the message. The local playlist is shuffled again every time SHUFFLE is chosen, even if it
	 * was already shuffled.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist serviceList;
		if (audioService != null) {
			serviceList = audioService.getPlaylist();
		} else {
			serviceList = null;
		}
		if (serviceList != null) {
			serviceList.shuffleMode = shuffleMode;
			// The service's list is shuffled only when isIdenticalTo does not report it as our
			// list, which was shuffled just above. Without this check a list shared with the
			// service would be shuffled a second time.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
			        (playlist != null ? !serviceList.isIdenticalTo(playlist) : true)) {
				serviceList.shuffle();
			}
		}
		updateShuffleIcon(shuffleMode);
		// Saved under PLAYLIST_MODE in the shared AudioActivity preferences, which getShuffleMode
		// reads back. commit writes synchronously, so a read right after sees the new value.
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		// Options-menu callers pass null for a silent change, while the indicator button passes a
		// message to show as a toast.
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView view = findViewById(R.id.indicator_repeat);
		if (view != null) {
			int color;
			switch (repeatMode) {
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveTint;
					break;
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeTint;
					break;
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(Util.getColorFromAttr(this, R.attr.colorPrimary));
					color = activeTint;
					break;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					return;
			}
			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The service gets the mode through its own setter, and the local playlist through its field.
	 * The value saved under REPEAT_MODE is what getRepeatMode, and so the repeat button cycle and
	 * the options menu checks, read next.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * True only when the cache service is bound, the name is non-empty, and a file exists at the
	 * path the service builds for that name.
	 */
	private boolean hasCachedFile(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0 &&
		       new File(audioCacheService.getPath(fileName)).exists();
	}

	/**
	 * Runs the cache sync pass when the playlist and the cache service are both there. The cache's
	 * connection, its loaded file and the playlist's arrival each call this, so the last one runs
	 * the pass on what has arrived.
	 */
	private void syncCache() {
		if (playlist != null && audioCacheService != null) {
			// A running pass is cancelled first, so only one CacheSyncTask works on the lists at a
			// time. owner must be set before execute, because doInBackground reaches every list
			// and service through it.
			if (cacheSyncTask != null) {
				cacheSyncTask.cancel(true);
			}
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.owner = this;
			cacheSyncTask.execute();
		}
	}

	/**
	 * A null uri is never counted as different. A null lastBadHtml makes every non-null uri count
	 * as different, because equals with a null argument returns false.
	 */
	private boolean isDifferentFromLast(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	// Aligns the service's playlist with a freshly loaded one, keeping the current track.
	private void syncServicePlaylist(Playlist loadedPlaylist) {
		// Does nothing until both a service and a loaded list exist. When the service has no list,
		// the loaded one is installed directly.
		if (audioService != null && loadedPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.reset();
				// If the service's list does not match the screen's previous list, the loaded list
				// replaces it only when isSameAs says they describe the same playlist. Otherwise
				// the service keeps its other list and nothing is handed over.
				if (!serviceList.matches(playlist)) {
					if (!serviceList.isSameAs(loadedPlaylist)) {
						return;
					}
					// The service's own index is kept while it still points at the item being
					// played. For example, if the service index is -1 and the playing item sits at
					// position 2 of the loaded list, the search by item, or failing that by uri,
					// yields 2.
					int index = serviceList.getCurrentIndex();
					if (index == -1 || !AudioItem.isSame(serviceList.getItem(index), audioService.getCurrentItem())) {
						AudioItem playingItem = audioService.getCurrentItem();
						if (playingItem != null) {
							index = loadedPlaylist.indexOf(playingItem);
							if (index == -1) {
								index = loadedPlaylist.indexOfUri(playingItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index that isValidIndex rejects, such as -1 when the playing item is
					// missing from the new list, leaves the loaded list's cursor where it was.
					if (loadedPlaylist.isValidIndex(index)) {
						loadedPlaylist.setCurrentIndex(index);
					}
				}
				// The player state is copied so that rows drawn from the new list show the
				// service's real state.
				loadedPlaylist.playerState = audioService.getPlayerState();
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Reuses one Toast instance, so a new message replaces the text on screen instead of queuing
	 * behind the previous one.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * The manager reads a template playlist through setCurrentPlaylist, so the builder result must
	 * be installed before the intent is sent. Its key must stay equal to the one onCreate builds.
	 * The four resource arrays carry files, titles, descriptions and track types, and
	 * SAVE_AFTER_EXPANDING asks the manager to save the expanded list.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.zalnovik.rachid.androapp2020.Audio599626.PlaylistManager.action.EXPAND", null,
		                           getApplicationContext(), Audio599626_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.key = "Audio599626/playlist_1040298_886711_599626";
		builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.className = getClass().getName();
		Audio599626_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.zalnovik.rachid.androapp2020.PlaylistManager.extra.FILES_RES_ID",
		                R.array.Audio599626_track_files);
		intent.putExtra("com.zalnovik.rachid.androapp2020.PlaylistManager.extra.TITLES_RES_ID",
		                R.array.Audio599626_track_titles);
		intent.putExtra("com.zalnovik.rachid.androapp2020.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
		                R.array.Audio599626_track_descriptions);
		intent.putExtra("com.zalnovik.rachid.androapp2020.PlaylistManager.extra.TRACK_TYPES_RES_ID",
		                R.array.Audio599626_track_types);
		intent.putExtra("com.zalnovik.rachid.androapp2020.PlaylistManager.extra.FILENAME", "Audio599626_playlist.json");
		intent.putExtra("com.zalnovik.rachid.androapp2020.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The animation runs until PLAYLIST_EXPANDED, an ERROR_EXPANDING status or onStop calls
		// stopRefreshAnimation.
		startRefreshAnimation();
	}

	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.zalnovik.rachid.androapp2020.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * valueOf throws IllegalArgumentException if the stored text names no RepeatMode constant. The
	 * fallbacks to the playlist, then the service, then OFF apply only when the preferences object
	 * is null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getAudioPreferences();
		Playlist.RepeatMode repeatMode;
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		} else {
			repeatMode = null;
		}
		if (repeatMode == null) {
			if (playlist != null) {
				return playlist.repeatMode;
			}
			if (audioService != null) {
				return audioService.getRepeatMode();
			}
			repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * Works the same way as getRepeatMode, with PLAYLIST_MODE as the key and SEQUENTIAL as both
	 * the stored default and the last fallback.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences prefs = getAudioPreferences();
		Playlist.ShuffleMode shuffleMode;
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		} else {
			shuffleMode = null;
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * getPhoneType() returns PHONE_TYPE_NONE on devices without a phone radio. A missing
	 * TelephonyManager is treated as having a phone.
	 */
	private boolean hasPhone() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * If onCreateOptionsMenu has not yet stored refreshMenuItem, the request is only recorded in
	 * startProgressWhenReady. onCreateOptionsMenu checks that flag, and onSaveInstanceState
	 * carries it across recreation.
	 */
	private void startRefreshAnimation() {
		boolean pending;
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			pending = false;
		} else {
			pending = true;
		}
		startProgressWhenReady = pending;
	}

	/**
	 * The seek bar reference may have been dropped by onStop, so it is looked up again before the
	 * reset.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Brings every control into line with the service. If the service is playing this screen's
	 * list, it shows the duration, position, title and button state and installs a seek listener.
	 * Otherwise it resets the controls to an idle, no-track state and redraws the rows.
	 */
	private void updateFromService() {
		// Looked up on every call, because onStop drops the cached reference.
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrent()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is taken from the service only when none is shown yet or it still
					// reads no_track, so an error text or a title from an earlier broadcast is not
					// replaced.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();
					String timeText;
					if (position != -1) {
						seekBar.setProgress(position);
						timeText = TimeFormat.format(position);
					} else {
						seekBar.setProgress(0);
						timeText = "0:00";
					}
					setCurrentTime(timeText);
					int duration = audioService.getDuration();
					// A duration of -1 is shown as 0:00 rather than formatted.
					setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");
					if (audioService.isPlaying()) {
						// Starts the one-second progress chain only while playing; a paused track
						// keeps its static position.
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// The listener is replaced on every refresh. Only user drags count. The service
				// seeks only while this screen's list is playing, but the time label follows the
				// thumb in either case.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingCurrent()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormat.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}
			// Reached when there is no service or it plays another list. The seek bar is disabled
			// and the time, title and blink are reset.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			resetCurrentTimeBlink();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * The manager saves whatever playlist it holds at that moment, so ours is installed with
	 * setCurrentPlaylist before the SAVE intent is sent.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.zalnovik.rachid.androapp2020.Audio599626.PlaylistManager.action.SAVE", null, this,
		                           Audio599626_PlaylistManager.class);
		intent.putExtra("com.zalnovik.rachid.androapp2020.PlaylistManager.extra.FILENAME", "Audio599626_playlist.json");
		Audio599626_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void startBlink() {
		if (blinkTask != null) {
			blinkTask.start();
		}
	}

	/**
	 * Stops the timer and forces the time visible, so a blink phase never leaves the label hidden.
	 */
	private void resetCurrentTimeBlink() {
		if (blinkTask != null && currentTimeView != null) {
			blinkTask.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Re-reads both modes through the preference getters, so the indicators show the saved choices
	 * even before a playlist exists.
	 */
	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * The view is looked up lazily and may be missing when the controls stub did not inflate.
	 */
	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * statusText is updated even when the view cannot be found, so the no_track comparisons and
	 * the saved StatusText stay consistent.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Saves the first fully visible row, or 0 when findFirstCompletelyVisibleItemPosition returns
	 * -1 because no row is wholly visible. With a playlist it also saves the player state name and
	 * the current index.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1) {
				firstVisible = 0;
			}
			// getPreferences gives a file private to this activity class, separate from the shared
			// AudioActivity file. refreshPlaylistView reads listIndex back from it.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Creates the adapter on the first call, with this activity as its context-menu and click
	 * listener, and afterwards only swaps the adapter's playlist. It then restores the scroll
	 * position and consumes any pending auto-play request.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
			                        R.layout.audio_list_row_audio599626));
		} else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if (playlist != null && audioService != null) {
			if (autoPlayTrackIndex >= 0) {
				// Because && binds tighter than ||, the track starts when the service is stopped,
				// or when it is paused on a different playlist. A service that is playing, or
				// paused on this same list, is left alone.
				boolean samePlaylist =
				    playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
				        audioService.isPaused() &&
				        !samePlaylist) {
					playTrack(autoPlayTrackIndex);
				}
				// The index is consumed even when the condition above blocked playback, so it
				// never fires later.
				autoPlayTrackIndex = -1;
			} else if (playOnConnect) {
				boolean samePlaylist =
				    playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
				        audioService.isPaused() &&
				        !samePlaylist) {
					playTrack(0);
				}
			} else {
				// With nothing pending, the method returns without touching playOnConnect.
				return;
			}
			playOnConnect = false;
		}
	}

	/**
	 * The test most UI code uses to decide whether service state applies to this screen: a service
	 * exists, a playlist exists, and the playlist isSameAs the one the service holds.
	 */
	private boolean isPlayingCurrent() {
		return audioService != null &&
		       playlist != null &&
		       playlist.isSameAs(
			        audioService.getPlaylist());
	}

	/**
	 * The cursor moves on the local list even if the row lookup then fails. Playback starts only
	 * when the adapter has an item at index and a service is connected.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if ((adapter != null ? ((PlaylistAdapter) adapter).getItem(index) :
		     null) != null) {
			if (audioService != null) {
				audioService.setPlaylist(this.playlist);
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);
				// The play request goes through startService, aimed at the class of the connected
				// service, with the index in TRACK_INDEX.
				Intent audioPlay = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				audioPlay.putExtra("com.zalnovik.rachid.androapp2020.extra.TRACK_INDEX", index);
				startService(audioPlay);
				// The title view is dropped, so the next setTrackTitle looks it up again.
				trackTitleView = null;
				// If the connection has not been established yet, the play intent also binds, and
				// onServiceConnected refreshes the UI. Otherwise the UI is refreshed now.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(audioPlay, audioServiceConnection, BIND_AUTO_CREATE);
				} else {
					updateFromService();
				}
			}
		}
	}

	@Override
	public void onItemClick(int position) {
		if (position >= 0) {
			playTrack(position);
			return;
		}
		return;
	}

	/**
	 * Every entry uses the row position as its item id and its group id as the action, and
	 * onContextItemSelected dispatches on that group. An item that cannot be read still gets the
	 * sound and share entries under a generic header.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
		if (playlist != null &&
		        playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				contextMenu.setHeaderTitle(audioItem.title);
				contextMenu.add(6, position, 0,
				                R.string.audio_context_menu_track_info);
				addPlaybackAndDownloadItems(contextMenu, audioItem, position);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled &&
			        hasPhone()) {
				contextMenu.add(1, position, 0,
				                R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				contextMenu.add(2, position, 0,
				                R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				contextMenu.add(3, position, 0,
				                R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				contextMenu.add(4, position, 0,
				                R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * The entries of groups 11 to 19: pause (resume, group 15, when paused), stop and rewind for the
	 * track being played, play (14) for the others, and for remote files the download entries that
	 * fit the cached state: cancel (13), delete (19), or download and play (11) and download (12).
	 */
	private void addPlaybackAndDownloadItems(ContextMenu contextMenu, AudioItem audioItem, int position) {
		// isPlayingCurrent guarantees audioService is non-null for the hasTrack and isPaused calls
		// that follow.
		if (isPlayingCurrent() && playlist.isCurrentIndex(position) && audioService.hasTrack()) {
			if (audioService.isPaused()) {
				contextMenu.add(15, position, 0, R.string.audio_context_menu_resume);
			} else {
				contextMenu.add(16, position, 0, R.string.audio_context_menu_pause);
			}
			contextMenu.add(17, position, 0, R.string.audio_context_menu_stop);
			contextMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
		} else {
			contextMenu.add(14, position, 0, R.string.audio_context_menu_play);
		}
		if (audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
			// Without a bound cache service the state is null, so the item falls through to the
			// download entries.
			CacheItem.CacheState state = audioCacheService != null ? audioCacheService.getItem(audioItem.uri).state : null;
			if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
				contextMenu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
			} else if (audioCacheService != null && audioCacheService.isInCache(audioItem.uri)) {
				contextMenu.add(19, position, 0, R.string.audio_context_menu_delete_download);
			} else {
				contextMenu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
				contextMenu.add(12, position, 0, R.string.audio_context_menu_download);
			}
		}
	}

	/**
	 * Every handled group, and every case that leaves the switch through break, ends in return
	 * true. Only an item id of -1 and unknown groups reach the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		boolean countReset = false;
		int itemId = menuItem.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(menuItem);
		}
		int groupId = menuItem.getGroupId();
		AudioItem audioItem = null;
		// Group 6 opens progress dialog 3, whose onPrepareDialog starts the metadata lookup for
		// pendingTrackItem.
		if (groupId == 6) {
			if (playlist != null) {
				audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					pendingTrackItem = audioItem;
					showDialog(3);
				}
			}
			return true;
		}
		Intent shareIntent = null;
		switch (groupId) {
			case 16:
				// Pause and stop act only when the row is the current track of the list the
				// service is playing. Otherwise they fall through and the selection is still
				// consumed.
				if (audioService != null &&
				        playlist != null &&
				        playlist.isSameAs(
				            audioService.getPlaylist())
				        &&
				        playlist.isCurrentIndex(itemId)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					return true;
				}
				break;
			case 17:
				if (audioService != null &&
				        playlist != null &&
				        playlist.isSameAs(
				            audioService.getPlaylist())
				        &&
				        playlist.isCurrentIndex(itemId)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					return true;
				}
				break;
			case 18:
				// Rewind seeks to 0 only for the current track of the playing list. In every case
				// with a bound cache service, the cache count for the item's key is reset to 0.
				// The rows are redrawn when anything was reset.
				if (audioService != null &&
				        playlist != null) {
					if (playlist.isSameAs(
					            audioService.getPlaylist())
					        &&
					        playlist.isCurrentIndex(itemId)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setItemCount(playlist.getItemKey(itemId), 0);
						}
						countReset = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemCount(playlist.getItemKey(itemId), 0);
						countReset = true;
					}
					if (countReset) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			case 14:
			case 15:
				// Play and resume both go through playTrack, which makes the row current and sends
				// a fresh play request for that index.
				playTrack(itemId);
				return true;
			case 13:
				if (playlist != null &&
				        audioCacheService != null) {
					audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
						return true;
					}
				}
				break;
			case 12:
				if (playlist != null) {
					audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isRemote() &&
					        !audioItem.trackType.isLiveStream()) {
						// With the cache service bound, the download is queued through it
						// directly. Otherwise an intent starts AudioCacheService with AUTOPLAY set
						// to false.
						if (audioCacheService != null) {
							audioCacheService.queueDownload(audioItem.uri);
							return true;
						}
						Intent audioCache = new Intent("com.zalnovik.rachid.androapp2020.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						audioCache.putExtra("com.zalnovik.rachid.androapp2020.extra.FROM_URI", audioItem.uri);
						audioCache.putExtra("com.zalnovik.rachid.androapp2020.extra.AUTOPLAY", false);
						startService(audioCache);
						return true;
					}
				}
				break;
			case 19:
				if (playlist != null) {
					audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						// Deletion follows the same pattern: a direct call when the service is
						// bound, and a DELETE intent otherwise.
						if (audioCacheService != null) {
							audioCacheService.deleteDownload(audioItem.uri);
							return true;
						}
						Intent audioCache = new Intent("com.zalnovik.rachid.androapp2020.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						audioCache.putExtra("com.zalnovik.rachid.androapp2020.extra.FROM_URI", audioItem.uri);
						startService(audioCache);
						return true;
					}
				}
				break;
			case 11:
				if (playlist != null) {
					audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isRemote() && !audioItem
					        .trackType.isLiveStream()) {
						// Extras do not count when the platform matches PendingIntents, so the
						// request code is what keeps this play intent apart from an earlier one
						// with the same action and other extras. The load intent below gets its
						// own code as well.
						int requestCode = RequestCodes.next();
						String title = audioItem.title;
						Intent playIntent = new Intent("com.zalnovik.rachid.androapp2020.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.zalnovik.rachid.androapp2020.extra.TRACK_INDEX", itemId);
						// The play intent carries the track index, player type 0, the playlist id,
						// the manager prefix, the title when there is one, and a PendingIntent for
						// loading this screen's playlist file.
						playIntent.putExtra("com.zalnovik.rachid.androapp2020.extra.PLAYER_TYPE", 0);
						if (playlist != null) {
							playIntent.putExtra("com.zalnovik.rachid.androapp2020.extra.PLAYLIST_ID",
							                    playlist.id);
						}
						playIntent.putExtra("com.zalnovik.rachid.androapp2020.extra.PLAYLIST_MANAGER_PREFIX", Audio599626_PlaylistManager.getPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.zalnovik.rachid.androapp2020.extra.TITLE", title);
						}
						Intent intent = Audio599626_PlaylistManager.createLoadIntent(this, "Audio599626_playlist.json");
						playIntent.putExtra("com.zalnovik.rachid.androapp2020.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), intent, 0));
						PendingIntent pendingIntent =
						    PendingIntent.getService(this, requestCode, playIntent, 0);
						// A null PendingIntent means nothing can be handed to the cache, so an
						// error toast is shown instead. With an intent, the cache service
						// downloads the item and is given the intent for autoplay.
						if (pendingIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, true, pendingIntent);
							} else {
								Intent audioCache = new Intent("com.zalnovik.rachid.androapp2020.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								audioCache.putExtra("com.zalnovik.rachid.androapp2020.extra.FROM_URI", audioItem.uri);
								audioCache.putExtra("com.zalnovik.rachid.androapp2020.extra.AUTOPLAY", true);
								audioCache.putExtra("com.zalnovik.rachid.androapp2020.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(audioCache);
							}
							return true;
						}
						Toast.makeText(this,
						               R.string.error_unable_to_start_audio_service,
						               Toast.LENGTH_LONG).show();
						return true;
					}
				}
				break;
			case 1:
				if (ringtoneEnabled) {
					// From API 23 onward, setting a sound first needs WRITE_SETTINGS. Without it
					// the settings screen is requested, and onActivityResult continues with the
					// storage permission step.
					if (canWriteSettings()) {
						requestStorageAndSetRingtone(1,
						                             itemId);
					} else {
						requestWriteSettingsAndSetRingtone(1,
						                                   itemId);
					}
					return true;
				}
				break;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestStorageAndSetRingtone(2,
						                             itemId);
					} else {
						requestWriteSettingsAndSetRingtone(2,
						                                   itemId);
					}
					return true;
				}
				break;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestStorageAndSetRingtone(3,
						                             itemId);
					} else {
						requestWriteSettingsAndSetRingtone(3,
						                                   itemId);
					}
					return true;
				}
				break;
			case 4:
				if (shareEnabled) {
					if (playlist != null) {
						audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							// The share text comes from describeTrack. If it is empty, the app
							// name wrapped in listening_to is used instead.
							String trackDescription = describeTrack(audioItem);
							if (trackDescription.length() == 0) {
								trackDescription = getString(R.string.listening_to, AppNames.getName(this,
								                appNameResId));
							}
							Intent share = new Intent(Intent.ACTION_SEND);
							share.setType("text/plain");
							share.putExtra(Intent.EXTRA_TEXT, trackDescription);
							shareIntent = share;
						} else {
							Toast.makeText(this,
							               R.string.error_could_not_get_selected_item,
							               Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this,
						               R.string.error_no_playlist,
						               Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(
						    shareIntent);
						return true;
					}
				}
				break;
			default:
				return super.onContextItemSelected(menuItem);
		}
		return true;
	}

	/**
	 * The menu group doubles as the permission request code, so onRequestPermissionsResult can
	 * tell which sound type was asked for. The pending pair is stored first, because both the
	 * dialog path and the result handler read it.
	 */
	private void requestStorageAndSetRingtone(int group,
	        int trackIndex) {
		pendingPermissionGroup = group;
		pendingPermissionTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this,
		            Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
		        PackageManager.PERMISSION_GRANTED) {
			// The rationale dialog appears only when the platform says one should be shown.
			// Otherwise the permission is requested directly with the group as the request code.
			if (ActivityCompat.shouldShowRequestPermissionRationale(
			            this,
			            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(
					    DialogInterface dialog,
					    int which) {
						switch (which) {
							// Any answer other than positive drops the pending request.
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio599626.this,
								                                  new String[] {
									                                  Manifest.permission.WRITE_EXTERNAL_STORAGE
								                                  },
								                                  pendingPermissionGroup);
								return;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionGroup = -1;
								pendingPermissionTrackIndex = -1;
								return;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(
					    DialogInterface dialog) {
						pendingPermissionGroup = -1;
						pendingPermissionTrackIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this,
				                                  new String[] {
					                                  Manifest.permission.WRITE_EXTERNAL_STORAGE
				                                  },
				                                  group);
			}
		} else {
			// Menu groups 1, 2 and 3 map to the ringtone, notification and alarm types. Both this
			// switch and onRequestPermissionsResult must keep that mapping, and describeRingtoneType
			// accepts only those three types.
			switch (group) {
				case 1:
					setRingtone(trackIndex,
					            RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(trackIndex,
					            RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(trackIndex,
					            RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionGroup = -1;
			pendingPermissionTrackIndex = -1;
		}
	}

	/**
	 * Below API 23 the permission is granted at install time, so the check passes there without
	 * asking.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
	}

	/**
	 * Request code 50 marks the settings result in onActivityResult. The pending pair lives only
	 * in fields, so if the activity is recreated meanwhile, the constructor resets them to -1 and
	 * the result does nothing.
	 */
	private void requestWriteSettingsAndSetRingtone(int group,
	        int trackIndex) {
		pendingPermissionGroup = group;
		pendingPermissionTrackIndex = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
		new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(
			    DialogInterface dialog,
			    int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The settings screen opens at this app's own entry through a package:
						// uri.
						intent.setData(Uri.parse("package:com.zalnovik.rachid.androapp2020"));
						startActivityForResult(intent,
						                       50);
						return;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionGroup = -1;
						pendingPermissionTrackIndex = -1;
						return;
				}
			}
		},
		new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(
			    DialogInterface dialog) {
				pendingPermissionGroup = -1;
				pendingPermissionTrackIndex = -1;
			}
		});
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the which argument.
	 * Cancelling with the back key goes to the separate cancel listener.
	 */
	private void showPermissionDialog(String rationale,
	                                  DialogInterface.OnClickListener onClickListener,
	                                  DialogInterface.OnCancelListener onCancelListener) {
		new AlertDialog.Builder(this)
		.setMessage(rationale)
		.setPositiveButton(android.R.string.ok, onClickListener)
		.setNegativeButton(android.R.string.cancel, onClickListener)
		.setOnCancelListener(onCancelListener)
		.create()
		.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String[] permissions, int[] grantResults) {
		// Codes 1 to 3 come from requestStorageAndSetRingtone. A denied or empty result only
		// clears the pending pair, and the pair is cleared after every request code, including
		// those passed on to the superclass.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 &&
				        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionTrackIndex,
					            RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 &&
				        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionTrackIndex,
					            RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 &&
				        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionTrackIndex,
					            RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode,
				                                 permissions, grantResults);
				break;
		}
		pendingPermissionGroup = -1;
		pendingPermissionTrackIndex = -1;
	}

	@Override
	protected void onActivityResult(int requestCode,
	                                int resultCode, Intent data) {
		// If settings access is now granted, the storage step runs with the saved group and track.
		// If either is -1, nothing happens. When access is still missing, the pending request is
		// dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				int group = pendingPermissionGroup;
				if (group != -1) {
					int trackIndex = pendingPermissionTrackIndex;
					if (trackIndex != -1) {
						requestStorageAndSetRingtone(group,
						                             trackIndex);
					}
				}
			} else {
				pendingPermissionGroup = -1;
				pendingPermissionTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Checks run in this order: external storage mounted, playlist present, valid item, not a live
	 * stream, and a phone radio for ringtones only. Each failure shows its own toast and starts no
	 * service.
	 */
	private void setRingtone(int trackIndex,
	                         int ringtoneType) {
		AudioItem track = null;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				if (playlist.isValidIndex(trackIndex)) {
					track = playlist.getItem(trackIndex);
				}
				if (track != null) {
					boolean isLiveStream = track.trackType.isLiveStream();
					if (!isLiveStream) {
						if (hasPhone() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
							// The service receives the whole AudioItem, the playlist's audio
							// folder and the RingtoneManager type. Its outcome comes back as a
							// broadcast to SetRingtoneReceiver.
							Intent setService = new Intent(this, SetRingtoneService.class);
							setService.putExtra("com.zalnovik.rachid.androapp2020.SetRingtoneService.AUDIO_ITEM", track);
							setService.putExtra("com.zalnovik.rachid.androapp2020.SetRingtoneService.AUDIO_FOLDER", this.playlist.audioFolder);
							setService.putExtra("com.zalnovik.rachid.androapp2020.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(setService);
							return;
						}
						Toast.makeText(this,
						               R.string.unable_to_set_ringtone_on_wifi,
						               Toast.LENGTH_LONG).show();
						return;
					}
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, describeRingtoneType(ringtoneType)), Toast.LENGTH_LONG).show();
					return;
				}
				Toast.makeText(this,
				               R.string.error_could_not_get_selected_item,
				               Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this,
			               R.string.error_no_playlist,
			               Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, describeRingtoneType(ringtoneType)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Accepts only the ringtone, notification and alarm types. Any other value throws
	 * IllegalArgumentException, including from inside the error toasts in setRingtone.
	 */
	private String describeRingtoneType(int ringtoneType) {
		int typeDescription = 0;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				typeDescription = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeDescription = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				typeDescription = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " +
				                                   ringtoneType);
		}
		return getString(typeDescription);
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio599626_activity_title);
		// The controls layout is inflated into the stub. If inflation yields nothing the stub is
		// hidden, and every later lookup of a control is null-checked.
		ViewStub musicControls = findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the stub's own id on the inflated layout.
			musicControls.setInflatedId(View.NO_ID);
			if (musicControls.inflate() == null) {
				musicControls.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		// Prev, next, shuffle and repeat all route to onClick, which switches on the view id.
		ImageButton button = findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}
		recyclerView = findViewById(R.id.recycler);
		// setHasFixedSize tells RecyclerView that changes to the adapter's content do not change
		// the view's own size, so it can skip a layout pass.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// Only filled when still -1, so a value set before onCreate is kept.
		if (appNameResId == -1) {
			appNameResId = AppNames.getDefaultResId(this);
		}
		boolean trackInfoPending;
		// Restores what onSaveInstanceState stored. A saved pending item means a lookup was cut
		// off, so it counts as track info pending for the load below.
		if (bundle != null) {
			trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = bundle.getString("LastBad7Html");
			pendingTrackItem =
			    bundle.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = bundle.getString("TrackInfoTitle");
			trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			trackInfoArtist = bundle.getString("TrackInfoArtist");
			trackInfoYear = bundle.getString("TrackInfoYear");
			trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			trackInfoDescription = bundle.getString("TrackInfoDescription");
			trackInfoScrollY =
			    bundle.getInt("TrackInfoScrollY", 0);
			statusText = bundle.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = bundle.getBoolean("NeedRefreshAction");
			playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}
		Intent intent = getIntent();
		if (intent != null) {
			// A requested auto-play track waits in autoPlayTrackIndex until both the playlist and
			// the service are present.
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
		}
		playOnConnect = false;
		// When no load is running, an expandable playlist is requested from the manager and the
		// refresh action is enabled. A fixed playlist is built at once from the four resource
		// arrays.
		if (!Audio599626_PlaylistManager.isLoading(this)) {
			playlistExpandable =
			    Playlist.isExpandable(this,
			               R.array.Audio599626_track_types,
			               R.array.Audio599626_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				refreshPlaylist(
				    !showingTrackInfo && !trackInfoPending ? Audio599626_PlaylistManager.MILLISECS_IN_A_DAY : 0L);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// This key must equal the one expandPlaylist builds.
				builder.key = "Audio599626/playlist_1040298_886711_599626";
				Playlist.PlaylistBuilder resourceBuilder = builder.loadResources(this,
				          R.array.Audio599626_track_files,
				          R.array.Audio599626_track_titles,
				          R.array.Audio599626_track_descriptions,
				          R.array.Audio599626_track_types);
				resourceBuilder.updateMode = Playlist.UpdateMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.className = getClass().getName();
				playlist = resourceBuilder.build();
				refreshPlaylistView();
			}
		} else {
			// A load already in progress will broadcast its result. On a fresh start the
			// expandable flags are computed here, while after recreation the restored values are
			// kept.
			if (bundle == null) {
				needRefreshAction = playlistExpandable =
				                        Playlist.isExpandable(this,
				                                R.array.Audio599626_track_types,
				                                R.array.Audio599626_track_files);
			}
			if (Audio599626_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		// The volume keys adjust media volume here.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this,
		    findViewById(R.id.contentAdLayout));
		// Records the current rotation of the default display when the screen is created.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 means no accent colour yet, so applyThemeColors takes the active tint from the
		// toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Dialog 2 shows track details and dialog 3 shows a spinner while they are fetched. The
	 * platform creates each once and then reuses it until removeDialog discards it.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2:
				// The inflated view is kept in trackInfoDialogView, so onPrepareDialog and
				// onSaveInstanceState can reach its fields and scroll view.
				trackInfoDialogView =
				    LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
				.setTitle(R.string.audio_context_menu_track_info)
				.setView(trackInfoDialogView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(
					    DialogInterface dialog,
					    int which) {
						// OK and cancel both clear showingTrackInfo, so a recreated activity does
						// not bring the dialog back.
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(
					    DialogInterface dialog) {
						showingTrackInfo = false;
					}
				})
				.create();
			case 3:
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				// Cancelling stops the loader and drops the dialog only when a task is running.
				// With no task, the dialog is simply dismissed.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				return dialog;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Runs every time showDialog displays a dialog. For dialog 2 it fills the view from the
	 * trackInfo fields. For dialog 3 it starts the lookup that ends by replacing dialog 3 with
	 * dialog 2.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// The dialog view is filled only while showingTrackInfo is set and the view exists.
			if (showingTrackInfo &&
			        trackInfoDialogView != null) {
				TextView textView = trackInfoDialogView.findViewById(R.id.title_text);
				if (textView != null) {
					String title =
					    trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
					textView.setText(title);
				}
				// The same pattern is repeated for artist, album, year, stream statistics and
				// description. Heading, divider and text are shown together when the text is
				// non-empty, and all three are set to GONE otherwise, so empty sections take no
				// space.
				View view = trackInfoDialogView.findViewById(R.id.artist_heading);
				View divider = trackInfoDialogView.findViewById(R.id.artist_line);
				TextView field = trackInfoDialogView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null &&
				        trackInfoArtist.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if (field != null) {
						field.setText(trackInfoArtist);
						field.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					if (field != null) {
						field.setVisibility(View.GONE);
					}
				}
				view = trackInfoDialogView.findViewById(R.id.album_heading);
				divider = trackInfoDialogView.findViewById(R.id.album_line);
				field = trackInfoDialogView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null &&
				        trackInfoAlbum.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if (field != null) {
						field.setText(trackInfoAlbum);
						field.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					if (field != null) {
						field.setVisibility(View.GONE);
					}
				}
				view = trackInfoDialogView.findViewById(R.id.year_heading);
				divider = trackInfoDialogView.findViewById(R.id.year_line);
				field = trackInfoDialogView.findViewById(R.id.year_text);
				if (trackInfoYear != null &&
				        trackInfoYear.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if (field != null) {
						field.setText(trackInfoYear);
						field.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					if (field != null) {
						field.setVisibility(View.GONE);
					}
				}
				view = trackInfoDialogView.findViewById(R.id.shoutcast_heading);
				divider = trackInfoDialogView.findViewById(R.id.shoutcast_line);
				field = trackInfoDialogView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null &&
				        trackInfoShoutcast.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if (field != null) {
						field.setText(trackInfoShoutcast);
						field.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					if (field != null) {
						field.setVisibility(View.GONE);
					}
				}
				view = trackInfoDialogView.findViewById(R.id.description_heading);
				divider = trackInfoDialogView.findViewById(R.id.description_line);
				field = trackInfoDialogView.findViewById(R.id.description_text);
				if (trackInfoDescription != null &&
				        trackInfoDescription.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if (field != null) {
						field.setText(trackInfoDescription);
						field.setVisibility(View.VISIBLE);
						final ScrollView scroll =
						                          trackInfoDialogView.findViewById(R.id.scrollview);
						if (scroll != null) {
							// The scroll is restored in a posted runnable, because scrollTo has no
							// effect until the dialog content has been laid out.
							scroll.post(new Runnable() {
								@Override
								public final void run() {
									scroll.scrollTo(0,
									                trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					if (field != null) {
						field.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// Dialog 3 chooses a loader by item kind: live streams use the remote stream lookup,
			// assets use the local file loader, and anything else uses the URL metadata loader.
			AudioItem track = pendingTrackItem;
			if (track != null) {
				if (track.trackType.isLiveStream()) {
					// A stream whose uri differs from lastBadHtml is looked up remotely. One equal
					// to it goes straight to the dialog with empty statistics.
					if (isDifferentFromLast(track.uri)) {
						pendingTrackItem = track;
						RemoteInfoLoader.StreamInfoCallback streamCallback = new RemoteInfoLoader.StreamInfoCallback() {
							@Override
							public final void onStreamInfoResult(AudioItem item, StreamInfo info) {
								showTrackInfo(item, info);
							}
						};
						RemoteInfoLoader streamTask = new RemoteInfoLoader(track, streamCallback, new Audio599626StreamInfoListener(this, track));
						trackInfoTask = streamTask;
						streamTask.execute(track.uri);
						return;
					}
					showTrackInfo(track, StreamInfo.empty());
					return;
				}
				pendingTrackItem = track;
				// Shared by the asset and URL loaders. It clears the task state at once and posts
				// the dialog swap through handler.
				LocalInfoLoader.TrackInfoCallback trackCallback = new LocalInfoLoader.TrackInfoCallback() {
					@Override
					public final void onTrackMetadataResult(final AudioItem item,
					                                        final TrackMetadata metadata) {
						trackInfoTask = null;
						pendingTrackItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									removeDialog(3);
									trackInfoTitle = item.title;
									// With no metadata, artist, album and year are blank, so
									// onPrepareDialog hides their sections.
									trackInfoArtist = metadata != null ? metadata.artist : "";
									trackInfoAlbum = metadata != null ? metadata.album : "";
									trackInfoYear = metadata != null ? metadata.year : "";
									trackInfoShoutcast = "";
									trackInfoDescription = item.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}
							});
						}
					}
				};
				if (track.isAsset()) {
					LocalInfoLoader assetTask = new LocalInfoLoader(track, trackCallback);
					trackInfoTask = assetTask;
					try {
						String trackFile = track.uri;
						// A screen recreated while its playlist is reloaded has none yet; the
						// default folder is used then.
						String folder = playlist != null ? playlist.audioFolder : Playlist.AUDIO_FOLDER;
						// The asset path is the folder and the uri joined by a slash. For example,
						// folder sounds and uri intro.mp3 give sounds/intro.mp3, and an empty or
						// null folder leaves intro.mp3.
						String path = folder != null && !"".equals(folder) ? folder + "/" + trackFile : trackFile;
						assetTask.execute(getAssets().openFd(path));
						return;
					} catch (IOException e) {
						// If the asset cannot be opened, no dialog 2 is shown; the progress dialog
						// is removed and the state cleared.
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrackItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									removeDialog(3);
								}
							});
						}
						return;
					}
				}
				UrlMetadataLoader urlTask = new UrlMetadataLoader(track, trackCallback);
				trackInfoTask = urlTask;
				urlTask.execute(track.uri);
				return;
			}
			// With no pending item, for example after cancellation, only the progress dialog is
			// dropped.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	@Override
	protected void onDestroy() {
		// The running loader is cancelled so its callback does not post dialog changes for a
		// destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		// Play, pause and stop send intents to the class of the connected service and do nothing
		// without one. Prev and next act on the service only while it plays this list; otherwise
		// they just move the local cursor.
		switch (view.getId()) {
			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent audioPlay = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Play hands the service our playlist and starts it at our current index, or
					// at 0 without a playlist.
					audioPlay.putExtra("com.zalnovik.rachid.androapp2020.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
					audioPlay.putExtra("com.zalnovik.rachid.androapp2020.extra.PLAYER_TYPE", 0);
					startService(audioPlay);
					return;
				}
				return;
			case R.id.pause:
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					return;
				}
				return;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					return;
				}
				return;
			case R.id.prev:
				if (isPlayingCurrent()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
					return;
				} else if (playlist != null) {
					playlist.moveToPrevious();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					return;
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					return;
				}
			case R.id.next:
				if (isPlayingCurrent()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
					return;
				} else if (playlist != null) {
					playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					return;
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					return;
				}
			case R.id.indicator_shuffle:
				// The shuffle button toggles between the two modes, starting from the saved one.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					return;
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					return;
				}
			case R.id.indicator_repeat:
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
				// starting from the saved mode.
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						return;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						return;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						return;
				}
		}
	}

	/**
	 * The pause button shows only while the service is starting or playing this screen's list.
	 * Exactly one of the two buttons is visible after each call.
	 */
	private void updatePlayPauseButtons(boolean isStarting) {
		boolean showPause = isStarting && isPlayingCurrent();
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility((showPause ? View.GONE : View.VISIBLE));
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility((showPause ? View.VISIBLE : View.GONE));
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The scroll position and playback cursor are saved on every pause, so refreshPlaylistView
		// can restore them later.
		savePlaybackState();
		retainingConfig = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists react. A manager status of EXPANDED triggers a new expansion,
		// SAVED triggers a load that accepts a file up to a day old, and other states do nothing.
		if (playlistExpandable) {
			AdManager.reset();
			PlaylistStatus status = Audio599626_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				refreshPlaylist(Audio599626_PlaylistManager.MILLISECS_IN_A_DAY);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration-change restart. onPause clears the flag again.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The keys must match the ones onCreate reads. GettingTrackInfo is written only while a
		// lookup is pending, and the scroll offset only while dialog 2 is showing.
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo &&
		        trackInfoDialogView != null) {
			View view = trackInfoDialogView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The player type is read again on each start, so a changed preference applies after the
		// screen returns.
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound &&
		        !serviceBinding) {
			serviceBinding = true;
			// The START action with player type 0 is used only for binding here, not sent through
			// startService.
			Intent audioStart = new Intent("com.zalnovik.rachid.androapp2020.audio.action.START", null, this, AudioService.class);
			audioStart.putExtra("com.zalnovik.rachid.androapp2020.extra.PLAYER_TYPE", 0);
			bindService(audioStart, audioServiceConnection, BIND_AUTO_CREATE);
		}
		// The cache service is bound whenever this screen is not already bound to it; its
		// connection starts the first sync pass.
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
		}
		// Each receiver listens through LocalBroadcastManager, so only broadcasts sent within this
		// app process reach it.
		if (audioServiceReceiver == null) {
			IntentFilter audioServiceFilter = new IntentFilter("com.zalnovik.rachid.androapp2020.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.zalnovik.rachid.androapp2020.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.zalnovik.rachid.androapp2020.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.zalnovik.rachid.androapp2020.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.zalnovik.rachid.androapp2020.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter setRingtoneFilter = new IntentFilter("com.zalnovik.rachid.androapp2020.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter.addAction("com.zalnovik.rachid.androapp2020.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
			}
		}
		if (audioCacheServiceReceiver == null) {
			IntentFilter audioCacheFilter = new IntentFilter("com.zalnovik.rachid.androapp2020.AudioCache.broadcast.LOADED");
			audioCacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(audioCacheServiceReceiver, audioCacheFilter);
		}
		if (playlistManagerReceiver == null) {
			IntentFilter playlistManagerFilter = new IntentFilter("com.zalnovik.rachid.androapp2020.Audio599626.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter.addAction("com.zalnovik.rachid.androapp2020.Audio599626.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction("com.zalnovik.rachid.androapp2020.Audio599626.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction("com.zalnovik.rachid.androapp2020.Audio599626.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction("com.zalnovik.rachid.androapp2020.Audio599626.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
			}
		}
		// Refreshes the controls at once, in case the service was already bound.
		updateFromService();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// An expandable playlist is saved on stop unless the manager is already saving.
		if (playlistExpandable &&
		        !Audio599626_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinding here means audioService stays set but is not used through the connection again
		// until the next onStart.
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		if (audioCacheServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		// View references are dropped so the lazy lookups find fresh views after the screen
		// returns.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarSwatch, int accentColor) {
		// A swatch of -1 keeps the current control-bar colour. The accent is applied either way.
		if (toolbarSwatch != -1) {
			toolbarColor = toolbarSwatch;
			LinearLayout controlBar = findViewById(R.id.music_controls);
			if (controlBar != null) {
				controlBar.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(accentColor);
	}

	/**
	 * With accentColor -1, the active tint comes from the text colour of the toolbar theme;
	 * otherwise the accent itself is used. The inactive tint is derived from the active one, or
	 * equals it when the theme attribute is missing.
	 */
	private void applyThemeColors(int accentColor) {
		if (accentColor == -1) {
			int themeResId = Util.getResourceIdFromAttr(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				activeTint =
				    Util.getTextColor(Util.getThemedContext(this, themeResId));
			}
		} else {
			activeTint = accentColor;
		}
		inactiveTint = activeTint;
		int themeResId = Util.getResourceIdFromAttr(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			inactiveTint =
			    Util.getInactiveColor(Util.getThemedContext(this, themeResId),
			                  activeTint);
		}
		ImageView imageView = findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeTint,
			                         PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeTint,
			                         PorterDuff.Mode.SRC_IN);
		}
		TextView textView = findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeTint);
		}
		textView = findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeTint);
		}
		imageView = findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeTint,
			                         PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeTint,
			                         PorterDuff.Mode.SRC_IN);
		}
		// Shuffle and repeat start in the inactive tint here. updateShuffleIcon and
		// updateRepeatIcon recolour them for the current modes.
		imageView = findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveTint,
			                         PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveTint,
			                         PorterDuff.Mode.SRC_IN);
		}
		textView = findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeTint);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		// When sharing is enabled the share item is always shown in the toolbar with its icon;
		// otherwise it is removed from the menu.
		if (shareMenuEnabled) {
			MenuItem shareItem =
			    menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for expandable playlists. A refresh animation requested
		// earlier, while refreshMenuItem was still null, starts here.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater,
		                                 menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this,
		    findViewById(R.id.contentAdLayout));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		boolean handled = false;
		switch (itemId) {
			// The repeat entries act only when a playlist exists. Without one they leave handled
			// false and pass the item to the superclass.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			// The shuffle entries change the mode but leave handled false, so the item is also
			// passed to the superclass.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			case R.id.share:
				// The share text prefers the service's now-playing text, followed by the current
				// item's uri when it is shareable. Without a service track it describes the
				// playlist's current item, and with nothing it uses the app name.
				String nowPlaying = "";
				if (audioService != null &&
				        audioService.hasTrack()) {
					String nowPlayingText = audioService.getNowPlayingText();
					if (nowPlayingText != null && nowPlayingText.length() > 0 &&
					        !nowPlayingText.equals(getString(R.string.no_track))) {
						nowPlaying = getString(R.string.listening_to, nowPlayingText);
					}
					AudioItem playingItem = audioService.getCurrentItem();
					if (playingItem != null && playingItem.isShareable()) {
						if (nowPlaying.length() > 0) {
							nowPlaying = nowPlaying + " ";
						}
						nowPlaying = nowPlaying + playingItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					nowPlaying = describeTrack(playlist.getCurrentItem());
				}
				String trackDescription = nowPlaying.length() == 0
				    ? getString(R.string.listening_to, AppNames.getName(this, appNameResId)) : nowPlaying;
				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_TEXT, trackDescription);
				startActivity(share);
				handled = true;
				break;
			case R.id.refresh:
				// The scroll position is saved before expansion, so refreshPlaylistView can
				// restore it when the expanded list arrives.
				savePlaybackState();
				expandPlaylist();
				return true;
			case R.id.goto_current_track:
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					layoutManager.scrollToPosition(playlist.getCurrentIndex());
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				handled = true;
				break;
		}
		if (!handled) {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		int checkedItemId;
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				// Checks the submenu entries that match the saved shuffle and repeat modes, so the
				// menu always reflects the preferences.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					checkedItemId = R.id.shuffle_mode_off;
				} else {
					checkedItemId = R.id.shuffle_mode_on;
				}
				MenuItem checkedItem =
				    subMenu.findItem(checkedItemId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				checkedItemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case OFF:
						checkedItemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						checkedItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedItemId = R.id.repeat_mode_all;
						break;
				}
				MenuItem checkedItem =
				    subMenu.findItem(checkedItemId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The possible parent screens come from the activity_000_classes string array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio599626_activity_title);
	}

	/**
	 * Ignores every service broadcast unless the service is playing this screen's list. It keeps
	 * the title, time, buttons and rows in step with the player.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrent()) {
				return;
			}
			if ("com.zalnovik.rachid.androapp2020.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.zalnovik.rachid.androapp2020.extra.STATE");
				// valueOf throws if the STATE extra is missing or names no PlayerState constant.
				AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(state);
				switch (playerState) {
					// Preparing shows the pause button and a zeroed position with the new title.
					// Stopped resets everything and blanks a real title. Playing triggers a full
					// refresh. Paused starts the blinking time.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						resetCurrentTimeBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						resetCurrentTimeBlink();
						if (statusText != null &&
						        !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updateFromService();
						updatePlayPauseButtons(true);
						resetCurrentTimeBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlink();
						break;
					default:
						break;
				}
				// Rows are redrawn after any state change, so row indicators follow the player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			} else if ("com.zalnovik.rachid.androapp2020.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates move the thumb and the label together.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.zalnovik.rachid.androapp2020.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					String timeText = TimeFormat.format(seekPosition);
					setCurrentTime(timeText);
				}
				return;
			} else if ("com.zalnovik.rachid.androapp2020.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.zalnovik.rachid.androapp2020.extra.NOW_PLAYING_TEXT");
				// An empty text becomes no_track. While the player is stopped, a non-empty text is
				// shown as blank unless no_track is already displayed.
				if (nowPlayingText == null ||
				        nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null &&
				           audioService.getPlayerState() == AudioService.PlayerState.Stopped &&
				           statusText != null &&
				           !statusText.equals(getString(R.string.no_track))) {
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
				return;
			} else if ("com.zalnovik.rachid.androapp2020.broadcast.TRACK_CHANGED".equals(action)) {
				return;
			} else if ("com.zalnovik.rachid.androapp2020.broadcast.ERROR".equals(action)) {
				// A service error message replaces the title text.
				String errorMessage = intent.getStringExtra("com.zalnovik.rachid.androapp2020.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The cache finished loading, so the entries are reconciled with the playlist.
			syncCache();
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.zalnovik.rachid.androapp2020.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.zalnovik.rachid.androapp2020.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Handles the manager's results. Loaded and expanded lists are adopted, a missing file leads
	 * to expansion, and an expansion error stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.zalnovik.rachid.androapp2020.Audio599626.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced, so it compares the service's list with the
				// old one. It is true when the service has no list or plays the old one.
				boolean samePlaylist =
				    audioService != null && (audioService.getPlaylist() == null ||
				    audioService.getPlaylist().isSameAs(
				        playlist));
				// The modes are read before the swap, so the new list takes the saved choices
				// rather than the modes stored in its file.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio599626_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIcons();
					// A loaded list is saved straight back through the manager. An expanded list
					// skips this step because its save is requested with the expansion itself.
					savePlaylist();
					// A service that held no list or the old one is moved onto the new instance,
					// even when syncServicePlaylist declined to do so.
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateFromService();
					if (audioService != null && isPlayingCurrent() &&
					        audioService.getPlayerState() == AudioService.PlayerState.Paused) {
						startBlink();
					}
					syncCache();
				}
				return;
			} else {
				if ("com.zalnovik.rachid.androapp2020.Audio599626.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
					// If no saved file could be loaded, the list is rebuilt from the resource
					// arrays.
					expandPlaylist();
					return;
				}
				if ("com.zalnovik.rachid.androapp2020.Audio599626.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
					boolean samePlaylist =
					    audioService != null && (audioService.getPlaylist() == null ||
					    audioService.getPlaylist().isSameAs(
					        playlist));
					Playlist.RepeatMode repeatMode = getRepeatMode();
					Playlist.ShuffleMode shuffleMode = getShuffleMode();
					Playlist loadedPlaylist = Audio599626_PlaylistManager.getCurrentPlaylist();
					if (loadedPlaylist != null) {
						playlist = loadedPlaylist;
						playlist.repeatMode = repeatMode;
						playlist.shuffleMode = shuffleMode;
						syncServicePlaylist(playlist);
						refreshPlaylistView();
						updateModeIcons();
						if (samePlaylist) {
							audioService.setPlaylist(playlist);
							audioService.startPosition = 0;
						}
						syncCache();
					}
					// The animation stops even when the manager had no playlist to give.
					stopRefreshAnimation();
					return;
				}
				if ("com.zalnovik.rachid.androapp2020.Audio599626.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
					return;
				}
				if ("com.zalnovik.rachid.androapp2020.Audio599626.PlaylistManager.broadcast.ERROR".equals(action)) {
					String statusString = intent.getStringExtra("com.zalnovik.rachid.androapp2020.PlaylistManager.extra.STATUS");
					if (statusString != null) {
						// valueOf throws if the STATUS extra names no PlaylistStatus constant.
						// Only ERROR_EXPANDING has a visible effect.
						PlaylistStatus status = PlaylistStatus.valueOf(statusString);
						switch (status) {
							case ERROR_LOADING:
							case ERROR_SAVING:
								return;
							case ERROR_EXPANDING:
								stopRefreshAnimation();
								return;
							default:
								return;
						}
					}
				}
			}
		}
	}

	/**
	 * Runs off the main thread over every playlist item. It fixes cache flags and states against
	 * files on disk and the service's current track, and returns whether anything changed so
	 * onPostExecute can redraw the rows.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio599626 owner;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed;
			if (owner.playlist != null && owner.audioCacheService != null) {
				// Both values are read once for the whole pass.
				boolean networkStateOk = NetworkState.isConnected();
				boolean downloadEnabled = NetworkState.isDownloadAllowed();
				int count = owner.playlist.size();
				changed = false;
				if (owner.audioService != null) {
					boolean samePlaylist = this.owner.playlist.isSameAs(this.owner.audioService.getPlaylist());
					// When the service plays another list, playingItem is AudioItem.empty(), and
					// each item is compared with it through matches.
					AudioItem playingItem = samePlaylist ? this.owner.audioService.getCurrentItem() : AudioItem.empty();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = this.owner.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isPlaying = item.matches(playingItem);
							if (this.owner.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = this.owner.audioCacheService.getItem(uri);
								// An entry flagged as cached loses the flag when hasFile is false.
								// An unflagged entry in DOWNLOADED gets the flag back when hasFile
								// is true, or drops to NONE otherwise.
								if (cacheItem.cached) {
									boolean hasFile = networkStateOk && owner.hasCachedFile(cacheItem.fileName);
									if (!hasFile) {
										this.owner.audioCacheService.setItemFlag(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean hasFile = networkStateOk && owner.hasCachedFile(cacheItem.fileName);
									if (hasFile) {
										this.owner.audioCacheService.setItemFlag(uri, true);
									} else {
										this.owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								// The state used for the next two checks is read from the
								// CacheItem object fetched above.
								CacheItem.CacheState currentState = cacheItem.state;
								// Queued items are handed to queueDownload again only while
								// downloads are allowed, and only for remote items that are not
								// live streams.
								if (downloadEnabled && currentState == CacheItem.CacheState.QUEUED) {
									if (item.isRemote() && !item.trackType.isLiveStream()) {
										this.owner.audioCacheService.queueDownload(item.uri);
									}
								} else if (currentState == CacheItem.CacheState.PLAYING || currentState == CacheItem.CacheState.STREAMING) {
									if (!samePlaylist || !isPlaying) {
										this.owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// The item the service is on is marked STREAMING or PLAYING while
							// playing, and PAUSED while paused. A stopped current item keeps its
							// state.
							if (samePlaylist && isPlaying) {
								if (this.owner.audioService.isPlaying()) {
									if (this.owner.audioService.isStreaming()) {
										this.owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										this.owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (this.owner.audioService.isPaused()) {
									this.owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a service only the file checks run, because there is no current
					// track to mark.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = this.owner.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (this.owner.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = this.owner.audioCacheService.getItem(uri);
								if (cacheItem.cached) {
									boolean hasFile = networkStateOk && owner.hasCachedFile(cacheItem.fileName);
									if (!hasFile) {
										this.owner.audioCacheService.setItemFlag(uri, false);
									} else {
										// A cached entry whose file check passes needs no change,
										// so the loop moves on without setting changed.
										continue;
									}
									changed = true;
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean hasFile = networkStateOk && owner.hasCachedFile(cacheItem.fileName);
									if (hasFile) {
										this.owner.audioCacheService.setItemFlag(uri, true);
									} else {
										this.owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			} else if (this.owner.playlist != null) {
				changed = false;
			} else {
				changed = false;
			}
			return Boolean.valueOf(changed);
		}

		/**
		 * The rows are redrawn only when the pass was not cancelled, reported a change, and the
		 * list view still exists.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean updated = (Boolean) result;
			if (!isCancelled() && updated.booleanValue() && owner.recyclerView != null) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}
}
