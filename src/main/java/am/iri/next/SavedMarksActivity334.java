/*
 * Lets the user pick a saved signature or stamp image and hand it back to the calling screen, and
 * lets them add new ones of their own. Marks the user adds themselves are kept in local storage
 * under one key and shown first, before any network call. Marks from business profiles the user
 * owns are fetched afterwards and shown in a second section. Adding runs as a chain: a gallery or
 * camera request, then a downscaled decode, then a drag-to-select crop, then background removal,
 * then a confirm form that saves the result. Every background step goes through work() on one
 * worker thread, guarded by the busy flag and by check().
 */
package am.iri.next;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputType;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SavedMarksActivity334 extends Activity
{
   /**
    * Same shape as Runnable, but may throw checked exceptions, so JSON and IO calls need no
    * wrapping; work() catches whatever it throws.
    */
   interface Work
   {
      void run() throws Exception;
   }

   /**
    * One thread, so queued tasks run strictly in the order they were submitted.
    */
   final ExecutorService worker = Executors.newSingleThreadExecutor();
   /**
    * Session value read in onCreate. check() compares it with the current session so that work
    * started under another account is abandoned.
    */
   String token;
   LinearLayout root;
   LinearLayout list;
   TextView status;
   /**
    * Rows added on this device, in the same order as stored under "personal-marks334". A row's
    * position is the index that deletion refers to.
    */
   JSONArray personal = new JSONArray();
   /**
    * Marks from owned business profiles, each tagged with its profile name. Replaced as a whole
    * only after a complete fetch.
    */
   JSONArray corporate = new JSONArray();
   /**
    * Set and cleared on the UI thread. Clearing goes through postToUi, so once the activity is
    * finishing it stays set. An image result also clears it before queueing its task.
    */
   boolean busy;
   /**
    * Output file for the camera request. It is saved in the instance state so that a result
    * arriving after the activity is recreated can still find the photo.
    */
   Uri camera;
   Bitmap source;
   /**
    * "signature" or "stamp", chosen in add() and stored with the new row in confirm().
    */
   String kind = "signature";

   /**
    * Rounds dp to pixels using the screen density; for example, 16 dp at density 2.75 gives 44 px.
    */
   int dpToPx(final int value)
   {
      return Math.round(value * this.getResources().getDisplayMetrics().density);
   }

   /**
    * Runs the action on the UI thread, but quietly drops it if the activity is finishing or
    * destroyed by then, so no view is updated after the screen is gone.
    */
   void postToUi(final Runnable action)
   {
      this.runOnUiThread(() ->
      {
         if (
            !this.isDestroyed() &&
            !this.isFinishing()
         )
            action.run();
      });
   }

   /**
    * Called between steps of background work. It turns an interrupt from shutdownNow() or a
    * session change into an exception, and work() then reports that as a failure.
    */
   void check() throws Exception
   {
      if (
         Thread.currentThread().isInterrupted() ||
         !this.token.equals(StageSession.load(this))
      )
         throw new IOException("Account changed");
   }

   /**
    * Refuses to start while another task is running, so taps cannot queue duplicate actions. On
    * success the "loading" text stays until the task itself clears or replaces it.
    */
   void work(final Work action)
   {
      if (this.busy)
         return;
      this.busy = true;
      this.status.setText("Загрузка…");
      this.worker.execute(() ->
      {
         try
         {
            this.check();
            action.run();
         }
         catch (final Exception ignored)
         {
            this.postToUi(() -> this.status.setText("Не удалось выполнить действие. Повторите."));
         }
         finally
         {
            // Posted after the failure message, so the flag is cleared only after the message is
            // shown.
            this.postToUi(() -> this.busy = false);
         }
      });
   }

   TextView label(final String text)
   {
      final TextView view = new TextView(this);
      view.setText(text);
      view.setTextSize(14);
      view.setTextColor(
         DirectoryStyle.muted(this));
      view.setPadding(
         this.dpToPx(16),
         this.dpToPx(10),
         this.dpToPx(16),
         this.dpToPx(8)
      );
      return view;
   }

   /**
    * Clicks are ignored while busy, as a second guard next to the check in work().
    */
   Button button(
      final String text,
      final Runnable action
   )
   {
      final Button view = new Button(this);
      view.setText(text);
      view.setAllCaps(false);
      view.setTextColor(
         AppAppearance.accent(this)
      );
      view.setBackgroundColor(
         Color.TRANSPARENT);
      view.setOnClickListener(v ->
      {
         if (!this.busy)
            action.run();
      });
      return view;
   }

   @Override
   public void onCreate(final Bundle state)
   {
      super.onCreate(state);
      try
      {
         // Without a session there is nothing to show, so the activity closes at once.
         this.token = StageSession.load(
            this);
      }
      catch (final Exception failure)
      {
         this.finish();
         return;
      }
      // Restores the pending camera file and the chosen kind, so a result delivered to a recreated
      // activity still knows where the photo is and what it is.
      if (state != null)
      {
         this.camera = state.getParcelable("camera");
         this.kind = state.getString("kind", this.kind);
      }
      this.root = new LinearLayout(this);
      this.root.setOrientation(
         LinearLayout.VERTICAL);
      this.root.setBackgroundColor(
         CabinetStyle.background(this));
      this.root.addView(
         CabinetStyle.header(this,
         "Подписи и печати", this::finish));
      this.root.addView(this.button("＋ Добавить", this::add));
      this.status = this.label("");
      this.root.addView(this.status);
      final ScrollView scroll =
         new ScrollView(this);
      this.list = new LinearLayout(this);
      this.list.setOrientation(
         LinearLayout.VERTICAL);
      scroll.addView(this.list);
      // Height 0 with weight 1 lets the scroll area fill whatever is left below the header, the
      // button and the status line.
      this.root.addView(scroll,
         new LinearLayout.LayoutParams(
         LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
      this.setContentView(this.root);
      // Pads the whole layout by the safe insets, so the content stays clear of system bars and
      // cutouts.
      this.root.setOnApplyWindowInsetsListener((view, insets) ->
      {
         final Rect safe = SafeInsets
            .read(insets, true);
         view.setPadding(
            safe.left, safe.top, safe.right,
            safe.bottom);
         return insets;
      });
      this.load();
   }

   /**
    * Loads in two stages. Local rows are read and shown first; then the company marks are fetched,
    * and a failure there only changes the status text.
    */
   void load()
   {
      this.work(() ->
      {
         try (
            final SignalTransport state =
               new SignalTransport(this, true)
         )
         {
            final JSONObject data = state.read(
               "personal-marks334"
            );
            // A missing record means nothing has been saved yet and gives an empty list. A record
            // without a "rows" array throws, and work() then shows the generic error and skips the
            // company fetch.
            final JSONArray rows = data == null
               ? new JSONArray()
               : data.optJSONArray("rows");
            if (rows == null)
               throw new IOException();
            this.personal = rows;
         }
         // Local rows are drawn before any network call, so they appear even offline.
         this.check();
         this.postToUi(this::render);
         try
         {
            final JSONArray profiles =
               StageSession.api(this,
               "/api/business/v1/profiles",
               null, this.token
               ).getJSONArray("profiles");
            final JSONArray collected =
               new JSONArray();
            for (int profile = 0;
                 profile < profiles.length();
                 profile++)
            {
               final JSONObject item =
                  profiles.getJSONObject(profile);
               // Only profiles where the user has the role "owner" contribute marks; all other
               // roles are skipped.
               if (!item.optString("role")
                  .equals("owner"))
                  continue;
               this.check();
               final JSONArray marks =
                  StageSession.api(this,
                  "/api/business/v1/marks/library?profile=" +
                  Uri.encode(item.getString("id")),
                  null, this.token)
                  .getJSONArray("marks");
               // Each mark object is tagged with its profile name, which row() shows in the card
               // heading.
               for (int row = 0;
                    row < marks.length(); row++)
                  collected.put(marks
                     .getJSONObject(row)
                     .put("profileName",
                     item.optString("name")));
            }
            // The collected list is published only after every profile has loaded. A failure
            // partway through leaves the previous company list in place.
            this.check();
            this.corporate = collected;
            this.postToUi(() ->
            {
               this.render();
               this.status.setText("");
            });
         }
         catch (final Exception ignored)
         {
            // Network or parsing failures land here, so local marks stay usable and only this
            // notice is shown.
            this.postToUi(() -> this.status.setText(
               "Подписи компании недоступны. " +
               "Личные можно использовать без сети."));
         }
      });
   }

   /**
    * Rebuilds the whole list from both arrays. Local rows pass their index so they get a delete
    * button; company rows pass -1 and get none.
    */
   void render()
   {
      this.list.removeAllViews();
      if (
         this.personal.length() > 0
      )
      {
         this.list.addView(this.label(
            "Добавленные здесь · только на этом телефоне"));
         for (int index = 0;
              index < this.personal.length();
              index++)
            this.row(
               this.personal.optJSONObject(index),
               index);
      }
      if (this.corporate.length() > 0)
      {
         this.list.addView(this.label(
            "Из делового кабинета"));
         for (int index = 0;
              index < this.corporate.length();
              index++)
            this.row(this.corporate
               .optJSONObject(index), -1);
         this.list.addView(this.label(
            "Удаление — в настройках " +
            "соответствующей карточки."));
      }
      // The hint appears only when both lists are empty.
      if (
         this.personal.length() +
         this.corporate.length() == 0
      )
         this.list.addView(this.label(
            "Нажмите +, чтобы добавить " +
            "подпись или печать."));
   }

   /**
    * Builds one card: a heading, the decoded preview and, for local rows only, a delete button.
    * The "data" field is Base64 image bytes in the same encoding that confirm() writes.
    */
   void row(
      final JSONObject item,
      final int personalIndex
   )
   {
      final LinearLayout view =
         new LinearLayout(this);
      view.setOrientation(
         LinearLayout.VERTICAL);
      view.setBackgroundColor(
         CabinetStyle.surface(this));
      // Items without "profileName", such as local rows, give an empty name before the separator.
      view.addView(this.label(
         item.optString("profileName") +
         " · " +
         (item.optString("kind").equals("stamp") ?
            "Печать" : "Подпись")));
      final byte[] bytes = Base64.decode(
         item.optString("data"),
         Base64.NO_WRAP);
      final Bitmap image =
         BitmapFactory.decodeByteArray(
            bytes, 0, bytes.length);
      final ImageView preview =
         new ImageView(this);
      preview.setImageBitmap(image);
      preview.setScaleType(
         ImageView.ScaleType.FIT_CENTER);
      preview.setBackgroundColor(Color.WHITE);
      view.addView(preview,
         new LinearLayout.LayoutParams(
         LinearLayout.LayoutParams.MATCH_PARENT,
         this.dpToPx(90)));
      // Tapping the image selects the mark: the item is written to storage under a fresh random
      // key, and that key, not the image, is returned as the "mark" extra.
      preview.setOnClickListener(opened ->
         this.work(() ->
         {
            this.check();
            final String key =
               "chosen-mark334:" +
               UUID.randomUUID();
            try (
               final SignalTransport write =
                  new SignalTransport(this, true)
            )
            {
               write.write(key, item);
            }
            // Checked again after the write, so a session that changed during the write does not
            // return a result.
            this.check();
            this.postToUi(() ->
            {
               this.setResult(Activity.RESULT_OK,
                  new Intent().putExtra("mark", key));
               this.finish();
            });
         }));
      // personalIndex is the row's position at the time of the last render, which matches the
      // personal array because every change to it re-renders.
      if (personalIndex >= 0)
         view.addView(this.button(
            "Удалить",
            () -> new AlertDialog.Builder(this)
               .setTitle(
                  "Удалить личное изображение?")
               .setNegativeButton("Отмена", null)
               .setPositiveButton("Удалить",
                  (dialog, response) ->
                     this.work(() ->
                     {
                        // Copies every row except the one being deleted. For example, deleting
                        // index 1 from three rows keeps rows 0 and 2.
                        final JSONArray remaining =
                           new JSONArray();
                        for (int index = 0;
                             index < this.personal.length();
                             index++)
                           if (index !=
                              personalIndex)
                              remaining.put(
                              this.personal
                                 .getJSONObject(index));
                        // Saved before the field is reassigned, so a failed write leaves the
                        // on-screen list matching what is stored.
                        this.save(remaining);
                        this.personal = remaining;
                        this.postToUi(() ->
                        {
                           this.render();
                           this.status.setText("");
                        });
                     }))
               .show()));
      final LinearLayout.LayoutParams margins =
         new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
      margins.setMargins(
         this.dpToPx(16), this.dpToPx(6),
         this.dpToPx(16), this.dpToPx(6));
      this.list.addView(view, margins);
   }

   /**
    * Replaces the whole stored record with {"rows": data} under the key that load() reads, after
    * confirming the session still matches.
    */
   void save(final JSONArray data)
      throws Exception
   {
      this.check();
      try (
         final SignalTransport state =
            new SignalTransport(this, true)
      )
      {
         state.write("personal-marks334",
            new JSONObject().put("rows", data));
      }
   }

   void add()
   {
      new AlertDialog.Builder(this)
         .setTitle("Добавить")
         .setItems(new String[]{
            "Подпись из фото",
            "Печать из фото",
            "Сфотографировать подпись",
            "Сфотографировать печать"
         }, (dialog, response) ->
         {
            // Even choices are signatures and odd ones are stamps; choices 0 and 1 open the
            // document picker, 2 and 3 the camera. For example, choice 3 gives "stamp" from the
            // camera.
            this.kind = response % 2 == 0 ?
               "signature" : "stamp";
            if (response < 2)
               this.startActivityForResult(
                  new Intent(
                     Intent.ACTION_OPEN_DOCUMENT)
                     .setType("image/*")
                     .addCategory(
                        Intent.CATEGORY_OPENABLE),
                  334);
            else
            {
               try
               {
                  // Creates the target file first and passes its URI with read and write grants,
                  // so the camera app can write the photo there.
                  this.camera =
                     MediaProvider.uri(
                        MediaTransfer.file(this,
                           UUID.randomUUID().toString(),
                           ".jpg"));
                  this.startActivityForResult(
                     new Intent(
                        MediaStore.ACTION_IMAGE_CAPTURE)
                        .putExtra(MediaStore
                           .EXTRA_OUTPUT,
                           this.camera)
                        .addFlags(Intent
                           .FLAG_GRANT_READ_URI_PERMISSION |
                           Intent
                           .FLAG_GRANT_WRITE_URI_PERMISSION),
                     335);
               }
               catch (final Exception failure)
               {
                  this.status.setText(
                     "Камера недоступна");
               }
            }
         })
         .show();
   }

   @Override
   protected void onActivityResult(
      final int request,
      final int result,
      final Intent data
   )
   {
      super.onActivityResult(request,
         result, data);
      if (result != Activity.RESULT_OK)
         return;
      // For camera results the file from add() is used. Every other request code reads the URI
      // from the returned intent.
      final Uri image =
         request == 335 ? this.camera :
            (data == null ? null : data.getData());
      if (image == null)
         return;
      // A reload begun in onCreate may still hold busy; the single worker runs this after it.
      this.busy = false;
      this.work(() ->
      {
         // Decodes through ImageDecoder, so the image is scaled while decoding rather than loaded
         // at full size first.
         final Bitmap loaded =
            ImageDecoder.decodeBitmap(
               ImageDecoder.createSource(this
                  .getContentResolver(), image),
               (decoder, info, encoded) ->
               {
                  // Only shrinks, never enlarges. For example, a 4000×3000 photo gives scale
                  // 1200/4000 = 0.3 and decodes to 1200×900, while an 800×600 image keeps scale 1.
                  final float scale =
                     Math.min(1f,
                        1200f /
                        Math.max(
                           info.getSize()
                              .getWidth(),
                           info.getSize()
                              .getHeight()));
                  // Math.max(1, …) keeps each side at least one pixel for extremely thin images.
                  decoder.setTargetSize(
                     Math.max(1, (int)(
                        info.getSize()
                           .getWidth() *
                        scale)),
                     Math.max(1, (int)(
                        info.getSize()
                           .getHeight() *
                        scale)));
                  // Forces a software bitmap, because clean() reads pixels with getPixels, which
                  // hardware bitmaps do not allow.
                  decoder.setAllocator(
                     ImageDecoder
                        .ALLOCATOR_SOFTWARE);
               });
         this.check();
         this.postToUi(() ->
            this.crop(loaded));
      });
   }

   /**
    * Replaces the list with the selection view and one action button. The button reads the
    * selection at the moment it is tapped, and confirm() follows only if clean() succeeds.
    */
   void crop(final Bitmap image)
   {
      this.list.removeAllViews();
      this.status.setText(
         "Обведите подпись или печать пальцем");
      final Crop view = new Crop(image);
      this.list.addView(view,
         new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            this.dpToPx(320)));
      this.list.addView(this.button("Убрать фон",
         () -> this.work(() ->
         {
            final byte[] cleaned = clean(
               image, view.selection);
            this.check();
            this.postToUi(() ->
               this.confirm(cleaned));
         })));
   }

   // Makes light or transparent pixels fully transparent and trims the rest to its bounds as PNG.
   static byte[] clean(
      final Bitmap source,
      final RectF selection
   ) throws Exception
   {
      // Maps the normalized selection to pixels and clamps it to the image. For a 1200×900 image,
      // a selection from 0.25 to 0.75 across gives left 300 and width 600.
      final int left = Math.max(0,
         (int)(selection.left *
            source.getWidth()));
      final int top = Math.max(0,
         (int)(selection.top *
            source.getHeight()));
      final int width = Math.min(
         source.getWidth() - left,
         (int)(selection.width() *
            source.getWidth()));
      final int height = Math.min(
         source.getHeight() - top,
         (int)(selection.height() *
            source.getHeight()));
      // Selections narrower or shorter than 3 px are rejected, which covers a plain tap that left
      // a zero-size selection.
      if (width < 3 || height < 3)
         throw new IOException("Crop");
      final int[] pixels =
         new int[width * height];
      source.getPixels(pixels, 0, width,
         left, top, width, height);
      int minX = width;
      int minY = height;
      int maxX = -1;
      int maxY = -1;
      for (int index = 0;
           index < pixels.length;
           index++)
      {
         final int color = pixels[index];
         final int opacity =
            Color.alpha(color);
         // Despite its name, this is the smallest channel, so a pixel counts as background only
         // when all three channels exceed 225. For example, (240, 240, 200) is kept because its
         // minimum is 200.
         final int darkness = Math.min(
            Color.red(color),
            Math.min(Color.green(color),
               Color.blue(color)));
         if (
            opacity < 16 || darkness > 225
         )
         {
            pixels[index] = Color.TRANSPARENT;
            continue;
         }
         // The bounding box is tracked only over kept pixels, so it ends up tight around the ink.
         final int x = index % width;
         final int y = index / width;
         minX = Math.min(minX, x);
         maxX = Math.max(maxX, x);
         minY = Math.min(minY, y);
         maxY = Math.max(maxY, y);
      }
      // Also throws when the kept pixels lie in a single column or row, not only when none are
      // kept.
      if (maxX <= minX || maxY <= minY)
         throw new IOException("Blank");
      final Bitmap cleaned =
         Bitmap.createBitmap(pixels, width,
            height, Bitmap.Config.ARGB_8888);
      // The sub-bitmap may be the same object as the source when the box covers all of it, hence
      // the identity check before recycling both.
      final Bitmap cropped =
         Bitmap.createBitmap(cleaned,
            minX, minY,
            maxX - minX + 1,
            maxY - minY + 1);
      final ByteArrayOutputStream output =
         new ByteArrayOutputStream();
      cropped.compress(
         Bitmap.CompressFormat.PNG, 100, output);
      if (cropped != cleaned)
         cropped.recycle();
      cleaned.recycle();
      // Encoded PNGs over 160000 bytes are refused, which keeps each stored Base64 row bounded;
      // the user sees the generic failure text.
      if (output.size() > 160000)
         throw new IOException("Too large");
      return output.toByteArray();
   }

   /**
    * Shows the cleaned image with a width field and a consent box. Saving appends a row and
    * persists the whole list.
    */
   void confirm(final byte[] image)
   {
      this.list.removeAllViews();
      this.status.setText("");
      final Bitmap preview =
         BitmapFactory.decodeByteArray(
            image, 0, image.length);
      final ImageView view =
         new ImageView(this);
      view.setImageBitmap(preview);
      view.setBackgroundColor(Color.WHITE);
      view.setScaleType(
         ImageView.ScaleType.FIT_CENTER);
      this.list.addView(view,
         new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            this.dpToPx(150)));
      final EditText width =
         new EditText(this);
      width.setHint("Ширина, мм");
      // Defaults to 40 mm. The value is saved as "widthMM" next to the image.
      width.setText("40");
      width.setInputType(
         InputType.TYPE_CLASS_NUMBER |
         InputType.TYPE_NUMBER_FLAG_DECIMAL);
      this.list.addView(width);
      final CheckBox rights =
         new CheckBox(this);
      rights.setText(
         "Это моя подпись / печать, " +
         "я вправе её использовать");
      this.list.addView(rights);
      this.list.addView(this.button(
         "Сохранить", () ->
      {
         final double value;
         try
         {
            // A comma decimal separator is accepted, so "42,5" parses as 42.5. NaN, infinities and
            // values outside 5 to 150 show the field error instead.
            value = Double.parseDouble(
               width.getText().toString()
                  .replace(',', '.'));
            if (
               !Double.isFinite(value) ||
               value < 5 || value > 150
            )
               throw new Exception();
         }
         catch (final Exception invalid)
         {
            width.setError("От 5 до 150 мм");
            return;
         }
         // Without the consent box ticked, the tap does nothing and shows no message.
         if (!rights.isChecked())
            return;
         this.work(() ->
         {
            // Works on a deep copy made by re-parsing, so the in-memory list is untouched if the
            // save throws.
            final JSONArray updated =
               new JSONArray(
                  this.personal.toString());
            updated.put(
               new JSONObject()
                  .put("id",
                     UUID.randomUUID()
                        .toString())
                  .put("kind", this.kind)
                  .put("widthMM", value)
                  .put("data",
                     Base64.encodeToString(
                        image, Base64.NO_WRAP)));
            this.save(updated);
            this.personal = updated;
            this.postToUi(() ->
            {
               this.render();
               this.status.setText("");
            });
         });
      }));
   }

   /**
    * Keeps the pending camera URI and the chosen kind across recreation, to be read back in
    * onCreate.
    */
   @Override
   protected void onSaveInstanceState(final Bundle state)
   {
      super.onSaveInstanceState(state);
      state.putParcelable("camera", this.camera);
      state.putString("kind", this.kind);
   }

   /**
    * Interrupts the running task and drops queued ones; check() in the running task then sees the
    * interrupt.
    */
   @Override
   protected void onDestroy()
   {
      this.worker.shutdownNow();
      super.onDestroy();
   }

   /**
    * Selection view: it draws the image letterboxed and lets the user drag a rectangle, stored as
    * fractions of the image so that clean() can map it to any pixel size.
    */
   final class Crop extends View
   {
      final Bitmap image;
      /**
       * Starts as the whole image, from 0 to 1 on both axes, so tapping the action without
       * dragging cleans the entire photo.
       */
      final RectF selection =
         new RectF(0, 0, 1, 1);
      float startX;
      float startY;
      /**
       * Screen rectangle of the drawn image, recomputed on every draw and used by touches to
       * convert points into fractions.
       */
      final RectF area =
         new RectF();

      Crop(final Bitmap image)
      {
         super(SavedMarksActivity334.this);
         this.image = image;
      }

      @Override
      protected void onDraw(
         final Canvas canvas
      )
      {
         // Fits the image inside the view and centres it. For example, a 1200×900 image in a
         // 1000×880 view gets scale 0.833, is drawn 1000×750, and starts 65 px from the top.
         final float scale = Math.min(
            (float)this.getWidth() /
               this.image.getWidth(),
            (float)this.getHeight() /
               this.image.getHeight());
         final float width =
            this.image.getWidth() * scale;
         final float height =
            this.image.getHeight() * scale;
         this.area.set(
            (this.getWidth() - width) / 2f,
            (this.getHeight() - height) / 2f,
            (this.getWidth() + width) / 2f,
            (this.getHeight() + height) / 2f);
         canvas.drawBitmap(this.image, null,
            this.area,
            new Paint(Paint.FILTER_BITMAP_FLAG));
         final Paint stroke = new Paint();
         stroke.setColor(AppAppearance.accent(
            SavedMarksActivity334.this));
         stroke.setStyle(
            Paint.Style.STROKE);
         stroke.setStrokeWidth(
            SavedMarksActivity334.this.dpToPx(2));
         canvas.drawRect(
            this.area.left +
               this.selection.left * width,
            this.area.top +
               this.selection.top * height,
            this.area.left +
               this.selection.right * width,
            this.area.top +
               this.selection.bottom * height,
            stroke);
      }

      @Override
      public boolean onTouchEvent(
         final MotionEvent event
      )
      {
         // Stops the enclosing ScrollView from taking over the drag as a scroll.
         this.getParent()
            .requestDisallowInterceptTouchEvent(
               true);
         // Points outside the image are clamped to its edge, so the selection always stays within
         // 0 to 1.
         final float x = Math.max(0,
            Math.min(1,
            (event.getX() - this.area.left) /
               this.area.width()));
         final float y = Math.max(0,
            Math.min(1,
            (event.getY() - this.area.top) /
               this.area.height()));
         // Pressing down sets the anchor corner. Later moves span the rectangle between the anchor
         // and the finger, whichever way the drag goes.
         if (event.getActionMasked() ==
            MotionEvent.ACTION_DOWN)
         {
            this.startX = x;
            this.startY = y;
         }
         this.selection.set(
            Math.min(this.startX, x),
            Math.min(this.startY, y),
            Math.max(this.startX, x),
            Math.max(this.startY, y));
         this.invalidate();
         return true;
      }
   }
}
