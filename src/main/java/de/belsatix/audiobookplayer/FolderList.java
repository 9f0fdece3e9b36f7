/*
 * Android screen for browsing the audiobook folders known to a bound playback service, in either a
 * hierarchical view (one folder at a time, with parent and root buttons) or a flat view (every
 * folder that has files), drawn either as a list or as a gallery. Once the service connects,
 * playbackConnected picks the starting folder and updateList rebuilds the active adapter from
 * service queries. Clicks, long clicks and option dialogs then change currentfolderInfo or
 * selectedFolderInfo and either rebuild the list, change the service's folder selection, start
 * playback, or end the activity with a result bundle. A small player panel shows the current
 * track, and a self-rescheduling runnable refreshes its progress bar every 500 ms while playing.
 * With the "forTrackList" extra the screen serves only to pick a folder and return it.
 */
package de.belsatix.audiobookplayer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

import de.belsatix.BitmapUtil;
import de.belsatix.audiobookplayer.playback.FolderManager;
import de.belsatix.audiobookplayer.playback.PlaybackService;
import de.belsatix.audiobookplayer.playback.PlaylistHelper;
import de.belsatix.mortplayer.FolderInfo;
import de.belsatix.mortplayer.IOnTrackChanged;
import de.belsatix.mortplayer.TrackInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Folder browser activity. It keeps the chosen folder and view mode in fields that the click
 * handlers and updateList share.
 */
public class FolderList extends BaseSubActivity {

    /**
     * Option codes are stored in currentOptions in the same order as the dialog labels, and
     * onSelDlgItemClick dispatches on them.
     */
    private static final short OPT_PLAY = 0;

    private static final short OPT_SELECT = 1;

    private static final short OPT_SEL_FILE = 2;

    private static final short OPT_SEL_ADD_TREE = 3;

    private static final short OPT_SEL_REMOVE_TREE = 4;

    private static final short OPT_SEL_ADD_FOLDER = 5;

    private static final short OPT_SEL_REMOVE_FOLDER = 6;

    private static final short OPT_SEL_CLEAR = 7;

    private static final short OPT_ADD_PLAYLIST = 8;

    private static final short OPT_MENU_TOGGLE = 9;

    private ListView listView;

    private AdapterView galleryView;

    private ImageButton toParentFolder;

    private ImageButton folderCover;

    private ImageButton toRootFolder;

    private TextView currentFolderName;

    private Button toFlatView;

    private Button toHierarchicalView;

    private Button toggleGallery;

    private Button toggleGallery2;

    private ImageView playBtn;

    private ProgressBar position;

    private ImageView currentCover;

    private TextView trackTitle;

    private TextView trackFile;

    private TextView trackArtistAlbum;

    /**
     * Folder whose contents are shown. Every navigation step sets this field and then calls
     * updateList.
     */
    private FolderInfo currentfolderInfo = null;

    /**
     * Folder that the open option or selection dialog acts on. It is set just before
     * showOptionMenu or showFolderSelectionMenu is called.
     */
    private FolderInfo selectedFolderInfo = null;

    /**
     * Parent of currentfolderInfo, or null at the top. Both the parent and root buttons check it.
     */
    private FolderInfo parentFolderInfo = null;

    /**
     * Root folder from the service. updateList uses it for flat-view relative paths and for the
     * root button, so it must be set before updateList runs.
     */
    private FolderInfo rootFolderInfo = null;

    private FolderArrayAdapter folderList;

    private FolderGalleryAdapter folderGallery;

    /**
     * Entries most recently fetched for the current view, either subfolders, all folders with
     * files, or playlist entries.
     */
    private List<FolderInfo> subFolderInfos;

    /**
     * Local copy of the pids the service has selected. updateList reloads it on every rebuild, and
     * the menus and the selection toggle read it.
     */
    private List<Long> selectedFolderPids = new ArrayList<Long>();

    /**
     * True when started with the "forTrackList" intent extra. In that mode short clicks end the
     * activity with mode -1, and no menu buttons are wired to the adapters.
     */
    private boolean forTrackList = false;

    private boolean hierarchicalView;

    private boolean showGallery;

    private View hierarchicalHeader;

    private View flatHeader;

    /**
     * Keeps the selection hint to at most one showing per activity instance.
     */
    private boolean selectionInfoAlreadyShown;

    /**
     * Full path of the folder to restore or highlight. It comes from the saved state or from the
     * parent-button handler, and updateList prefers it over the service's current folder when
     * choosing the row to preselect.
     */
    private String recentFolder = null;

    /**
     * Runs once the service is bound. It restores the last shown folder by path and falls back to
     * the service's current folder, then to the root. With no root there is nothing to browse,
     * so the activity finishes.
     */
    @Override
    public void playbackConnected() {
        // When the current folder has a parent, the code moves one level up, so the list opens on
        // the folder that contains it and updateList can preselect it as a row. For example, a
        // remembered /Books/Author/Title opens /Books/Author with Title highlighted.
        folderList.clear();
        folderGallery.setIPlayback(iPlayback);
        folderList.setIPlayback(iPlayback);
        try {
            // Failures from the service anywhere in this block leave the screen as it is, with the
            // play button still disabled.
            updateTrackInfos();

            currentfolderInfo = null;
            if (recentFolder != null) {
                // A return value of -1 means the saved path is no longer known to the service.
                long recentFolderId = iPlayback.findFolder(recentFolder);
                if (recentFolderId != -1) {
                    currentfolderInfo = iPlayback.getFolderInfo(recentFolderId);
                }
            }
            if (currentfolderInfo == null) {
                currentfolderInfo = iPlayback.getCurrentFolderInfo();
            }
            rootFolderInfo = iPlayback.getRootFolderInfo();
            if (rootFolderInfo != null) {
                if (currentfolderInfo == null) {
                    currentfolderInfo = rootFolderInfo;
                }

                if (currentfolderInfo.getParentFolder() != null) {
                    parentFolderInfo = iPlayback.getFolderInfo(currentfolderInfo.getParentFolder());
                    if (parentFolderInfo != null) {
                        currentfolderInfo = parentFolderInfo;

                        if (currentfolderInfo.getParentFolder() != null) {
                            parentFolderInfo = iPlayback.getFolderInfo(currentfolderInfo
                                .getParentFolder());
                        } else {
                            parentFolderInfo = null;
                        }
                    }
                }

                // The play button stays disabled from updateViewElements until a root folder is
                // known.
                playBtn.setEnabled(true);
                updateList();
            } else {
                // With no root folder, nothing can be browsed.
                finish();
            }
        } catch (RemoteException e) {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The service calls this from a binder thread, so the UI refresh is posted to the
        // activity's handler. The nested null check covers a callback that arrives after the
        // service has been disconnected.
        onTrackChanged = new IOnTrackChanged.Stub() {
            @Override
            public void onTrackChanged() throws RemoteException {
                final Runnable updateTrackInfos = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (iPlayback != null) {
                                updateTrackInfos();
                            }
                        } catch (Throwable t) {
                            // ignore
                        }
                    }
                };
                handler.post(updateTrackInfos);
            }
        };
        initialize();

        // Reads the saved path before the base onCreate runs, so it is already in place when
        // playbackConnected uses it.
        if (savedInstanceState != null && savedInstanceState.containsKey("recentFolder")) {
            recentFolder = savedInstanceState.getString("recentFolder");
        } else {
            recentFolder = null;
        }
        super.onCreate(savedInstanceState);

        setContentView(R.layout.folderlist);

        initializeBackground();

        selectionInfoAlreadyShown = false;
        // A missing intent or extra leaves forTrackList false.
        if (getIntent() != null && getIntent().getBooleanExtra("forTrackList", false)) {
            forTrackList = true;
        }

        // Both adapters get the playback reference available here. playbackConnected hands them
        // the service again later through setIPlayback. In track-list mode no menu-button listener
        // is passed.
        folderGallery = new FolderGalleryAdapter(this, iPlayback, new ArrayList<FolderInfo>(),
            forTrackList ? null : menuButtonGalleryClickListener, currentTheme);
        folderList = new FolderArrayAdapter(this, iPlayback, new ArrayList<FolderInfo>(),
            itemButtonClickListener, forTrackList ? null : menuButtonClickListener, currentTheme);

        updateViewElements();

        // Navigation buttons stay disabled until updateList knows the current folder.
        toParentFolder.setEnabled(false);
        toRootFolder.setEnabled(false);
    }

    @Override
    public void onDestroy() {
        // Null checks cover the case where onCreate did not get as far as creating the adapters.
        if (folderGallery != null) {
            folderGallery.destroy();
        }
        if (folderList != null) {
            folderList.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        if (currentfolderInfo != null) {
            // Also stores the path in recentFolder, so a rebuild within the same instance
            // preselects the same folder.
            recentFolder = currentfolderInfo.getFullPath();
            savedInstanceState.putString("recentFolder", currentfolderInfo.getFullPath());
        }
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.containsKey("recentFolder")) {
            recentFolder = savedInstanceState.getString("recentFolder");
        } else {
            recentFolder = null;
        }
    }

    /**
     * Looks up and wires every view again. Both onCreate and onConfigurationChanged call it right
     * after setContentView, because the old view references become invalid once the layout is
     * re-inflated. It also reads the view-mode preferences, defaulting to hierarchical list view.
     */
    private void updateViewElements() {
        hierarchicalView = prefs.getBoolean("folders_hierarchical", true);
        showGallery = prefs.getBoolean("folders_gallery", false);

        hierarchicalHeader = findViewById(R.id.hierarchicalHeader);
        folderCover = (ImageButton)findViewById(R.id.folderCover);
        currentFolderName = (TextView)findViewById(R.id.currentFolderName);
        toParentFolder = (ImageButton)findViewById(R.id.toParentFolder);
        toParentFolder.setOnClickListener(onParentClickListener);
        toRootFolder = (ImageButton)findViewById(R.id.toRootFolder);
        toRootFolder.setOnClickListener(onRootClickListener);
        toFlatView = (Button)findViewById(R.id.toFlatView);
        toFlatView.setOnClickListener(onFlatViewClickListener);
        toggleGallery = (Button)findViewById(R.id.toggleGallery);
        toggleGallery.setOnClickListener(onToggleGalleryClickListener);
        toggleGallery.setText(showGallery ? R.string.foldersList : R.string.foldersGallery);
        toggleGallery2 = (Button)findViewById(R.id.toggleGallery2);
        toggleGallery2.setOnClickListener(onToggleGalleryClickListener);
        toggleGallery2.setText(showGallery ? R.string.foldersList : R.string.foldersGallery);

        flatHeader = findViewById(R.id.flatHeader);
        toHierarchicalView = (Button)findViewById(R.id.toHierarchicalView);
        toHierarchicalView.setOnClickListener(onHierarchicalViewClickListener);

        listView = (ListView)findViewById(android.R.id.list);
        listView.setAdapter(folderList);
        listView.setOnItemClickListener(onListClickListener);
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> av, View v, int pos, long id) {
                FolderInfo folderInfo = folderList.getItem(pos);
                // Entries with negative pids get no menu, and returning false lets the long press
                // go unconsumed. Folders with their own files get the full option menu unless in
                // track-list mode. All other entries get only the selection menu.
                if (folderInfo.getPid() >= 0) {
                    if (folderInfo.getPlayableFiles() > 0 && !forTrackList) {
                        selectedFolderInfo = folderInfo;
                        showOptionMenu();
                        return true;
                    } else {
                        selectedFolderInfo = folderInfo;
                        showFolderSelectionMenu();
                        return true;
                    }
                }
                return false;
            }
        });

        galleryView = (AdapterView)findViewById(R.id.gallery);
        galleryView.setAdapter(folderGallery);
        galleryView.setOnItemClickListener(onGalleryClickListener);
        galleryView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> av, View v, int pos, long id) {
                // As in the list handler, negative pids (playlist entries) get no menu.
                FolderInfo folderInfo = folderGallery.getItem(pos);
                // Unlike the list handler, a long press on an entry with a non-negative pid is
                // always consumed, whichever menu it opens.
                if (folderInfo.getPid() < 0) {
                    return false;
                }
                if (folderInfo.getPlayableFiles() > 0 && !forTrackList) {
                    selectedFolderInfo = folderInfo;
                    showOptionMenu();
                    return true;
                } else {
                    selectedFolderInfo = folderInfo;
                    showFolderSelectionMenu();
                }
                return true;
            }
        });

        currentCover = (ImageView)findViewById(R.id.cover);
        currentCover.setOnClickListener(onPlayClickListener);
        playBtn = (ImageView)findViewById(R.id.play);
        trackFile = (TextView)findViewById(R.id.trackFile);
        trackTitle = (TextView)findViewById(R.id.trackTitle);
        trackArtistAlbum = (TextView)findViewById(R.id.trackArtistAlbum);
        position = (ProgressBar)findViewById(R.id.position);

        playBtn.setOnClickListener(onPlayClickListener);
        // Stays disabled until playbackConnected confirms a root folder, or until
        // onConfigurationChanged re-enables it.
        playBtn.setEnabled(false);

        AdView ad = (AdView)findViewById(R.id.ad);
        // Ads are shown unless the "showAds" preference is false, and an ad request is made only
        // when they are visible.
        boolean showAds = prefs.getBoolean("showAds", true);
        ad.setVisibility(showAds ? View.VISIBLE : View.GONE);

        if (showAds)
            ad.loadAd(new AdRequest());
    }

    /**
     * Refreshes the player panel from the service, but only once the service reports that it is
     * initialized. If the service is playing, it also restarts the 500 ms progress loop.
     */
    private void updateTrackInfos() {
        try {
            if (iPlayback != null && iPlayback.isInitialized()) {
                String currentCoverFile = iPlayback.getTrackCover();
                Bitmap bitmap;
                if (currentCoverFile != null) {
                    try {
                        // The cover is scaled to 100×100. Any failure while decoding, including
                        // out-of-memory errors, falls back to the default cover instead of ending
                        // the refresh.
                        bitmap = BitmapUtil.loadResizedBitmap(currentCoverFile, 100, 100, true);
                        currentCover.setImageBitmap(bitmap);
                    } catch (Throwable e) {
                        Log.e("MortPlayer Audio Books", "Error loading bitmap", e);
                        currentCover.setImageResource(MainPlayer.getDefaultCoverResource(this));
                    }

                } else {
                    currentCover.setImageResource(MainPlayer.getDefaultCoverResource(this));
                }

                setCurrentTrack(iPlayback.getTrackInfo());

                if (iPlayback.getCurrentState() == PlaybackService.STATE_PLAYING) {
                    // timeUpdateRunnable removes its own pending copy before rescheduling itself,
                    // so repeated calls here still leave one running loop.
                    handler.postDelayed(timeUpdateRunnable, 500);
                }
            }
        } catch (RemoteException e) {
        }
    }

    /**
     * Update the list according to the currently selected folder.
     * 
     * @throws RemoteException
     */
    protected void updateList() throws RemoteException {
        // The empty view is hidden at the start and shown again only when the rebuilt list turns
        // out to be empty.
        findViewById(android.R.id.empty).setVisibility(View.GONE);
        String preselectFolder;
        ArrayAdapter<FolderInfo> activeAdapter;

        if (showGallery) {
            galleryView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            activeAdapter = folderGallery;
        } else {
            galleryView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            activeAdapter = folderList;
        }

        // Row to highlight: the remembered path wins. Otherwise the service's current folder is
        // used, so the folder being played is preselected.
        if (recentFolder != null) {
            preselectFolder = recentFolder;
        } else {
            preselectFolder = iPlayback.getCurrentFolderPath();
        }

        if (!hierarchicalView) {
            flatHeader.setVisibility(View.VISIBLE);
            hierarchicalHeader.setVisibility(View.GONE);
            // Both adapters are cleared, even though only one is filled, so switching between
            // gallery and list never shows stale entries.
            folderList.clear();
            folderGallery.clear();

            // Selection markers are reloaded from the service on every rebuild, so they show
            // selections made through the menus as well.
            List<FolderInfo> selectedFolders = iPlayback.getSelectedFoldersPidOnly();
            selectedFolderPids.clear();
            for (FolderInfo fi : selectedFolders) {
                selectedFolderPids.add(fi.getPid());
            }
            folderList.setSelectedFolders(selectedFolderPids);
            folderGallery.setSelectedFolders(selectedFolderPids);

            // Inside the playlist pseudo-folder, the flat view lists a root entry first as a way
            // back, followed by the playlist entries. Everywhere else the playlist shortcuts come
            // first, followed by every folder that has files.
            if (currentfolderInfo.getPid() == FolderManager.FOLDER_PID_PLAYLIST) {
                addRootFolder(activeAdapter);
                subFolderInfos = getPlaylistFiles();
            } else {
                addPlaylistEntries(activeAdapter);
                subFolderInfos = iPlayback.getFoldersWithFiles();
            }
            if (subFolderInfos != null) {
                FolderInfo currentCopy;
                int preselIndex = -1;
                // Displayed names are relative to the root. For example, with root "/sdcard/Books"
                // (13 chars), "/sdcard/Books/Author/Title" becomes substring(14) = "Author/Title".
                int rootLength = rootFolderInfo.getFullPath().length();

                for (FolderInfo folder : subFolderInfos) {
                    // Entries are copies, so the service's objects are not changed. The subfolder
                    // flags are cleared so that a click on the copy runs shortClickAction in
                    // itemClickHandler instead of descending into it.
                    currentCopy = new FolderInfo();
                    currentCopy.setPid(folder.getPid());
                    currentCopy.setFullPath(folder.getFullPath());
                    if (folder.getFullPath().length() > rootLength) {
                        currentCopy.setDisplayedPath(folder.getFullPath().substring(
                            rootLength + 1));
                    } else {
                        // A path no longer than the root's, such as the root itself or the "/"
                        // playlist entries, keeps its own displayed name, because
                        // substring(rootLength + 1) would be out of range.
                        currentCopy.setDisplayedPath(folder.getDisplayedPath());
                    }
                    currentCopy.setCoverFile(folder.getCoverFile());
                    currentCopy.setPlayableFiles(folder.getPlayableFiles());
                    currentCopy.setHasSubfolders(false);
                    currentCopy.setHasPlayableFilesInSubfolders(false);
                    activeAdapter.add(currentCopy);

                    // The index counts the leading root or playlist entries as well, since it is
                    // taken from the adapter after each add. When several entries match, the last
                    // one wins.
                    if (folder.getFullPath().equals(preselectFolder)) {
                        preselIndex = activeAdapter.getCount() - 1;
                    }
                }
                if (preselIndex > -1) {
                    if (showGallery) {
                        ((AdapterView)findViewById(R.id.gallery)).setSelection(preselIndex);
                    } else {
                        ((ListView)findViewById(android.R.id.list)).setSelection(preselIndex);
                    }
                }
            }

            // Shows the empty view instead of an empty list or gallery.
            if (activeAdapter.getCount() == 0) {
                findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
                galleryView.setVisibility(View.GONE);
            }
        } else {
            hierarchicalHeader.setVisibility(View.VISIBLE);
            flatHeader.setVisibility(View.GONE);
            if (currentfolderInfo != null) {
                currentFolderName.setText(currentfolderInfo.getDisplayedPath());

                Bitmap bitmap;

                // Whether to use a cover embedded in the first track when the folder has no image
                // file; the default is on.
                final boolean showEmbeddedCovers = prefs.getBoolean("showFirstEmbeddedCover", true);

                String currentCoverFile = iPlayback.getFolderCover(currentfolderInfo.getFullPath(),
                    showEmbeddedCovers);
                if (currentCoverFile != null) {
                    try {
                        // The header cover is scaled to 75×75. Decoding errors fall back to the
                        // default cover.
                        bitmap = BitmapUtil.loadResizedBitmap(currentCoverFile, 75, 75, true);
                        folderCover.setImageBitmap(bitmap);
                    } catch (Throwable e) {
                        Log.e("MortPlayer Audio Books", "Error loading bitmap", e);
                        setDefaultCover();
                    }
                } else {
                    setDefaultCover();
                }

                // The playlist pseudo-folder has no parent folder record, so its "parent" is the
                // root. This enables the parent button inside it.
                if (currentfolderInfo.getPid() == FolderManager.FOLDER_PID_PLAYLIST) {
                    parentFolderInfo = rootFolderInfo;
                } else {
                    if (currentfolderInfo.getParentFolder() != null) {
                        parentFolderInfo = iPlayback.getFolderInfo(currentfolderInfo
                            .getParentFolder());
                    } else {
                        parentFolderInfo = null;
                    }
                }
                // Compares by pid, so the root button is disabled only while at the root.
                toRootFolder.setEnabled(currentfolderInfo.getPid() != rootFolderInfo.getPid());
                toParentFolder.setEnabled(parentFolderInfo != null);

                folderList.clear();
                folderGallery.clear();

                List<FolderInfo> selectedFolders = iPlayback.getSelectedFoldersPidOnly();
                selectedFolderPids.clear();
                for (FolderInfo fi : selectedFolders) {
                    selectedFolderPids.add(fi.getPid());
                }
                folderList.setSelectedFolders(selectedFolderPids);
                folderGallery.setSelectedFolders(selectedFolderPids);

                // Playlist entries are offered only at the root, listed before the folder's own
                // row and its subfolders.
                if (currentfolderInfo.getPid() == FolderManager.FOLDER_PID_PLAYLIST) {
                    subFolderInfos = getPlaylistFiles();
                } else {
                    if (currentfolderInfo.getPid() == rootFolderInfo.getPid()) {
                        addPlaylistEntries(activeAdapter);
                    }
                    subFolderInfos = iPlayback.getSubFolders(currentfolderInfo.getPid());
                }

                // A folder that has its own files gets a first row, labelled with the
                // selectCurrentFolder string, that stands for the folder itself. Its subfolder
                // flags are cleared, so clicking it plays or selects the folder instead of
                // reopening it.
                if (currentfolderInfo.getPlayableFiles() > 0) {
                    FolderInfo currentCopy = new FolderInfo();
                    currentCopy.setPid(currentfolderInfo.getPid());
                    currentCopy.setFullPath(currentfolderInfo.getFullPath());
                    currentCopy.setDisplayedPath(getString(R.string.selectCurrentFolder));
                    currentCopy.setCoverFile(currentfolderInfo.getCoverFile());
                    currentCopy.setPlayableFiles(currentfolderInfo.getPlayableFiles());
                    currentCopy.setHasSubfolders(false);
                    currentCopy.setHasPlayableFilesInSubfolders(false);
                    activeAdapter.add(currentCopy);
                }

                if (subFolderInfos != null) {
                    int preselIndex = -1;
                    for (FolderInfo folder : subFolderInfos) {
                        // Subfolders are added as the service returned them, so their flags keep
                        // click-to-descend behaviour.
                        activeAdapter.add(folder);
                        if (folder.getFullPath().equals(preselectFolder)) {
                            preselIndex = activeAdapter.getCount() - 1;
                        }
                    }
                    if (preselIndex > -1) {
                        if (showGallery) {
                            ((AdapterView)findViewById(R.id.gallery)).setSelection(preselIndex);
                        } else {
                            ((ListView)findViewById(android.R.id.list)).setSelection(preselIndex);
                        }
                    }
                }
            } else {
                // A null current folder leaves only the "no folders" label and the empty view.
                currentFolderName.setText(R.string.noFolders);
                findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
                galleryView.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Adds a copy of the root that keeps its subfolder flags, so clicking it in itemClickHandler
     * navigates back into the hierarchy instead of starting playback.
     */
    private void addRootFolder(ArrayAdapter<FolderInfo> activeAdapter) {
        FolderInfo currentCopy;
        currentCopy = new FolderInfo();
        currentCopy.setPid(rootFolderInfo.getPid());
        currentCopy.setFullPath(rootFolderInfo.getFullPath());
        currentCopy.setDisplayedPath(rootFolderInfo.getDisplayedPath());
        currentCopy.setCoverFile(rootFolderInfo.getCoverFile());
        currentCopy.setPlayableFiles(rootFolderInfo.getPlayableFiles());
        currentCopy.setHasSubfolders(rootFolderInfo.isHasSubfolders());
        currentCopy.setHasPlayableFilesInSubfolders(rootFolderInfo
            .getHasPlayableFilesInSubfolders());
        activeAdapter.add(currentCopy);
    }

    /**
     * Builds the contents of the playlist pseudo-folder. First comes a "current playlist" entry if
     * the service's playlist holds files, then one entry for each playlist file. Each entry gets
     * the playlist pid and one playable file, so a click on it goes to shortClickAction. The first
     * entry's path is File.separator, only one character long, so shortClickAction loads no
     * playlist file for it. On a service error, the entries built so far are returned.
     */
    private List<FolderInfo> getPlaylistFiles() {
        List<FolderInfo> plInfos = new ArrayList<FolderInfo>();
        try {
            FolderInfo currentCopy;
            if (iPlayback.getFilesOfPlaylist().size() > 0) {
                currentCopy = new FolderInfo();
                currentCopy.setPid(FolderManager.FOLDER_PID_PLAYLIST);
                currentCopy.setFullPath(File.separator);
                currentCopy.setDisplayedPath(getString(R.string.currentPlaylist));
                currentCopy.setCoverFile(null);
                currentCopy.setPlayableFiles(1);
                currentCopy.setHasSubfolders(false);
                currentCopy.setHasPlayableFilesInSubfolders(false);
                plInfos.add(currentCopy);
            }

            List<String> playlistFiles = iPlayback.getPlaylistFiles();
            for (String plFile : playlistFiles) {
                // Playlist file entries get no displayed path here.
                currentCopy = new FolderInfo();
                currentCopy.setPid(FolderManager.FOLDER_PID_PLAYLIST);
                currentCopy.setFullPath(plFile);
                currentCopy.setCoverFile(null);
                currentCopy.setPlayableFiles(1);
                currentCopy.setHasSubfolders(false);
                currentCopy.setHasPlayableFilesInSubfolders(false);
                plInfos.add(currentCopy);
            }
        } catch (RemoteException e) {
        }
        return plInfos;
    }

    /**
     * Adds at most one playlist shortcut. If the service has playlist files, a navigable
     * "playlist" entry is added (no own files, playable subfolders), and clicking it opens
     * getPlaylistFiles. If it has only a current playlist, a directly playable "current playlist"
     * entry is added. If it has neither, nothing is added.
     */
    private void addPlaylistEntries(ArrayAdapter<FolderInfo> activeAdapter) {
        try {
            FolderInfo currentCopy;
            boolean plFilesExist = iPlayback.getPlaylistFiles().size() > 0;

            if (iPlayback.getFilesOfPlaylist().size() > 0 && !plFilesExist) {
                currentCopy = new FolderInfo();
                currentCopy.setPid(FolderManager.FOLDER_PID_PLAYLIST);
                currentCopy.setFullPath(File.separator);
                currentCopy.setDisplayedPath(getString(R.string.currentPlaylist));
                currentCopy.setCoverFile(null);
                currentCopy.setPlayableFiles(1);
                currentCopy.setHasSubfolders(false);
                currentCopy.setHasPlayableFilesInSubfolders(false);
                activeAdapter.add(currentCopy);
            } else if (plFilesExist) {
                currentCopy = new FolderInfo();
                currentCopy.setPid(FolderManager.FOLDER_PID_PLAYLIST);
                currentCopy.setFullPath(File.separator);
                currentCopy.setDisplayedPath(getString(R.string.playlist));
                currentCopy.setCoverFile(null);
                currentCopy.setPlayableFiles(0);
                currentCopy.setHasSubfolders(true);
                currentCopy.setHasPlayableFilesInSubfolders(true);
                activeAdapter.add(currentCopy);
            }
        } catch (RemoteException e) {
        }
    }

    private void setDefaultCover() {
        folderCover.setImageResource(MainPlayer.getDefaultCoverResource(this));
    }

    /**
     * Re-inflates the layout for the new configuration and rebuilds the screen in the same order
     * as a fresh start: views first, then the track panel and the list, and only if the service is
     * bound.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        setContentView(R.layout.folderlist);
        super.onConfigurationChanged(newConfig);
        updateViewElements();
        try {
            if (iPlayback != null) {
                updateTrackInfos();
                updateList();
                // updateViewElements disabled the play button again, so it is re-enabled here once
                // a service is present.
                playBtn.setEnabled(true);
            }
        } catch (RemoteException e) {
        }
    }

    /**
     * Handles the row button in the list. The adapter records which row was pressed in
     * getClickedItem. In normal mode, a leaf folder with its own files toggles its selection in
     * the service. Any other folder with a non-negative pid opens the selection menu.
     */
    protected View.OnClickListener itemButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            selectedFolderInfo = folderList.getItem(folderList.getClickedItem());
            if (forTrackList) {
                if (selectedFolderInfo.getHasPlayableFilesInSubfolders()) {
                    currentfolderInfo = selectedFolderInfo;
                    try {
                        updateList();
                    } catch (RemoteException e) {
                    }
                } else if (selectedFolderInfo.getPlayableFiles() > 0) {
                    currentfolderInfo = selectedFolderInfo;
                    shortClickAction();
                }
            } else {
                if (selectedFolderInfo.getPid() >= 0) {
                    if (selectedFolderInfo.getPlayableFiles() > 0
                        && !selectedFolderInfo.getHasPlayableFilesInSubfolders()) {
                        try {
                            // The hint check runs before selectFolder, while selectedFolderPids
                            // still holds the old state. This way the hint can only appear when
                            // the first folder is selected.
                            if (!selectedFolderPids.contains(selectedFolderInfo.getPid())) {
                                showSelectionInfo();
                                iPlayback.selectFolder(selectedFolderInfo.getPid());
                            } else {
                                iPlayback.deselectFolder(selectedFolderInfo.getPid());
                            }
                            // The rebuild refreshes selectedFolderPids from the service, so the
                            // next tap on the same row reverses the change.
                            updateList();
                        } catch (RemoteException e) {
                        }
                    } else {
                        showFolderSelectionMenu();
                    }
                }
            }
        }
    };

    /**
     * Menu button on a list row. Outside track-list mode it opens the full option menu for any
     * entry with a non-negative pid, whatever its contents.
     */
    protected View.OnClickListener menuButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            selectedFolderInfo = folderList.getItem(folderList.getClickedItem());
            if (forTrackList) {
                if (selectedFolderInfo.getHasPlayableFilesInSubfolders()) {
                    currentfolderInfo = selectedFolderInfo;
                    try {
                        updateList();
                    } catch (RemoteException e) {
                    }
                } else if (selectedFolderInfo.getPlayableFiles() > 0) {
                    currentfolderInfo = selectedFolderInfo;
                    shortClickAction();
                }
            } else {
                if (selectedFolderInfo.getPid() >= 0) {
                    showOptionMenu();
                }
            }

        }
    };

    /**
     * Same as the list menu button, but reads the clicked position from the gallery adapter.
     */
    protected View.OnClickListener menuButtonGalleryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            selectedFolderInfo = folderGallery.getItem(folderGallery.getClickedItem());
            if (forTrackList) {
                if (selectedFolderInfo.getHasPlayableFilesInSubfolders()) {
                    currentfolderInfo = selectedFolderInfo;
                    try {
                        updateList();
                    } catch (RemoteException e) {
                    }
                } else if (selectedFolderInfo.getPlayableFiles() > 0) {
                    currentfolderInfo = selectedFolderInfo;
                    shortClickAction();
                }
            } else {
                if (selectedFolderInfo.getPid() >= 0) {
                    showOptionMenu();
                }
            }

        }
    };

    /**
     * Progress loop: while the service reports playing, it updates the bar and reposts itself
     * after 500 ms. It stops by itself once playback is no longer in the playing state, and
     * updateTrackInfos restarts it. Removing the pending copy first keeps a single chain running.
     */
    protected Runnable timeUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (iPlayback != null
                    && iPlayback.getCurrentState() == PlaybackService.STATE_PLAYING) {
                    position.setProgress(iPlayback.getCurrentPosition());
                    handler.removeCallbacks(timeUpdateRunnable);
                    handler.postDelayed(timeUpdateRunnable, 500);
                }
            } catch (RemoteException e) {
            }
        }
    };

    public AdapterView.OnItemClickListener onListClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
            FolderInfo folderInfo = folderList.getItem(position);
            itemClickHandler(folderInfo);
        }
    };

    public AdapterView.OnItemClickListener onGalleryClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
            FolderInfo folderInfo = folderGallery.getItem(position);
            itemClickHandler(folderInfo);
        }
    };

    protected View.OnClickListener onSelectClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            shortClickAction();
        }
    };

    /**
     * Long press on the current-folder control offers the option menu for the shown folder. In
     * track-list mode it returns false so the press is not consumed.
     */
    protected View.OnLongClickListener onSelectLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (!forTrackList) {
                selectedFolderInfo = currentfolderInfo;
                if (selectedFolderInfo.getPid() >= 0) {
                    showOptionMenu();
                }
                return true;
            }
            return false;
        }
    };

    /**
     * Option codes parallel to the labels of the last dialog built. The dialog's item index
     * "which" is looked up here, so it must be rebuilt together with the labels each time.
     */
    private List<Short> currentOptions = new ArrayList<Short>();

    public DialogInterface.OnClickListener onSelDlgItemClick = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(final DialogInterface dialog, int which) {
            // For example, with labels Play, Select, Select file, Add to playlist, Add folder and
            // Short click default, which=4 gives OPT_SEL_ADD_FOLDER.
            short option = currentOptions.get(which);

            switch (option) {
                case OPT_PLAY:
                    try {
                        // currentfolderInfo is updated so that finishWithResponse reports the
                        // folder that was acted on.
                        currentfolderInfo = selectedFolderInfo;
                        iPlayback.gotoFolder(currentfolderInfo.getPid(), 2);
                        if (prefs.getBoolean("listsCloseAfterSelection", true)) {
                            // Result mode 0 goes with the gotoFolder mode 2 call. Unless the
                            // "listsCloseAfterSelection" preference is false, the activity closes.
                            finishWithResponse(0);
                        }
                    } catch (RemoteException e) {
                    }
                    break;
                case OPT_SELECT:
                    try {
                        currentfolderInfo = selectedFolderInfo;
                        iPlayback.gotoFolder(currentfolderInfo.getPid(), 1);
                        if (prefs.getBoolean("listsCloseAfterSelection", true)) {
                            // Result mode 1 goes with the gotoFolder mode 1 call.
                            finishWithResponse(1);
                        }
                    } catch (RemoteException e) {
                    }
                    break;
                case OPT_SEL_FILE:
                    currentfolderInfo = selectedFolderInfo;
                    // Opens the track list with request code 1. onActivityResult relays its
                    // answer.
                    Intent intent = new Intent(FolderList.this, TrackList.class);
                    intent.putExtra("fromFolderList", true);
                    intent.putExtra("folderPid", currentfolderInfo.getPid());
                    startActivityForResult(intent, 1);
                    break;
                case OPT_SEL_ADD_TREE:
                    try {
                        // The hint is checked before the service call, while the local selection
                        // still shows the earlier state.
                        showSelectionInfo();
                        iPlayback.selectFolderWithChildren(selectedFolderInfo.getPid());
                        updateList();
                    } catch (RemoteException e) {
                    }
                    break;
                case OPT_SEL_REMOVE_TREE:
                    try {
                        iPlayback.deselectFolderWithChildren(selectedFolderInfo.getPid());
                        updateList();
                    } catch (RemoteException e) {
                    }
                    break;
                case OPT_SEL_ADD_FOLDER:
                    try {
                        showSelectionInfo();
                        iPlayback.selectFolder(selectedFolderInfo.getPid());
                        updateList();
                    } catch (RemoteException e) {
                    }
                    break;
                case OPT_SEL_REMOVE_FOLDER:
                    try {
                        iPlayback.deselectFolder(selectedFolderInfo.getPid());
                        updateList();
                    } catch (RemoteException e) {
                    }
                    break;
                case OPT_SEL_CLEAR:
                    try {
                        iPlayback.clearSelectedFolders();
                        updateList();
                    } catch (RemoteException e) {
                    }
                    break;
                case OPT_ADD_PLAYLIST:
                    try {
                        // Adds every file of the folder to the playlist, one service call per
                        // track. The list is not rebuilt afterwards.
                        List<TrackInfo> folderFiles = iPlayback
                            .getFilesOfFolderWithoutTags(selectedFolderInfo.getPid());
                        for (TrackInfo file : folderFiles) {
                            iPlayback.addTrackToPlaylist(selectedFolderInfo, file);
                        }
                    } catch (RemoteException e) {
                    }
                    break;
                case OPT_MENU_TOGGLE:
                    // Opens a second dialog where the user picks what a short click does.
                    // onShortClickDefaultClick stores the choice.
                    CharSequence[] items = getResources().getTextArray(R.array.folderListClick);
                    AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(FolderList.this);
                    dlgBuilder.setTitle(R.string.shortClickDefault);
                    dlgBuilder.setItems(items, onShortClickDefaultClick);
                    dlgBuilder.create().show();
                    break;
            }
        }
    };

    public DialogInterface.OnClickListener onShortClickDefaultClick = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Stores the chosen index as a string. shortClickAction parses it and switches on
            // cases 0 to 3, so the order of R.array.folderListClick must follow those cases. Any
            // other index makes a short click do nothing.
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString("folderMenuShortAction", Integer.toString(which));
            // commit writes synchronously, so the next short click already sees the new value.
            edit.commit();
        }

    };

    /**
     * Goes up one level and remembers the folder being left. updateList then preselects it, so
     * going up from /A/B to /A highlights B.
     */
    protected View.OnClickListener onParentClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (parentFolderInfo != null) {
                recentFolder = currentfolderInfo.getFullPath();
                currentfolderInfo = parentFolderInfo;
                try {
                    updateList();
                } catch (RemoteException e) {
                }
            }
        }
    };

    protected View.OnClickListener onRootClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The check uses parentFolderInfo, so the button does nothing while at the root, where
            // the parent is null.
            if (parentFolderInfo != null) {
                currentfolderInfo = rootFolderInfo;
                try {
                    updateList();
                } catch (RemoteException e) {
                }
            }
        }
    };

    protected View.OnClickListener onPlayClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                // Only acts once the state is past STATE_NOFILE. Loss of the service process
                // (DeadObjectException) is ignored, while any other remote failure is rethrown as
                // a RuntimeException.
                if (iPlayback != null && iPlayback.getCurrentState() > PlaybackService.STATE_NOFILE) {
                    iPlayback.pause();
                }
            } catch (RemoteException e) {
                if (!(e instanceof DeadObjectException)) {
                    throw new RuntimeException("Error in pause", e);
                }
            }
        }
    };

    protected View.OnClickListener onFlatViewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The mode is persisted before the rebuild, so the next start of the screen opens in
            // the same view.
            hierarchicalView = false;
            saveViewPreferences();
            try {
                updateList();
            } catch (RemoteException e) {
            }
        }
    };

    protected View.OnClickListener onHierarchicalViewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            hierarchicalView = true;
            saveViewPreferences();
            try {
                updateList();
            } catch (RemoteException e) {
            }
        }
    };

    protected View.OnClickListener onToggleGalleryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Both toggle buttons show the mode they would switch to: the list label while the
            // gallery is shown, and the gallery label otherwise.
            showGallery = !showGallery;
            toggleGallery.setText(showGallery ? R.string.foldersList : R.string.foldersGallery);
            toggleGallery2.setText(showGallery ? R.string.foldersList : R.string.foldersGallery);
            saveViewPreferences();
            try {
                updateList();
            } catch (RemoteException e) {
            }
        }
    };

    private void saveViewPreferences() {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("folders_hierarchical", hierarchicalView);
        edit.putBoolean("folders_gallery", showGallery);
        edit.commit();
    }

    /**
     * Builds the full option menu for selectedFolderInfo. Play now, Select and Select file are
     * always present. Add to playlist appears only for a non-negative pid with playable files. Add
     * or remove tree appears only when the folder has subfolders that hold playable files. Add or
     * remove folder appears only when the folder has its own files. Clear appears only if
     * something is selected. Short click default is always last. Every label is added together
     * with its code in currentOptions.
     */
    private void showOptionMenu() {
        List<String> items = new ArrayList<String>();
        currentOptions.clear();

        items.add(getString(R.string.playNow));
        currentOptions.add(OPT_PLAY);
        items.add(getString(R.string.selectStopped));
        currentOptions.add(OPT_SELECT);
        items.add(getString(R.string.selectFile));
        currentOptions.add(OPT_SEL_FILE);

        if (selectedFolderInfo.getPid() >= 0 && selectedFolderInfo.getPlayableFiles() > 0) {
            items.add(getString(R.string.addToPlaylist));
            currentOptions.add(OPT_ADD_PLAYLIST);
        }
        if (selectedFolderInfo.isHasSubfolders()
            && selectedFolderInfo.getHasPlayableFilesInSubfolders()) {
            // Add or remove is chosen by whether this pid is in the local selection copy as of the
            // last updateList.
            if (!selectedFolderPids.contains(selectedFolderInfo.getPid())) {
                items.add(getString(R.string.selAddTree));
                currentOptions.add(OPT_SEL_ADD_TREE);
            } else {
                items.add(getString(R.string.selRemoveTree));
                currentOptions.add(OPT_SEL_REMOVE_TREE);
            }
        }
        if (selectedFolderInfo.getPlayableFiles() > 0) {
            if (!selectedFolderPids.contains(selectedFolderInfo.getPid())) {
                items.add(getString(R.string.selAddFolder));
                currentOptions.add(OPT_SEL_ADD_FOLDER);
            } else {
                items.add(getString(R.string.selRemoveFolder));
                currentOptions.add(OPT_SEL_REMOVE_FOLDER);
            }
        }
        if (selectedFolderPids.size() > 0) {
            items.add(getString(R.string.selClear));
            currentOptions.add(OPT_SEL_CLEAR);
        }

        items.add(getString(R.string.shortClickDefault));
        currentOptions.add(OPT_MENU_TOGGLE);

        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(FolderList.this);
        dlgBuilder.setTitle(selectedFolderInfo.getDisplayedPath());
        dlgBuilder.setItems(items.toArray(new String[items.size()]), onSelDlgItemClick);
        dlgBuilder.create().show();
    }

    /**
     * Acts on currentfolderInfo, which callers set first. Playlist entries whose path is longer
     * than one character are real playlist files and are loaded into the service first. The "/"
     * entries skip this step.
     */
    private void shortClickAction() {
        if (currentfolderInfo.getPid() == FolderManager.FOLDER_PID_PLAYLIST && currentfolderInfo.getFullPath().length() > 1) {
            try {
                iPlayback.loadPlaylist(currentfolderInfo.getFullPath(),
                    PlaylistHelper.getRootFolders(this));
            } catch (RemoteException e) {
            }
        }
        if (forTrackList) {
            // In track-list mode, the selection is returned with mode -1 instead of acting on it.
            finishWithResponse(-1);
        } else {
            // Dispatches on the stored short-click choice, defaulting to "0" when none is set.
            switch (Integer.parseInt(prefs.getString("folderMenuShortAction", "0"))) {
                case 0:
                    try {
                        // Case 0 keeps the service's current playing state: the same mode as Play
                        // now while playing, and the same mode as Select otherwise.
                        if (iPlayback.getCurrentState() == PlaybackService.STATE_PLAYING) {
                            iPlayback.gotoFolder(currentfolderInfo.getPid(), 2);
                        } else {
                            iPlayback.gotoFolder(currentfolderInfo.getPid(), 1);
                        }
                    } catch (RemoteException e) {
                    }
                    if (prefs.getBoolean("listsCloseAfterSelection", true)) {
                        finishWithResponse(-1);
                    }
                    break;
                case 1:
                    Intent intent = new Intent(this, TrackList.class);
                    intent.putExtra("fromFolderList", true);
                    intent.putExtra("folderPid", currentfolderInfo.getPid());
                    startActivityForResult(intent, 1);
                    break;
                case 2:
                    try {
                        iPlayback.gotoFolder(currentfolderInfo.getPid(), 2);
                        if (prefs.getBoolean("listsCloseAfterSelection", true)) {
                            finishWithResponse(0);
                        }
                    } catch (RemoteException e) {
                    }
                    break;
                case 3:
                    // Case 3 does nothing for the playlist pseudo-folder.
                    if (currentfolderInfo.getPid() != FolderManager.FOLDER_PID_PLAYLIST) {
                        try {
                            iPlayback.gotoFolder(currentfolderInfo.getPid(), 1);
                            if (prefs.getBoolean("listsCloseAfterSelection", true)) {
                                finishWithResponse(1);
                            }
                        } catch (RemoteException e) {
                        }
                    }
                    break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Intent responseIntent;
        switch (requestCode) {
            // Request code 1 is the track list started from this screen. A null data intent, for
            // example after the user backs out, keeps this screen open.
            case 1:
                if (data != null) {
                    Bundle response = data.getExtras();
                    // Raises the returned mode by 100 before passing it up. A track-list mode of 1
                    // becomes 101, which keeps it apart from the -1, 0 and 1 that
                    // finishWithResponse sends.
                    response.putInt("mode", response.getInt("mode") + 100);
                    responseIntent = new Intent();
                    responseIntent.putExtras(response);
                    setResult(RESULT_OK, responseIntent);
                    finish();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void clearData() {
        // Empties both adapters. The entries are rebuilt on the next updateList.
        folderGallery.clear();
        folderList.clear();
    }

    /**
     * Ends the activity with the current folder's path, its pid and the given mode.
     * currentfolderInfo must be non-null when this is called.
     */
    private void finishWithResponse(int mode) {
        Bundle response = new Bundle();
        response.putString("selFolder", currentfolderInfo.getFullPath());
        response.putLong("selFolderPid", currentfolderInfo.getPid());
        response.putInt("mode", mode);
        Intent responseIntent = new Intent();
        responseIntent.putExtras(response);
        setResult(RESULT_OK, responseIntent);
        finish();
    }

    protected void showSelectionInfo() {
        SharedPreferences preferences = MainPreferences.getSharedPreferences(this);
        // Shows the hint only if the "showFolderSelHint" preference is on, nothing is selected yet
        // and it has not been shown in this instance. The key is passed to the dialog helper too.
        if (preferences.getBoolean("showFolderSelHint", true) && selectedFolderPids.size() == 0
            && !selectionInfoAlreadyShown) {
            selectionInfoAlreadyShown = true;
            new DialogHelper().createMessageDialog(this, R.string.selectionInfoTitle, -1,
                R.string.selectionInfoMessage, "showFolderSelHint", false, null, null);
        }
    }

    /**
     * Selection-only version of the option menu, without the play, select-file and add-to-playlist
     * items. Long presses on entries without own files use it, as do long presses in track-list
     * mode and row-button taps on non-leaf folders.
     */
    private void showFolderSelectionMenu() {
        List<String> items = new ArrayList<String>();
        currentOptions.clear();

        if (selectedFolderInfo.isHasSubfolders()
            && selectedFolderInfo.getHasPlayableFilesInSubfolders()) {
            if (!selectedFolderPids.contains(selectedFolderInfo.getPid())) {
                items.add(getString(R.string.selAddTree));
                currentOptions.add(OPT_SEL_ADD_TREE);
            } else {
                items.add(getString(R.string.selRemoveTree));
                currentOptions.add(OPT_SEL_REMOVE_TREE);
            }
        }
        if (selectedFolderInfo.getPlayableFiles() > 0) {
            if (!selectedFolderPids.contains(selectedFolderInfo.getPid())) {
                items.add(getString(R.string.selAddFolder));
                currentOptions.add(OPT_SEL_ADD_FOLDER);
            } else {
                items.add(getString(R.string.selRemoveFolder));
                currentOptions.add(OPT_SEL_REMOVE_FOLDER);
            }
        }
        if (selectedFolderPids.size() > 0) {
            items.add(getString(R.string.selClear));
            currentOptions.add(OPT_SEL_CLEAR);
        }

        items.add(getString(R.string.shortClickDefault));
        currentOptions.add(OPT_MENU_TOGGLE);

        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(FolderList.this);
        dlgBuilder.setTitle(selectedFolderInfo.getDisplayedPath());
        dlgBuilder.setItems(items.toArray(new String[items.size()]), onSelDlgItemClick);
        dlgBuilder.create().show();
    }

    private void itemClickHandler(FolderInfo folderInfo) {
        // Folders with playable files further down are opened. Folders with only their own files
        // run the short-click action. Entries with neither are ignored, and the pid sign does not
        // change the outcome.
        if (folderInfo.getHasPlayableFilesInSubfolders()) {
            currentfolderInfo = folderInfo;
            try {
                updateList();
            } catch (RemoteException e) {
            }
        } else if (folderInfo.getPlayableFiles() > 0) {
            if (folderInfo.getPid() >= 0) {
                currentfolderInfo = folderInfo;
                shortClickAction();
            } else {
                currentfolderInfo = folderInfo;
                shortClickAction();
            }
        }
    }

    /**
     * Fills the player panel. The progress bar's maximum is the track length and its value the
     * position, both from the service. Artist, album and track number are joined with ", ",
     * skipping blanks, so artist "A", no album and track 3 give "A, #3". A null track blanks the
     * texts.
     */
    protected void setCurrentTrack(TrackInfo ti) throws RemoteException {
        position.setMax(iPlayback.getTrackLength());
        position.setProgress(iPlayback.getCurrentPosition());

        if (ti != null) {
            trackTitle.setText(ti.getTitle());
            // The file name is shown only when it differs from the title, so untagged tracks do
            // not show the same text twice.
            if (!ti.getFile().equals(ti.getTitle())) {
                trackFile.setText(ti.getFile());
                trackFile.setVisibility(View.VISIBLE);
            } else {
                trackFile.setVisibility(View.GONE);
            }
            StringBuilder sb = new StringBuilder();
            if (ti.getArtist() != null && ti.getArtist().trim().length() > 0) {
                sb.append(ti.getArtist().trim());
            }
            if (ti.getAlbum() != null && ti.getAlbum().trim().length() > 0) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(ti.getAlbum().trim());
            }
            if (ti.getTrackNo() > 0) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append("#");
                sb.append(ti.getTrackNo());
            }
            trackArtistAlbum.setText(sb.toString());
        } else {
            trackTitle.setText("");
            trackArtistAlbum.setText("");
            trackFile.setVisibility(View.GONE);
        }
        // The button and cover show the action a tap would take, with pause labelling while
        // playing and play labelling otherwise. Their content descriptions are updated to match.
        if (iPlayback.getCurrentState() == PlaybackService.STATE_PLAYING) {
            playBtn.setImageResource(R.drawable.pause_trans);
            playBtn.setContentDescription(getString(R.string.pause));
            currentCover.setContentDescription(getString(R.string.pause));
        } else {
            playBtn.setImageResource(R.drawable.play_trans);
            playBtn.setContentDescription(getString(R.string.play));
            currentCover.setContentDescription(getString(R.string.play));
        }
    }
}
