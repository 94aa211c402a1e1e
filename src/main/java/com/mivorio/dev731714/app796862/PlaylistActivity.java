package com.mivorio.dev731714.app796862;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;

/**
 * A screen that lists one playlist and shows the info of its tracks. The playlist is built by the
 * screen's own playlist manager from the screen's four data arrays: the screen seeds the manager
 * with an empty playlist, sends EXPAND and lists the manager's playlist on PLAYLIST_EXPANDED. Each
 * row's context menu offers "Track info", which looks the track up while dialog 3 (a progress
 * dialog) shows; the screen's own callback classes take the result, fill the track fields and show
 * dialog 2, or show only the track's title and description, or toast that no info could be had.
 * A screen class names its manager and data in its constructor and creates its callbacks.
 */
abstract class PlaylistActivity extends MivorioActivity
        implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private final int titleId;
    private final int filesId;
    private final int titlesId;
    private final int descriptionsId;
    private final int typesId;
    private final Class<?> managerClass;

    // The texts of dialog 2's sections; the callbacks fill them before they show the dialog
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    /**
     * True while dialog 2 should be shown; onPrepareDialog fills the dialog only then.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    private View trackInfoView;

    AudioItem pendingInfoItem;
    TrackInfoTask infoTask;
    /**
     * The page a stream's server gave instead of its status; the stream callbacks keep it.
     */
    volatile String lastBadHtml;

    Playlist currentPlaylist;
    protected RecyclerView recyclerView;
    final Handler handler = new Handler();

    private LocalBroadcastManager localBroadcast;
    private PlaylistManagerReceiver playlistManagerReceiver;

    PlaylistActivity(int titleId, int filesId, int titlesId, int descriptionsId, int typesId,
                     Class<?> managerClass) {
        this.titleId = titleId;
        this.filesId = filesId;
        this.titlesId = titlesId;
        this.descriptionsId = descriptionsId;
        this.typesId = typesId;
        this.managerClass = managerClass;
    }

    /** Hands the manager the playlist to expand (the manager's own static setter). */
    abstract void setManagerPlaylist(Playlist playlist);

    /** The manager's playlist (its own static getter). */
    abstract Playlist getManagerPlaylist();

    /** The callback that takes a live stream's status (its $16-kind class). */
    abstract StreamInfoTask.Callback createStreamCallback(AudioItem item);

    /** The callback that takes an asset's or a URL's tags (its $17-kind class). */
    abstract TrackInfoCallback createTagCallback(AudioItem item);

    /** Shows dialog 2 with the track's title and description only (its $18-kind class). */
    abstract Runnable createFallback(AudioItem item);

    /** Removes dialog 3 and toasts that there is no track info (its $19-kind class). */
    abstract Runnable createErrorToast();

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Playlist newPlaylist = getManagerPlaylist();
            if (newPlaylist != null) {
                currentPlaylist = newPlaylist;
                ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(currentPlaylist);
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcast = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(titleId);
        if (savedInstanceState != null) {
            // The dialogs that were showing come back with their track info, and a lookup that
            // was under way starts again for its item when dialog 3 is prepared
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, null, R.layout.audio_list_row_audio316200);
        // These screens offer track info alone: no downloads
        adapter.offersCacheActions = false;
        recyclerView.setAdapter(adapter);

        expandPlaylist();
    }

    /**
     * Seeds the manager with an empty playlist that carries the id, asset folder and load mode;
     * the manager fills it from the four arrays and answers PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = getClass().getSimpleName();
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.id = getClass().getName();
        setManagerPlaylist(expander.build());

        String prefix = "com.mivorio.dev731714.app796862.PlaylistManager.extra.";
        Intent expandIntent = new Intent(this, managerClass);
        expandIntent.setAction("com.mivorio.dev731714.app796862." + getClass().getSimpleName()
                + ".PlaylistManager.action.EXPAND");
        expandIntent.putExtra(prefix + "FILES_RES_ID", filesId);
        expandIntent.putExtra(prefix + "TITLES_RES_ID", titlesId);
        expandIntent.putExtra(prefix + "DESCRIPTIONS_RES_ID", descriptionsId);
        expandIntent.putExtra(prefix + "TRACK_TYPES_RES_ID", typesId);
        startService(expandIntent);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            // Taken from the live view, so that dialog 2 reopens at the same place
            trackInfoScrollY = trackInfoView.findViewById(R.id.scrollview).getScrollY();
            outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796862."
                    + getClass().getSimpleName() + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            localBroadcast.registerReceiver(playlistManagerReceiver, filter);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (playlistManagerReceiver != null) {
            localBroadcast.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
    }

    /**
     * Cancelling the lookup keeps its callback from reaching this destroyed screen.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        super.onDestroy();
    }

    /**
     * These screens play nothing themselves: a click on a row does nothing.
     */
    @Override
    public void onItemClick(int index) {
    }

    /**
     * The entry's item id is the track index; group 6 is "Track info".
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (currentPlaylist != null && currentPlaylist.isValidIndex(index)) {
            AudioItem item = currentPlaylist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
        }
    }

    /**
     * Opens the progress dialog, whose onPrepareDialog starts the lookup of pendingInfoItem, so
     * the field is set before showDialog(3).
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getGroupId() == 6 && currentPlaylist != null) {
            AudioItem selected = currentPlaylist.getItem(item.getItemId());
            if (selected != null) {
                pendingInfoItem = selected;
                showDialog(3);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * The lookup is over: its task and item are cleared, and so are the texts of the last track
     * shown, so that a section a callback leaves unset stays empty.
     */
    void clearTrackInfo() {
        infoTask = null;
        pendingInfoItem = null;
        trackTitle = trackArtist = trackAlbum = trackYear = trackShoutcast = trackDescription = null;
    }

    /**
     * Dialog 2 opens scrolled to its top.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Fills dialog 2's views from the track fields. A section (heading, divider and text) shows
     * only when its text is not empty; a track without a title says so.
     */
    void updateTrackInfoViews() {
        if (trackInfoView == null) {
            return;
        }
        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (trackTitle != null && trackTitle.length() > 0) {
            titleText.setText(trackTitle);
        } else {
            titleText.setText(R.string.track_has_no_title);
        }
        showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackArtist);
        showSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackAlbum);
        showSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackYear);
        showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackShoutcast);
        showSection(R.id.description_heading, R.id.description_line, R.id.description_text,
                trackDescription);

        // Posted, because the text is not laid out yet and a scroll now would be clamped
        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
        scrollView.post(new Runnable() {
            public void run() {
                scrollView.scrollTo(0, trackInfoScrollY);
            }
        });
    }

    private void showSection(int headingId, int lineId, int textId, String text) {
        int visibility = (text != null && text.length() > 0) ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView textView = (TextView) trackInfoView.findViewById(textId);
        textView.setText(text);
        textView.setVisibility(visibility);
    }

    /**
     * Shows a live stream's status in dialog 2. TrackInfo2.empty() (compared by reference) and
     * null, which a failed lookup gives, leave only the track's title and description. The
     * dialog swap is posted, as this also runs while dialog 3 is being prepared.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        clearTrackInfo();
        handler.post(new Runnable() {
            public void run() {
                removeDialog(3);
                trackTitle = item.title;
                trackShoutcast = "";
                if (info != null && info != TrackInfo2.empty()) {
                    String eol = System.getProperty("line.separator");
                    if (info.getSongTitle().length() > 0) {
                        // e.g. "Station\n\nArtist - Tune"
                        trackTitle = item.title + eol + eol + info.getSongTitle();
                    }
                    // Any non-zero status counts as online
                    trackShoutcast = getString((info.status != 0) ?
                            R.string.metadata_status_online : R.string.metadata_status_offline)
                            + eol + getString(R.string.metadata_current_listeners,
                                    info.currentListeners, info.uniqueListeners)
                            + eol + getString(R.string.metadata_peak_listeners, info.peakListeners)
                            + eol + getString(R.string.metadata_max_listeners, info.maxListeners)
                            + eol + getString(R.string.metadata_bitrate, info.bitrate);
                }
                trackArtist = "";
                trackAlbum = "";
                trackYear = "";
                trackDescription = item.description;
                prepareTrackInfoDialog();
                showingTrackInfo = true;
                showDialog(2);
            }
        });
    }

    /**
     * A stream whose url equals lastBadHtml is not looked up again.
     */
    private boolean differsFromLastBad(String url) {
        return !(url == null || url.equals(lastBadHtml));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the lookup and discards the dialog
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            clearTrackInfo();
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Preparing dialog 3 starts the lookup of pendingInfoItem: a live stream's status page, or the
     * tags of an asset (relative to the playlist's folder) or of a URL. An asset that cannot be
     * opened gets the fallback, and with no item to look up the error toast shows; both are posted,
     * as dialog 3 cannot be removed while it is being prepared.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo) {
                updateTrackInfoViews();
            }
        } else if (id == 3) {
            final AudioItem item = pendingInfoItem;
            if (item == null) {
                handler.post(createErrorToast());
            } else if (item.trackType.isLiveStream()) {
                if (differsFromLastBad(item.url)) {
                    StreamInfoTask stream = new StreamInfoTask(createStreamCallback(item));
                    infoTask = stream;
                    stream.execute(item.url);
                } else {
                    showTrackInfo(item, TrackInfo2.empty());
                }
            } else if (item.isAsset()) {
                AssetInfoTask asset = new AssetInfoTask(createTagCallback(item));
                infoTask = asset;
                try {
                    String filename = item.url;
                    String folder = (currentPlaylist != null) ? currentPlaylist.folder
                            : getClass().getSimpleName();
                    if (folder != null && !"".equals(folder)) {
                        filename = folder + "/" + filename;
                    }
                    AssetFileDescriptor afd = getAssets().openFd(filename);
                    asset.execute(afd);
                } catch (IOException e) {
                    e.printStackTrace();
                    clearTrackInfo();
                    handler.post(createFallback(item));
                }
            } else {
                UrlInfoTask url = new UrlInfoTask(createTagCallback(item));
                infoTask = url;
                url.execute(item.url);
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return new MivorioActivity.ActivityChecker().isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(titleId);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    }
}
