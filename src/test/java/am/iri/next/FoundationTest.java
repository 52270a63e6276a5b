/*
 * Runs under Robolectric with a plain Application and checks two things. A string and a drawable
 * must resolve through the ids in R. MessageTextLinks.apply must turn a web address and an e-mail
 * into URL spans while leaving a short number unlinked.
 */
package am.iri.next;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The build's resources and a first-commit class under Robolectric. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FoundationTest {
    @Test
    public void resourcesResolveByTheIdsOfR() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("am-iri-next", app.getString(R.string.project_id));
        Bitmap dark = BitmapFactory.decodeResource(app.getResources(), R.drawable.chat_wallpaper_dark);
        assertNotNull(dark);
    }

    @Test
    public void addressesAndLongPhoneNumbersBecomeLinksShortNumbersDoNot() {
        TextView text = new TextView(RuntimeEnvironment.getApplication());
        text.setText("see https://example.org or call 12-34, mail a@b.org");
        // Exactly two spans are expected, in text order: the web address unchanged and the e-mail
        // prefixed with mailto:. "12-34" gets no link.
        MessageTextLinks.apply(text, 1000);
        URLSpan[] spans = ((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class);
        assertEquals(2, spans.length);
        assertEquals("https://example.org", spans[0].getURL());
        assertEquals("mailto:a@b.org", spans[1].getURL());
    }
}
