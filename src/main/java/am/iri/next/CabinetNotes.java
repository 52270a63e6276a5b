/*
 * Fetches the PDF rendering of a document's notes and saves it as a local file after checks.
 * download reads /notes for the profile and id and returns null when there are no strokes.
 * Otherwise it requests /notes-pdf pinned to the returned basis and revision. verifiedPDF checks
 * the metadata, decodes the Base64 body, confirms the %PDF- header, writes it under a random name
 * and compares its hash. Both methods delete the file on failure.
 */
package am.iri.next;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class CabinetNotes {
    static File download(Context c, CabinetDocuments client, String profile, String id)
            throws Exception {
        String q = "?profile=" + Uri.encode(profile) + "&id=" + Uri.encode(id);
        JSONObject notes = client.api("/notes" + q, null);
        JSONArray strokes = notes.optJSONArray("strokes");
        if (strokes == null || strokes.length() == 0) return null;
        String basis = notes.getString("basis");
        long revision = notes.getLong("revision");
        // Basis must be 64 lowercase hex characters and revision non-negative before either goes
        // into the next query.
        if (!basis.matches("[a-f0-9]{64}") || revision < 0) throw new IOException("Invalid notes version");
        File pdf = verifiedPDF(c, client.api("/notes-pdf" + q + "&basis=" + basis
                + "&revision=" + revision, null));
        try {
            // If client.check() throws after the download, the saved file is removed and the
            // exception rethrown.
            client.check();
            return pdf;
        } catch (Exception e) {
            pdf.delete();
            throw e;
        }
    }

    static File verifiedPDF(Context c, JSONObject object) throws Exception {
        long size = object.getLong("size");
        String sha = object.getString("sha"), data = object.getString("data");
        // Size must be 1 to 26214400 bytes, and the encoded text is capped before any decoding.
        if (size < 1 || size > 26214400L || !sha.matches("[a-f0-9]{64}")
                || !"application/pdf".equals(object.optString("mime"))
                || data.length() > 34952541L)
            throw new IOException("Invalid PDF metadata");
        byte[] bytes = Base64.decode(data, Base64.DEFAULT);
        if (bytes.length != size || bytes.length < 5 || bytes[0] != '%' || bytes[1] != 'P'
                || bytes[2] != 'D' || bytes[3] != 'F' || bytes[4] != '-')
            throw new IOException("Invalid PDF");
        File destination = new File(MediaTransfer.root(c), "notes-" + UUID.randomUUID() + ".pdf");
        try {
            try (FileOutputStream output = new FileOutputStream(destination)) {
                output.write(bytes);
            }
            // The stored file's hash must equal the server's sha, otherwise the file is deleted.
            if (!CabinetDocuments.hash(destination).equals(sha)) throw new IOException("Checksum");
            return destination;
        } catch (Exception e) {
            destination.delete();
            throw e;
        }
    }
}
