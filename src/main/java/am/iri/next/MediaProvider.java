/*
 * Serves files from the MediaTransfer root directory through content URIs whose path is just a
 * file name. resolve() accepts only names of fixed patterns whose canonical file lies directly in
 * that root and turns any failure into FileNotFoundException. openFile and query go through
 * resolve(), while getType works from the URI alone, taking a mime query parameter first, then the
 * file extension, then fixed fallbacks. Insert, update and delete are not supported.
 */
package am.iri.next;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public final class MediaProvider extends ContentProvider {
    private static final String AUTHORITY = "am.iri.next.media";

    /**
     * Only the file name is kept, so resolve can find the file only when it sits directly in the
     * root.
     */
    static Uri uri(File file) {
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(AUTHORITY).appendPath(file.getName()).build();
    }

    File resolve(Uri uri) throws FileNotFoundException {
        try {
            String name = uri.getLastPathSegment();
            // Only a 36-character hex-and-hyphen name followed by ".source" or ".view." plus 1 to
            // 8 letters or digits is served, or a cabinet download: "cabinet-", that name, "-",
            // the 64-character sha and an extension of 1 to 12 letters or digits, if any.
            if (name == null || !name.matches("[a-f0-9-]{36}\\.(source|view\\.[a-zA-Z0-9]{1,8})|cabinet-[a-f0-9-]{36}-[a-f0-9]{64}(\\.[a-zA-Z0-9]{1,12})?")) throw new IOException();
            // Comparing canonical paths rejects any name whose real location, after symlinks are
            // followed, is not directly inside the root.
            File root = MediaTransfer.root(getContext()).getCanonicalFile();
            File file = new File(root, name).getCanonicalFile();
            if (!root.equals(file.getParentFile())) throw new IOException();
            return file;
        } catch (Exception e) {
            throw new FileNotFoundException();
        }
    }

    @Override public boolean onCreate() { return true; }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only the modes "r", "w" and "rw" reach parseMode; any other mode string is refused as
        // not found.
        if (!mode.equals("r") && !mode.equals("w") && !mode.equals("rw")) throw new FileNotFoundException();
        return ParcelFileDescriptor.open(resolve(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override public String getType(Uri uri) {
        // Does not call resolve; a well-formed mime parameter such as "video/mp4" is returned as
        // given.
        String mime = uri.getQueryParameter("mime");
        if (mime != null && mime.matches("[a-zA-Z0-9.+-]+/[a-zA-Z0-9.+-]+")) return mime;
        String name = uri.getLastPathSegment();
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
        if (type != null) return type;
        if (name.endsWith(".pdf")) return "application/pdf";
        if (name.endsWith(".mp4")) return "video/mp4";
        if (name.endsWith(".bin")) return "application/octet-stream";
        // Names matched neither by MimeTypeMap nor by the three suffixes above are reported as
        // JPEG.
        return "image/jpeg";
    }

    @Override public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
        try {
            File file = resolve(uri);
            // A null projection falls back to display name and size.
            if (columns == null) columns = new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
            MatrixCursor cursor = new MatrixCursor(columns);
            Object[] row = new Object[columns.length];
            // The size column gets the file length; every other requested column gets the name
            // query parameter when present, else the file name.
            for (int i = 0; i < columns.length; i++) row[i] = columns[i].equals(OpenableColumns.SIZE) ? file.length() : uri.getQueryParameter("name") == null ? file.getName() : uri.getQueryParameter("name");
            cursor.addRow(row);
            return cursor;
        } catch (Exception ignored) {
            return null;
        }
    }

    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String where, String[] args) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String where, String[] args) { throw new UnsupportedOperationException(); }
}
