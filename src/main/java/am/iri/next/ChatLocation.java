/*
 * Holds a validated latitude and longitude for a location message and turns it into chat text, a
 * small map card and a chooser of apps to open it. parse accepts only text that starts with the
 * location header and ends in a Google Maps search link, so it reads back what text() writes. card
 * builds an osmdroid map with a marker, an attribution label and a caption, and routes taps to
 * open.
 */
package am.iri.next;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import org.osmdroid.config.Configuration;
import org.osmdroid.config.IConfigurationProvider;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.CustomZoomButtonsController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

/** Валидирует и отображает вложение геолокации в диалоге. */
final class ChatLocation {
    final double lat, lon;

    /**
     * Rejects NaN, infinities and values beyond ±90 latitude or ±180 longitude, so every instance
     * holds a point a map can show.
     */
    ChatLocation(double latitude, double longitude) {
        if (!Double.isFinite(latitude) || !Double.isFinite(longitude)
                || Math.abs(latitude) > 90 || Math.abs(longitude) > 180)
            throw new IllegalArgumentException();
        lat = latitude;
        lon = longitude;
    }
    String coordinates() {
        // Locale.US keeps the decimal separator a dot, so it cannot clash with the comma between
        // the two numbers. For example, 12.5 and -7.25 give "12.500000,-7.250000".
        return String.format(Locale.US, "%.6f,%.6f", lat, lon);
    }
    String web() {
        return "https://www.google.com/maps/search/?api=1&query="
                + coordinates();
    }
    String text() {
        return "📍 Местоположение\n" + web();
    }
    static ChatLocation parse(String text) {
        try {
            // Any failure yields null: a link with another scheme, host or path, a missing query
            // parameter, or a part that is not a number.
            if (!text.startsWith("📍 Местоположение\n")) return null;
            String[] lines = text.split("\n");
            Uri uri = Uri.parse(lines[lines.length - 1]);
            if (!"https".equals(uri.getScheme())
                    || !"www.google.com".equals(uri.getHost())
                    || !"/maps/search/".equals(uri.getPath())) return null;
            // The query must split into exactly two comma-separated parts, and the constructor
            // then checks their ranges.
            String[] query = uri.getQueryParameter("query").split(",");
            if (query.length != 2) return null;
            return new ChatLocation(Double.parseDouble(query[0]),
                    Double.parseDouble(query[1]));
        } catch (Exception e) { return null; }
    }
    /**
     * Converts dp to pixels, rounded to the nearest pixel; 150 at density 2.0 gives 300.
     */
    static int dp(Context c, int value) {
        return Math.round(value
                * c.getResources().getDisplayMetrics().density);
    }

    /**
     * Sets osmdroid's shared configuration before each map is created: a fixed user agent for tile
     * requests, and base and tile-cache directories under the app cache. The zoom buttons are
     * hidden, leaving pinch zoom.
     */
    static MapView map(Context context) {
        IConfigurationProvider configuration = Configuration.getInstance();
        configuration.setUserAgentValue("am.iri.next/0.37.0");
        configuration.setOsmdroidBasePath(
                new File(context.getCacheDir(), "maps"));
        configuration.setOsmdroidTileCache(
                new File(context.getCacheDir(), "maps/tiles"));
        MapView mapView = new MapView(context);
        mapView.setTileSource(TileSourceFactory.MAPNIK);
        mapView.setMultiTouchControls(true);
        mapView.getZoomController().setVisibility(
                CustomZoomButtonsController.Visibility.NEVER);
        return mapView;
    }

    static TextView attribution(Context context) {
        TextView text = new TextView(context);
        text.setText("© OpenStreetMap");
        text.setTextSize(9);
        text.setTextColor(0xff444444);
        text.setBackgroundColor(0xddffffff);
        return text;
    }

    void mark(MapView mapView) {
        // Earlier markers are removed first, so calling mark again moves the single pin instead of
        // adding another.
        mapView.getOverlays().removeIf(
                item -> item instanceof Marker);
        Marker marker =
                new Marker(mapView);
        marker.setPosition(new GeoPoint(lat, lon));
        // Anchoring at the bottom centre puts the tip of the pin on the point.
        marker.setAnchor(Marker.ANCHOR_CENTER,
                Marker.ANCHOR_BOTTOM);
        marker.setTitle("Местоположение");
        mapView.getOverlays().add(marker);
        mapView.invalidate();
    }

    View card(Activity context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        FrameLayout mapFrame = new FrameLayout(context);
        MapView mapView = map(context);
        mapView.getController().setZoom(16.0);
        mapView.getController().setCenter(new GeoPoint(lat, lon));
        mark(mapView);
        mapFrame.addView(mapView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        // An empty view stacked over the map catches clicks and opens the chooser. Because it lies
        // on top, it receives touches before the map does.
        View tapCatcher = new View(context);
        tapCatcher.setContentDescription("Открыть местоположение");
        tapCatcher.setOnClickListener(v -> open(context));
        mapFrame.addView(tapCatcher, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        FrameLayout.LayoutParams attributionSize =
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.RIGHT);
        // The attribution is added last, so it draws above both the map and the tap layer in the
        // bottom right corner.
        mapFrame.addView(attribution(context), attributionSize);
        LinearLayout.LayoutParams mapSize = new LinearLayout.LayoutParams(
                dp(context, 220), dp(context, 150));
        layout.addView(mapFrame, mapSize);
        TextView caption = new TextView(context);
        caption.setText("📍 Местоположение\n" + coordinates());
        caption.setTextSize(13); caption.setTextColor(0xff33443e);
        caption.setPadding(dp(context, 6), dp(context, 5), dp(context, 6), dp(context, 4));
        layout.addView(caption);
        caption.setOnClickListener(view -> open(context));
        // The map pauses when the view leaves the window, and resumes
        // when it is attached. A card moved within the chat comes back, so the map releases its
        // resources only once the screen itself goes.
        mapView.setDestroyMode(false);
        mapView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View view) { mapView.onResume(); }
            @Override public void onViewDetachedFromWindow(View view) {
                mapView.onPause();
                if (context.isFinishing() || context.isDestroyed()) mapView.onDetach();
            }
        });
        return layout;
    }

    /**
     * Each of the two specific map apps is listed only when an activity resolves for it. A generic
     * geo chooser and a browser link are always added, so the dialog shows two to four items.
     * Intents are kept in the same order as names, so the tapped index picks the matching intent.
     */
    void open(Activity context) {
        ArrayList<String> names = new ArrayList<>();
        ArrayList<Intent> intents = new ArrayList<>();
        // This link uses the raw double strings, while the geo Uri uses the six-decimal
        // coordinates.
        Intent yandex = new Intent(Intent.ACTION_VIEW,
                Uri.parse("yandexnavi://show_point_on_map?lat=" + lat + "&lon=" + lon + "&zoom=16"))
                .setPackage("ru.yandex.yandexnavi");
        Intent google = new Intent(Intent.ACTION_VIEW,
                Uri.parse("geo:" + coordinates() + "?q=" + coordinates()))
                .setPackage("com.google.android.apps.maps");
        for (Intent app : new Intent[]{yandex, google}) {
            if (app.resolveActivity(context.getPackageManager()) != null) {
                names.add(app == yandex ? "Яндекс Навигатор" : "Google Карты");
                intents.add(app);
            }
        }
        names.add("Другие карты");
        intents.add(Intent.createChooser(new Intent(Intent.ACTION_VIEW,
                Uri.parse("geo:" + coordinates() + "?q=" + coordinates())), "Открыть точку"));
        names.add("Открыть в браузере");
        intents.add(new Intent(Intent.ACTION_VIEW, Uri.parse(web())));
        new AlertDialog.Builder(context).setTitle("Открыть точку")
                .setItems(names.toArray(new String[0]), (d, which) -> {
                    // If the chosen app cannot start, a toast points the user to the browser item
                    // instead of the app crashing.
                    try { context.startActivity(intents.get(which)); }
                    catch (Exception e) {
                        Toast.makeText(context, "Приложение недоступно. Выберите браузер.",
                                Toast.LENGTH_LONG).show();
                    }
                }).show();
    }
}
