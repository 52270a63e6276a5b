/*
 * Shows a map screen where the user picks a point by tapping, by geocoding a typed address, or by
 * a one-shot device location fix, and returns it as a "locationText" result extra. Every path ends
 * in choose, which cancels any pending location request, stores and marks the point, centres the
 * map and enables sending. Geocoder results from the background thread are dropped once the
 * activity is destroyed or a newer search has started. Location updates and their timeout share
 * one main-thread handler, so stopLocation clears both together.
 */
package am.iri.next;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.osmdroid.events.MapEventsReceiver;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.MapEventsOverlay;

/** Lets the user pick a point on a map and returns it as location text. */
public final class LocationPickerActivity extends Activity {
  MapView map;
  TextView status;
  Button send;
  /**
   * Null until a point is chosen; while null, send stays disabled and its click returns without a
   * result.
   */
  ChatLocation selected;
  Handler handler = new Handler(Looper.getMainLooper());
  LocationManager manager;
  LocationListener listener;
  /**
   * Cleared in onDestroy so late geocoder replies and location callbacks stop touching views.
   */
  boolean alive = true;

  @Override public void onCreate(Bundle state) {
    super.onCreate(state);
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackgroundColor(0xFFFFFFFF);
    setContentView(root);
    // Pads the whole layout by the safe insets and returns the insets unconsumed.
    root.setOnApplyWindowInsetsListener((v, insets) -> {
      Rect safe = SafeInsets.read(insets, true);
      v.setPadding(safe.left, safe.top, safe.right, safe.bottom);
      return insets;
    });
    root.requestApplyInsets();

    LinearLayout bar = new LinearLayout(this);
    Button cancel = new Button(this);
    cancel.setText("Отмена");
    cancel.setOnClickListener(v -> finish());
    bar.addView(cancel);
    TextView title = new TextView(this);
    title.setText("Местоположение");
    title.setTextSize(18);
    bar.addView(title);
    root.addView(bar);

    EditText search = new EditText(this);
    search.setHint("Адрес или место");
    search.setSingleLine();
    search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
    root.addView(search);
    search.setOnEditorActionListener((v, action, event) -> {
      String query = search.getText().toString().trim();
      if (query.isEmpty()) return true;
      // Each search takes a new ticket and its reply is applied only if the ticket still matches.
      // With searches 1 and 2 in flight, a late reply to search 1 is discarded.
      int request = ++searchTicket;
      // The geocoder lookup blocks, so it runs off the UI thread and asks for at most 5 matches.
      new Thread(() -> {
        try {
          List<Address> found = new Geocoder(this, Locale.getDefault()).getFromLocationName(query, 5);
          runOnUiThread(() -> {
            if (!alive || request != searchTicket) return;
            if (found == null || found.isEmpty()) status.setText("Ничего не найдено");
            else {
              // The first address line of each match becomes a dialog item. Picking item which
              // chooses that match's coordinates.
              String[] labels = found.stream()
                  .map(address -> address.getAddressLine(0)).toArray(String[]::new);
              new AlertDialog.Builder(this).setItems(labels, (d, which) -> choose(
                  new ChatLocation(found.get(which).getLatitude(),
                      found.get(which).getLongitude()))).show();
            }
          });
        } catch (Exception e) { runOnUiThread(() -> { if (alive) status.setText("Поиск недоступен. Выберите точку на карте."); }); }
      }).start();
      return true;
    });

    FrameLayout mapLayout = new FrameLayout(this);
    map = ChatLocation.map(this);
    // Starts with the whole world in view; choose zooms in once a point is set.
    map.getController().setZoom(2.0);
    map.getController().setCenter(new GeoPoint(0, 0));
    map.getOverlays().add(new MapEventsOverlay(new MapEventsReceiver() {
      @Override public boolean singleTapConfirmedHelper(GeoPoint point) {
        choose(new ChatLocation(point.getLatitude(), point.getLongitude())); return true; }
      // A long press picks the point just as a tap does.
      @Override public boolean longPressHelper(GeoPoint point) { return singleTapConfirmedHelper(point); }
    }));
    mapLayout.addView(map, new FrameLayout.LayoutParams(-1, -1));
    mapLayout.addView(ChatLocation.attribution(this), new FrameLayout.LayoutParams(-2, -2, Gravity.RIGHT | Gravity.BOTTOM));
    // Height 0 with weight 1 gives the map all height left over by the other rows.
    root.addView(mapLayout, new LinearLayout.LayoutParams(-1, 0, 1));

    Button gps = new Button(this);
    gps.setText("Моё местоположение");
    gps.setOnClickListener(v -> locate());
    root.addView(gps);
    status = new TextView(this);
    status.setText("Нажмите на карту, чтобы выбрать точку");
    status.setPadding(16, 8, 16, 8);
    root.addView(status);
    send = new Button(this);
    send.setText("Отправить точку");
    send.setEnabled(false);
    send.setOnClickListener(v -> {
      if (selected == null) return;
      setResult(RESULT_OK, new Intent().putExtra("locationText", selected.text()));
      finish();
    });
    root.addView(send);

    // After recreation, restores the point saved by onSaveInstanceState. The "lat" key exists only
    // if a point was selected.
    if (state != null && state.containsKey("lat")) choose(new ChatLocation(
        state.getDouble("lat"), state.getDouble("lon")));
  }
  /**
   * Incremented per search; see the check in the geocoder reply.
   */
  int searchTicket;

  void choose(ChatLocation point) {
    // Stops location first, so a later fix or the timeout cannot overwrite a manual pick.
    stopLocation();
    selected = point;
    point.mark(map);
    map.getController().setCenter(new GeoPoint(point.lat, point.lon));
    // Zoom is only raised: from 2 it jumps to 16, while 15 stays unchanged.
    if (map.getZoomLevelDouble() < 14) map.getController().setZoom(16.0);
    status.setText(point.coordinates());
    send.setEnabled(true);
  }

  void locate() {
    // Either coarse or fine permission is enough to start.
    boolean permitted = checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        || checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    if (!permitted) {
      // Request code 37 is matched in onRequestPermissionsResult, which calls locate again if
      // granted.
      requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
          Manifest.permission.ACCESS_FINE_LOCATION}, 37);
      return;
    }
    stopLocation();
    manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    status.setText("Определяем местоположение…");
    listener = new LocationListener() {
      @Override public void onLocationChanged(Location location) {
        // Skips fixes older than 60 seconds or without accuracy. A cached fix from two minutes ago
        // is ignored and waiting continues.
        if (!alive || System.currentTimeMillis() - location.getTime() > 60_000 || !location.hasAccuracy()) return;
        choose(new ChatLocation(location.getLatitude(), location.getLongitude()));
        // Replaces the status set by choose to add the accuracy in metres, rounded.
        status.setText(selected.coordinates() + " · точность около " + Math.round(location.getAccuracy()) + " м");
        stopLocation();
      }
    };
    boolean started = false;
    try {
      // Registers with every enabled provider of the two; the first acceptable fix from either
      // wins.
      for (String provider : new String[]{LocationManager.NETWORK_PROVIDER,
          LocationManager.GPS_PROVIDER}) {
        if (!manager.isProviderEnabled(provider)) continue;
        try {
          // Asks for updates every 1000 ms with no minimum distance, delivered on the main looper.
          manager.requestLocationUpdates(provider, 1000, 0, listener, Looper.getMainLooper());
          started = true;
        } catch (SecurityException ignored) {
        }
      }
      // No provider is enabled or every registration was refused.
      if (!started) {
        status.setText("Геопозиция недоступна. Выберите точку на карте.");
        stopLocation();
        return;
      }
      // Gives up after 20 seconds if no fix has cleared the listener.
      handler.postDelayed(() -> {
        if (listener == null) return;
        stopLocation();
        status.setText("Не удалось определить позицию. Выберите точку на карте.");
      }, 20_000);
    } catch (Exception e) {
      stopLocation();
      status.setText("Не удалось определить позицию.");
    }
  }

  void stopLocation() {
    // Drops every pending post on the handler, including the 20-second timeout.
    handler.removeCallbacksAndMessages(null);
    if (manager != null && listener != null) {
      try {
        manager.removeUpdates(listener);
      } catch (Exception ignored) {
      }
    }
    listener = null;
  }

  @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
    super.onRequestPermissionsResult(code, permissions, results);
    if (code != 37) return;
    // One granted result is enough to retry locate.
    if (Arrays.stream(results).anyMatch(r -> r == PackageManager.PERMISSION_GRANTED)) locate();
    else status.setText("Доступ выключен. Можно выбрать точку на карте.");
  }

  @Override protected void onSaveInstanceState(Bundle out) {
    super.onSaveInstanceState(out);
    // Only a selected point is saved; with none, the screen reopens empty.
    if (selected != null) {
      out.putDouble("lat", selected.lat);
      out.putDouble("lon", selected.lon);
    }
  }

  @Override public void onResume() { super.onResume(); if (map != null) map.onResume(); }
  /**
   * Location updates stop when the screen leaves the foreground and are not resumed automatically.
   */
  @Override public void onPause() { stopLocation(); if (map != null) map.onPause(); super.onPause(); }
  @Override public void onDestroy() { alive = false; stopLocation(); if (map != null) map.onDetach(); super.onDestroy(); }
}
