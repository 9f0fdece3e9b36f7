/*
 * Reads and writes playlists and resolves the track paths inside them against the file system.
 * loadPlaylist picks an M3U, PLS or ASX reader by extension; each reader returns the raw entries
 * as text and ignores read errors, returning what it gathered. checkLoadedPaths then rewrites
 * those entries in place into existing paths, trying the root folders that getRootFolders collects
 * from preferences, external storage and vfat mounts, while makePathRelative and writeM3U serve
 * saving. The list helpers compare playlist entries with TrackInfo file names without regard to
 * case.
 */
package de.belsatix.audiobookplayer.playback;

import android.content.Context;
import android.os.Environment;

import de.belsatix.BomInputStream;
import de.belsatix.audiobookplayer.MainPreferences;
import de.belsatix.mortplayer.TrackInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PlaylistHelper {
    /**
     * The extension match ignores case; .m3u8 shares the M3U reader, and any other extension
     * yields null rather than an empty list.
     */
    public static List<String> loadPlaylist(File file, String defEncoding) {
        if (file.getName().toLowerCase().endsWith(".m3u") || file.getName().toLowerCase().endsWith(".m3u8")) {
            return loadM3U(file, defEncoding);
        } else if (file.getName().toLowerCase().endsWith(".pls")) {
            return loadPLS(file, defEncoding);
        } else if (file.getName().toLowerCase().endsWith(".asx")) {
            return loadASX(file);
        }
        return null;
    }


    public static List<String> loadM3U(File file, String defEncoding) {
        List<String> result = new ArrayList<String>();
        try {
            String enc = defEncoding;
            // .m3u8 is always read as UTF-8; plain .m3u uses the caller's default.
            if (file.getName().toLowerCase().endsWith(".m3u8")) {
                enc = "UTF-8";
            }
            BomInputStream    is = new BomInputStream(file, enc);      
            // The reader decodes with the encoding the stream reports back rather than with enc
            // directly.
            BufferedReader    br = new BufferedReader(new InputStreamReader(is, is.getEncoding()));
            String            line;
            while ((line = br.readLine()) != null) {
                line = line.trim();
                // Lines starting with # are skipped, as are blank ones, so only trimmed entry
                // lines remain.
                if (!line.startsWith("#")) {
                    if (line.trim().length() != 0) {
                        result.add(line);
                    }
                }
            }
            br.close();
            is.close();
        } catch (Exception ex) {
        }
        return result;
    }

    /**
     * Collects FileN=path entries into slot N-1. All lines are read first so their count can bound
     * N. A line starting with File that has no '=' or a non-numeric N throws, which ends the parse
     * and returns the entries collected so far.
     */
    public static List<String> loadPLS(File file, String defEncoding) {
        List<String> result = new ArrayList<String>();
        try {
            final String        start = "File";

            String enc = defEncoding;
            
            BomInputStream    is = new BomInputStream(file, enc);      
            BufferedReader    br = new BufferedReader(new InputStreamReader(is, is.getEncoding()));
            List<String>      lines = new ArrayList<String>();
            String            line;
            while ((line = br.readLine()) != null) {
                lines.add(line.trim());
            }
            br.close();
            is.close();
            for (String entry : lines) {
                if (entry.startsWith(start)) {
                    int eqPos = entry.indexOf('=');
                    String posStr = entry.substring(start.length(), eqPos);
                    int pos = Integer.parseInt(posStr.trim());
                    // a playlist cannot hold more entries than it has lines
                    if (pos > lines.size()) {
                        continue;
                    }
                    String filename = entry.substring(eqPos + 1).trim();
                    // entries are numbered from 1 and may come in any order
                    while (result.size() < pos) {
                        result.add("");
                    }
                    result.set(pos - 1, filename);
                }
            }
        } catch (Exception ex) {
        }
        return result;
    }

    /**
     * Reads the href of each ref element in an ASX document; on any error the entries gathered so
     * far are returned and the stream is still closed.
     */
    public static List<String> loadASX(File file) {
        List<String>    result = new ArrayList<String>();
        FileInputStream         is = null;
        try {
            is = new FileInputStream(file);
            DocumentBuilderFactory  factory = DocumentBuilderFactory.newInstance();
            // keep doctypes and external entities out of the parse
            try {
                // A parser that does not know this feature throws, which is ignored and leaves its
                // default behaviour.
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (Exception unsupported) {
            }
            factory.setExpandEntityReferences(false);
            DocumentBuilder         builder = factory.newDocumentBuilder();
            Document                doc = builder.parse(is);
            // Element names match exactly, so three casings are tried in turn and the first that
            // finds any element is used; casings mixed within one file are not combined.
            NodeList                nodeList = doc.getElementsByTagName("ref");    
            if (nodeList.getLength() == 0) {
                nodeList = doc.getElementsByTagName("Ref");    
            }
            if (nodeList.getLength() == 0) {
                nodeList = doc.getElementsByTagName("REF");    
            }
            for (int i = 0; i < nodeList.getLength(); i++) {
                Node        node = nodeList.item(i);
                Element     element = (Element) node;
                String      attrib = element.getAttribute("href");
                if (attrib != null) {
                    result.add(attrib);
                }
            }
        } catch (Exception ex) {
        } finally {
            if (is != null) try { is.close(); } catch (Exception ex) { }
        }
        return result;
    }

    public static void writeM3U8(File file, List<String> files) {
        try {
            writeM3U(file, files, "UTF-8");
        } catch (Exception ex) {
        }
    }

    /**
     * Writes a header comment line, then one entry per line with \n endings in the given encoding.
     * On failure the stream is closed and the error is not reported.
     */
    public static void writeM3U(File file, List<String> files, String encoding) {
        FileOutputStream        out = null;
        try {
            out = new FileOutputStream(file);
            OutputStreamWriter      writer = new OutputStreamWriter(out, encoding);

            writer.write("# created by MortPlayer\n");
            for (String line : files) {
                writer.write(line);
                writer.write('\n');
            }
            writer.flush();
            writer.close();
            out.close();
        } catch (Exception ex) {
            if (out != null) try { out.close(); } catch (Exception e) { }
        }
    }

    /**
     * Rewrites each entry in place to the part after its last / or \, whichever comes later, so
     * dir/sub\t.mp3 becomes t.mp3; entries with neither are left as they are.
     */
    public static void stripPath(List<String> files) {
        for (int i = 0; i < files.size(); i++) {
            String  file = files.get(i);
            int     lastSlash = file.lastIndexOf('/');
            int     lastBackslash = file.lastIndexOf('\\');
            if (lastSlash > lastBackslash) {
                lastBackslash = lastSlash;
            }
            if (lastBackslash != -1) {
                file = file.substring(lastBackslash + 1);
                files.set(i, file);
            }
        }
    }

    /**
     * Returns a new lower-cased list; the input list is not changed.
     */
    public static List<String> makeLower(List<String> files) {
        List<String>    result = new ArrayList<String>();

        for (int i = 0; i < files.size(); i++) {
            String  file = files.get(i).toLowerCase();
            result.add(i, file);
        }
        return result;
    }

    /**
     * True when every track's file name appears among the playlist entries, ignoring case; extra
     * playlist entries do not matter. Only the local copy of playlist is lower-cased.
     */
    public static boolean allFilesExist(List<String> playlist, List<TrackInfo> files) {
        playlist = makeLower(playlist);
        
        List<String>    lcFiles = new ArrayList<String>();
        for (TrackInfo info : files) {
            lcFiles.add(info.getFile().toLowerCase());
        }
        
        return playlist.containsAll(lcFiles);
    }
    
    /**
     * Reorders files in place to follow the playlist, matching names without regard to case, but
     * only when both lists have the same length. Playlist entries with no matching track are
     * skipped, so files can come out shorter, and when two tracks share a lower-cased name the
     * later one stands in for both.
     */
    public static void sortFilesByPlaylist(List<String> playlist, List<TrackInfo> files) {
        if (files.size() == playlist.size()) {
            Map<String,TrackInfo>    fileToInfo = new HashMap<String, TrackInfo>();
            for (TrackInfo info : files) {
                fileToInfo.put(info.getFile().toLowerCase(), info);
            }
            
            files.clear();
            for (String file : playlist) {
                TrackInfo   info = fileToInfo.get(file.toLowerCase());
                if (info != null) {
                    files.add(info);
                }
            }
        }
    }
    
    public static void makePathsRelative(String filename, List<String> files) {
        for (int i = 0; i < files.size(); i++) {
            files.set(i, makePathRelative(filename, files.get(i)));
        }
    }

    /**
     * Builds the track path relative to the playlist's folder, splitting both on / and joining
     * with backslashes; the shared prefix counts folder parts only. Example: /a/b/list.m3u and
     * /a/c/song.mp3 share the empty root and a, giving one ..\ for b, then c\ and song.mp3:
     * ..\c\song.mp3.
     */
    public static String makePathRelative(String plFilename, String trFilename) {
        String[]    plParts = plFilename.split("\\/");
        String[]    trParts = trFilename.split("\\/");

        int         equalParts = 0;
        for (int i = 0; i < plParts.length - 1 && i < trParts.length - 1; i++) {
            if (plParts[i].equals(trParts[i])) {
                equalParts = i + 1;
            } else {
                break;
            }
        }
        
        StringBuilder   sb = new StringBuilder();
        // One .. for each playlist folder below the shared prefix; the extra 1 leaves out the
        // playlist's own file name.
        for (int i = 1; i < plParts.length - equalParts; i++) {
            sb.append("..\\");
        }
        for (int i = equalParts; i < trParts.length - 1; i++) {
            sb.append(trParts[i]);
            sb.append("\\");
        }
        sb.append(trParts[trParts.length - 1]);
        return sb.toString();
    }

    /**
     * Rewrites each entry in place to an existing path where one is found, trying in order:
     * absolute, under each root folder, relative to the playlist, the bare file name beside the
     * playlist, and finally its first folder located inside the first root folder. An entry that
     * matches nothing is still stored with slashes normalized, any drive letter removed and, if it
     * began with /, without that slash.
     */
    public static void checkLoadedPaths(String playlistFilename, List<String> rootFolders, List<String> files) {
        for (int i = 0; i < files.size(); i++) {
            // Backslashes become forward slashes so every later step can split on /.
            String      filename = files.get(i).replaceAll("\\\\", "\\/");
            
            boolean     found = false;
            
            // Drops a drive prefix such as C:, so C:/books/a.mp3 is then tried as /books/a.mp3.
            if ((filename.length()>2) && (filename.charAt(1)==':')) {
                filename = filename.substring(2);
            }
            if (filename.startsWith("/")) {
                if (new File(filename).exists()) {  // absolute path
                    found = true;
                }

                if (!found) {
                    for (String rootFolder : rootFolders) { // path relative to media root
                        // Joining /sdcard and /books/a.mp3 gives /sdcard//books/a.mp3, and the
                        // replace collapses the doubled slash.
                        String tmpFilename = (rootFolder+'/'+filename).replaceAll("\\/\\/", "\\/");
                        if (new File(tmpFilename).exists()) {
                            filename = tmpFilename;
                            found = true;
                            break;
                        }
                    }
                }
                if (!found) {
                    // The leading slash is dropped so the remaining steps treat the entry as
                    // relative.
                    filename = filename.substring(1);
                }
            }
            
            if (!found) {
                String  absFilename = makePathAbsolute(playlistFilename, filename);
                if (new File(absFilename).exists()) {   // path relative to playlist
                    filename = absFilename;
                    found = true;
                }
            }
            
            if (!found && (filename.lastIndexOf('/') != -1)) {
                // Keeps only the file name, for a track lying next to the playlist although the
                // entry names a folder.
                String  absFilename = makePathAbsolute(playlistFilename, filename.substring(filename.lastIndexOf('/') + 1));
                if (new File(absFilename).exists()) {   // path relative to playlist, without subfolder name
                    filename = absFilename;
                    found = true;
                }
            }

            if (!found && (filename.lastIndexOf('/') != -1) && rootFolders.size() > 0) { 
                // Example: entry Music/book/t.mp3 with first root /sdcard/Music finds Music at
                // index 8 and tries /sdcard/Music/book/t.mp3.
                String  firstPath = filename.substring(0, filename.indexOf('/'));
                String  musicRoot = rootFolders.get(0);
                int     idxInSel = musicRoot.indexOf(firstPath);
                if (idxInSel != -1) {
                    String absFilename = musicRoot.substring(0, idxInSel) + filename;
                    if (new File(absFilename).exists()) {   // path from advanced search
                        filename = absFilename;
                    }
                }
            }
            files.set(i, filename);
        }
    }

    /**
     * Resolves a track path against the playlist's folder; each leading .. removes one more folder
     * from the end of the playlist path. Example: /a/b/list.m3u with ../c/song.mp3 counts one ..,
     * keeps the empty root and a, and gives /a/c/song.mp3.
     */
    public static String makePathAbsolute(String plFilename, String trFilename) {
        String[]    plParts = plFilename.split("\\/");
        String[]    trParts = trFilename.split("\\/");

        StringBuilder   sb = new StringBuilder();

        int           levelUp = 0;
        for (String field : trParts) {
            if (field.equals("..")) {
                levelUp++;
            } else {
                break;
            }
        }

        for (int i = 0; i < plParts.length - levelUp - 1; i++) {
            sb.append(plParts[i]);
            sb.append('/');
        }
        for (int i = levelUp; i < trParts.length - 1; i++) {
            sb.append(trParts[i]);
            sb.append("/");
        }
        sb.append(trParts[trParts.length - 1]);
        return sb.toString();
    }

    /**
     * Returns candidate media roots in search order with no duplicates: the main_folder preference
     * if set, external storage without a trailing slash, each vfat mount, and / last.
     * checkLoadedPaths tries them in this order and uses the first for its last step.
     */
    public static List<String> getRootFolders(Context context) {
        List<String>   rootFolders = new ArrayList<String>();
        String          path = MainPreferences.getSharedPreferences(context).getString("main_folder", null);
        if (path != null) {
            rootFolders.add(path);
        }
        path = Environment.getExternalStorageDirectory().getAbsolutePath();
        if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        if (!rootFolders.contains(path)) {
            rootFolders.add(path);
        }
        
        for (String mount : getSystemMounts()) {
            if (!rootFolders.contains(mount)) {
                rootFolders.add(mount);                
            }
        }
        if (!rootFolders.contains("/")) {
            rootFolders.add("/");
        }
        return rootFolders;
    }

    /**
     * Readable subdirectories of /mnt apart from the excluded prefixes, sorted; empty when /mnt
     * cannot be read.
     */
    public static List<String> getMntSubfolders() {
        List<String>   mounts = new ArrayList<String>();
        File            mnt = new File("/mnt");
        if (mnt.canRead() && mnt.isDirectory()) {
            for (File mntDir : mnt.listFiles()) {
                if (!mntDir.getAbsolutePath().startsWith("/mnt/asec")
                 && !mntDir.getAbsolutePath().startsWith("/mnt/secure")
                 && !mntDir.getAbsolutePath().startsWith("/data/mac")
                 && mntDir.canRead() && mntDir.isDirectory()) {
                    mounts.add(mntDir.getAbsolutePath());
                }
            }
            Collections.sort(mounts);        
        }
        return mounts;
    }
    
    /**
     * Parses /proc/mounts, whose fields are device, mount point and filesystem type, keeping
     * readable vfat mount points outside the excluded prefixes. A mount point is taken only when
     * its canonical path equals its absolute one, so one reached through a symbolic link is left
     * out.
     */
    public static List<String> getSystemMounts() {
        List<String>    mounts = new ArrayList<String>();
        try {
            BufferedReader  reader = new BufferedReader(new FileReader("/proc/mounts"));
            String          line;
            while ((line = reader.readLine()) != null) {
                String[]    el = line.split(" +");
                if (el.length >= 3) {
                    String  mountPoint = el[1];
                    String  type = el[2];
                    if (type.equals("vfat") &&
                        !mountPoint.startsWith("/mnt/asec") &&
                        !mountPoint.startsWith("/mnt/obb") &&
                        !mountPoint.startsWith("/mnt/secure") &&
                        !mountPoint.startsWith("/data/mac")) {
                        File    mnt = new File(mountPoint);
                        if (mnt.canRead() && mnt.isDirectory()) {
                            if (mnt.getCanonicalPath().equals(mnt.getAbsolutePath())) {
                                mounts.add(mnt.getAbsolutePath());
                            }
                        }
                    }
                }
            }
            reader.close();
            
            // No usable vfat mount, or any failure reading the table, falls back to scanning /mnt.
            if (mounts.size() == 0) {
                mounts = getMntSubfolders();
            }
            Collections.sort(mounts);        
        } catch (Exception ex) {
            mounts = getMntSubfolders();
        }
        return mounts;
    }

}
