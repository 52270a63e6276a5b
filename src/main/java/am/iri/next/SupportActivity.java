/*
 * Builds the support screens in code: a list of the user's threads, a form for opening a new one,
 * and a thread view that shows its posts and has a reply box. Each screen is built by frame(),
 * which replaces the whole content view, so every screen starts from an empty body. Network calls
 * go through StageSession.api on one background thread, and their results come back through ui().
 * The thread field records which screen is showing and drives the back button. The busy flag makes
 * every button ignore taps while a load or send is running.
 */
package am.iri.next;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.format.DateFormat;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class SupportActivity extends Activity {
    /**
     * Runs requests one at a time, in the order they were submitted; onDestroy shuts it down.
     */
    final ExecutorService io = Executors.newSingleThreadExecutor();
    LinearLayout body;
    TextView status;
    EditText subject;
    EditText message;
    /**
     * Set to "" on the list, "new" on the create form, and otherwise the id of the thread being
     * shown; the back button and send() both read it.
     */
    String thread = "";
    /**
     * Sent as "id" with each posted message. It is renewed only when a compose screen is built, so
     * a retry after a failed send reuses the same value.
     */
    String requestId = UUID.randomUUID().toString();
    /**
     * Read and written only on the main thread; button() drops clicks while it is true.
     */
    boolean busy;

    /**
     * Rounds dp to pixels using the screen density; at density 2.75, dp(12) = round(33.0) = 33 px.
     */
    int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Skips the task once the activity is finishing or destroyed, so a background result that
     * arrives after the user leaves never touches dead views.
     */
    void ui(Runnable task) {
        runOnUiThread(() -> {
            if (!isDestroyed() && !isFinishing()) task.run();
        });
    }

    /**
     * Size is in sp, the unit TextView.setTextSize uses by default.
     */
    TextView text(String value, int size) {
        var view = new TextView(this);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(0xff17362f);
        view.setPadding(dp(12), dp(8), dp(12), dp(8));
        return view;
    }

    Button button(String label, Runnable task) {
        var view = new Button(this);
        view.setText(label);
        view.setAllCaps(false);
        view.setTextColor(0xff008069);
        // Covers the header back button too, so back is ignored while a request runs.
        view.setOnClickListener(ignored -> { if (!busy) task.run(); });
        return view;
    }

    /**
     * Reassigns body and status on every call, so views made for the previous screen, such as
     * subject or message, are no longer on screen afterwards. The root is padded by the insets
     * SafeInsets reads, so the content stays clear of the system bars.
     */
    void frame(String title) {
        var root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xfff3f6f5);
        setContentView(root);
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            var safe = SafeInsets.read(insets, true);
            view.setPadding(safe.left, safe.top, safe.right, safe.bottom);
            return insets;
        });
        root.addView(button("\u2039  " + title, () -> {
            // thread is empty only on the list, where back closes the activity; on any other
            // screen back clears thread and rebuilds the list.
            if (thread.isEmpty()) finish();
            else {
                thread = "";
                list();
            }
        }));
        var scroll = new ScrollView(this);
        body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(12), dp(8), dp(12), dp(12));
        scroll.addView(body);
        // A zero height with weight 1 makes the scroll area fill the space between the header
        // button and the status line.
        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(status = text("", 13));
    }

    /**
     * Appends to the current body, so call it only after frame(). LengthFilter caps the number of
     * characters, e.g. 160 for a subject.
     */
    EditText input(String hint, int max) {
        var view = new EditText(this);
        view.setHint(hint);
        view.setTextColor(0xff17362f);
        view.setHintTextColor(0xff667781);
        view.setFilters(new InputFilter[] { new InputFilter.LengthFilter(max) });
        body.addView(view);
        return view;
    }

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Always opens on the list; the saved bundle is not read.
        list();
    }

    void list() {
        frame("\u041f\u043e\u0434\u0434\u0435\u0440\u0436\u043a\u0430");
        body.addView(button("\u041d\u043e\u0432\u043e\u0435 \u043e\u0431\u0440\u0430\u0449\u0435\u043d\u0438\u0435", this::create));
        body.addView(button("\u041e\u0431\u043d\u043e\u0432\u0438\u0442\u044c", this::list));
        // Set before the task is queued so that Refresh and the thread buttons ignore taps until
        // the finally block clears it.
        busy = true;
        io.execute(() -> {
            try {
                var response = StageSession.api(this, "/api/help", null);
                var threads = response.getJSONArray("threads");
                // The JSON is parsed off the main thread; the views are built on it.
                ui(() -> {
                    if (threads.length() == 0) {
                        body.addView(text("\u0417\u0434\u0435\u0441\u044c \u043f\u043e\u044f\u0432\u044f\u0442\u0441\u044f \u0432\u0430\u0448\u0438 \u043e\u0431\u0440\u0430\u0449\u0435\u043d\u0438\u044f \u0438 \u043e\u0442\u0432\u0435\u0442\u044b \u043f\u043e\u0434\u0434\u0435\u0440\u0436\u043a\u0438.", 14));
                    }
                    for (var index = 0; index < threads.length(); index++) {
                        var item = threads.optJSONObject(index);
                        // Each button shows the subject and status on two lines. Tapping it stores
                        // that thread's id and opens detail().
                        body.addView(button(item.optString("subject") + "\n" + item.optString("status"), () -> {
                            thread = item.optString("id");
                            detail();
                        }));
                    }
                });
            } catch (Exception ignored) {
                // Any failure, including a missing "threads" key, only sets the status text; the
                // buttons already added stay usable.
                ui(() -> status.setText("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0437\u0430\u0433\u0440\u0443\u0437\u0438\u0442\u044c. \u041d\u0430\u0436\u043c\u0438\u0442\u0435 \u00ab\u041e\u0431\u043d\u043e\u0432\u0438\u0442\u044c\u00bb."));
            } finally {
                // Runs after both outcomes. It is posted after the success callback, so busy
                // clears only once the list has been added.
                ui(() -> busy = false);
            }
        });
    }

    void create() {
        frame("\u041d\u043e\u0432\u043e\u0435 \u043e\u0431\u0440\u0430\u0449\u0435\u043d\u0438\u0435");
        // Set after frame() so that back from this form returns to the list.
        thread = "new";
        requestId = UUID.randomUUID().toString();
        subject = input("\u041a\u043e\u0440\u043e\u0442\u043a\u043e \u043e \u043f\u0440\u043e\u0431\u043b\u0435\u043c\u0435", 160);
        message = input("\u0412\u0430\u0448\u0435 \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0435", 4000);
        message.setMinLines(5);
        body.addView(text("\u041e\u0431\u0440\u0430\u0449\u0435\u043d\u0438\u0435 \u0432\u0438\u0434\u044f\u0442 \u0441\u043e\u0442\u0440\u0443\u0434\u043d\u0438\u043a\u0438 \u043f\u043e\u0434\u0434\u0435\u0440\u0436\u043a\u0438. \u041d\u0435 \u043e\u0442\u043f\u0440\u0430\u0432\u043b\u044f\u0439\u0442\u0435 \u043f\u0430\u0440\u043e\u043b\u0438 \u0438 \u043a\u043e\u0434\u044b \u0432\u0445\u043e\u0434\u0430.", 13));
        body.addView(button("\u041e\u0442\u043f\u0440\u0430\u0432\u0438\u0442\u044c", () -> send(true)));
    }

    void detail() {
        // The id is copied before the task starts, so the request keeps asking for the thread that
        // was current at the call.
        final var selected = thread;
        frame("\u041e\u0431\u0440\u0430\u0449\u0435\u043d\u0438\u0435");
        body.addView(button("\u041e\u0431\u043d\u043e\u0432\u0438\u0442\u044c", this::detail));
        busy = true;
        io.execute(() -> {
            try {
                var response = StageSession.api(this, "/api/help/thread?id=" + selected, null);
                ui(() -> {
                    var item = response.optJSONObject("thread");
                    body.addView(text(item.optString("subject"), 20));
                    body.addView(text(item.optString("status"), 13));
                    var posts = response.optJSONArray("posts");
                    for (var index = 0; index < posts.length(); index++) {
                        var post = posts.optJSONObject(index);
                        // staff == 1 picks the support label and anything else picks the user
                        // label. "created" is formatted as epoch milliseconds, e.g. 0 becomes
                        // 01.01 plus the zone offset.
                        var line = text((post.optInt("staff") == 1 ? "\u041f\u043e\u0434\u0434\u0435\u0440\u0436\u043a\u0430" : "\u0412\u044b") + " \u00b7 " + DateFormat.format("dd.MM HH:mm", post.optLong("created")) + "\n" + post.optString("body"), 16);
                        line.setTextIsSelectable(true);
                        var rounded = new GradientDrawable();
                        rounded.setColor(0xffffffff);
                        rounded.setCornerRadius(dp(16));
                        line.setBackground(rounded);
                        var layout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        layout.bottomMargin = dp(8);
                        body.addView(line, layout);
                    }
                    // message now points to the reply box, which send(false) reads.
                    message = input("\u041e\u0442\u0432\u0435\u0442\u0438\u0442\u044c", 4000);
                    message.setMinLines(2);
                    // A new id on every load, including the reload after a successful send, so
                    // each reply gets its own id.
                    requestId = UUID.randomUUID().toString();
                    body.addView(button("\u041e\u0442\u043f\u0440\u0430\u0432\u0438\u0442\u044c", () -> send(false)));
                });
            } catch (Exception ignored) {
                ui(() -> status.setText("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0437\u0430\u0433\u0440\u0443\u0437\u0438\u0442\u044c \u043e\u0442\u0432\u0435\u0442\u044b. \u041d\u0430\u0436\u043c\u0438\u0442\u0435 \u00ab\u041e\u0431\u043d\u043e\u0432\u0438\u0442\u044c\u00bb."));
            } finally {
                ui(() -> busy = false);
            }
        });
    }

    /**
     * Sends a new thread when fresh is true and a reply otherwise. The text, thread and request id
     * are captured before the task is queued, so later edits or navigation cannot change what is
     * sent. On success it reloads detail(); on failure it re-enables the fields, keeps the text
     * and keeps requestId.
     */
    void send(boolean fresh) {
        final var value = message.getText().toString().trim();
        final var subjectValue = fresh ? subject.getText().toString().trim() : "";
        final var selected = thread;
        final var identifier = requestId;
        // Text that is only spaces trims to "" and is refused here without any request being made.
        if (value.isEmpty() || (fresh && subjectValue.isEmpty())) {
            status.setText("\u0417\u0430\u043f\u043e\u043b\u043d\u0438\u0442\u0435 \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0435 \u0438 \u0442\u0435\u043c\u0443.");
            return;
        }
        busy = true;
        message.setEnabled(false);
        if (fresh) subject.setEnabled(false);
        io.execute(() -> {
            try {
                // The JSON has id and body plus either subject (new thread) or thread (reply),
                // posted to /api/help or /api/help/reply respectively.
                var request = new JSONObject().put("id", identifier).put("body", value);
                if (fresh) request.put("subject", subjectValue);
                else request.put("thread", selected);
                var response = StageSession.api(this, fresh ? "/api/help" : "/api/help/reply", request);
                ui(() -> {
                    busy = false;
                    // A new thread's id comes from the response "id"; detail() then loads it and
                    // sets busy again.
                    if (fresh) thread = response.optString("id");
                    detail();
                });
            } catch (Exception ignored) {
                ui(() -> {
                    busy = false;
                    message.setEnabled(true);
                    if (fresh) subject.setEnabled(true);
                    status.setText("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043e\u0442\u043f\u0440\u0430\u0432\u0438\u0442\u044c. \u0422\u0435\u043a\u0441\u0442 \u0441\u043e\u0445\u0440\u0430\u043d\u0451\u043d \u043d\u0430 \u044d\u0442\u043e\u043c \u044d\u043a\u0440\u0430\u043d\u0435; \u043f\u043e\u0432\u0442\u043e\u0440\u0438\u0442\u0435 \u043f\u043e\u043f\u044b\u0442\u043a\u0443.");
                });
            }
        });
    }

    @Override
    protected void onDestroy() {
        // shutdown() still lets queued tasks finish, but ui() drops their results once the
        // activity is destroyed.
        io.shutdown();
        super.onDestroy();
    }
}
