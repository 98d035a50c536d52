package com.LanmeZo.sansinternet;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its own fields and its tracks. The playlist managers read and write it with a
 * PlaylistLoader and build a longer one with a PlaylistExpander.
 */
public class Playlist {
    public final String id;
    public final String title;
    public String description;
    public String artwork;
    public String author;
    public String language;
    public String category;
    public String genre;
    /**
     * Kept in file order; readPlaylist and addTracks append to it.
     */
    public List<AudioItem> tracks = new ArrayList<AudioItem>();

    public Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Reads and writes a playlist file in the app's files folder: the time it was saved, the
     * playlist's fields, then its tracks. A missing field is written as an empty string.
     */
    public static class PlaylistLoader {
        /**
         * Also used by PlaylistExpander for its own state.
         */
        public enum LoaderState { PENDING, RUNNING, DONE, CANCELLED, FAILED }

        /** Set to CANCELLED from another thread to stop a running load. */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the playlist was saved, in milliseconds since the epoch. */
        public long timestamp;
        private final Playlist playlist;
        private String filename;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the header; a missing file throws FileNotFoundException. */
        public void open(Context context, String filename) throws IOException {
            // readPlaylist opens the file named here, so open must be called first.
            this.filename = filename;
            // Moves only PENDING to RUNNING, so a cancel made before the load is kept.
            start();
            try (DataInputStream in = openInput(context)) {
                // Only the timestamp is read here, so the file's age can be checked before its
                // tracks are read.
                timestamp = in.readLong();
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        /** Reads the tracks of the file that open read the header of. */
        public Playlist readPlaylist(Context context) throws IOException {
            try (DataInputStream in = openInput(context)) {
                // A fresh stream starts at the header again, so the timestamp is skipped.
                in.readLong();
                // The order must match save: id, title, six more fields, the track count, then for
                // each track its path, title, description, track type and duration.
                final Playlist read = new Playlist(in.readUTF(), in.readUTF());
                read.description = in.readUTF();
                read.artwork = in.readUTF();
                read.author = in.readUTF();
                read.language = in.readUTF();
                read.category = in.readUTF();
                read.genre = in.readUTF();
                // A zero or negative count reads no tracks.
                for (int count = in.readInt(); count > 0; count--) {
                    // Checked once per track; the partly read playlist is dropped.
                    if (isCancelled()) throw new InterruptedIOException("Loading " + filename + " was cancelled");
                    final AudioItem item = new AudioItem(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF());
                    item.duration = in.readLong();
                    read.tracks.add(item);
                }
                state = LoaderState.DONE;
                return read;
            } catch (IOException e) {
                // A cancelled load stays CANCELLED instead of becoming FAILED.
                if (!isCancelled()) state = LoaderState.FAILED;
                throw e;
            }
        }

        /** Writes the playlist given to the constructor, with the time of saving. */
        public void save(Context context, String filename) throws IOException {
            // Needs the playlist given to the constructor; the no-argument loader is only for
            // reading.
            start();
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                    context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
                // Taken just before writing, so it is the save time that open later returns.
                timestamp = System.currentTimeMillis();
                out.writeLong(timestamp);
                for (String text : new String[]{playlist.id, playlist.title, playlist.description, playlist.artwork,
                        playlist.author, playlist.language, playlist.category, playlist.genre}) {
                    writeText(out, text);
                }
                out.writeInt(playlist.tracks.size());
                for (AudioItem item : playlist.tracks) {
                    writeText(out, item.path);
                    writeText(out, item.title);
                    writeText(out, item.description);
                    writeText(out, item.trackType);
                    out.writeLong(item.duration);
                }
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
            state = LoaderState.DONE;
        }

        private void start() {
            if (state == LoaderState.PENDING) state = LoaderState.RUNNING;
        }

        private DataInputStream openInput(Context context) throws IOException {
            return new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        }

        private static void writeText(DataOutputStream out, String text) throws IOException {
            // Null becomes "", so a playlist read back has no null text fields. Text over 65535
            // encoded bytes throws UTFDataFormatException, and the save fails.
            out.writeUTF(text != null ? text : "");
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }
    }

    /**
     * Builds a playlist from another one's fields and tracks, with tracks added from the four
     * arrays of a resource: file, title, description and track type at each index.
     */
    public static class PlaylistExpander extends Playlist {
        /**
         * Volatile so that cancel from another thread stops addTracks.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        public PlaylistExpander(String id, String title) {
            super(id, title);
        }

        /**
         * titles, descriptions and trackTypes must be at least as long as files, which sets the
         * count.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (state == PlaylistLoader.LoaderState.PENDING) state = PlaylistLoader.LoaderState.RUNNING;
            // On cancel, the tracks added so far are kept.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        /** The expander is the playlist it builds. */
        public Playlist build() {
            // A cancelled expander stays CANCELLED but is still returned.
            if (!isCancelled()) state = PlaylistLoader.LoaderState.DONE;
            return this;
        }

        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }
    }
}
