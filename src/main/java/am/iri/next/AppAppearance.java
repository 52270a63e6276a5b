/*
 * Keeps an appearance theme as JSON in shared preferences and reads accent and bubble colours from
 * it. It also fetches a fresh copy from the server, switches the launcher icon alias, and paints a
 * view's background with an optional wallpaper. Every reader goes through theme, which reparses
 * the stored string on each call and yields an empty object when the string is malformed, so
 * callers fall back to their defaults. refresh stores the server theme and then always calls
 * applyIcon, so a failed fetch still re-applies the icon from the stored theme.
 */
package am.iri.next;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;

import org.json.JSONObject;

final class AppAppearance {
    static JSONObject theme(Context context) {try {return new JSONObject(context.getSharedPreferences("appearance040",0).getString("theme","{}"));} catch (Exception failed){return new JSONObject();}}
    /**
     * Only a hash followed by exactly six hex digits is accepted: "#1A2B3C" parses to an opaque
     * colour, while "#FFF" or "#801A2B3C" returns the fallback.
     */
    static int color(Context context,String key,int fallback){try{String value=theme(context).optString(key);if(value.matches("#[0-9a-fA-F]{6}"))return Color.parseColor(value);}catch(Exception ignored){}return fallback;}
    static int accent(Context context){return color(context,"accent",0xff008069);} static int outgoing(Context context){return color(context,"outgoing",0xffd9fdd3);}
    /**
     * refresh stores the fetched theme only when its wallpaper string is at most 240000
     * characters; a longer one keeps the old theme. applyIcon acts only for emerald, the default,
     * or legacy; it enables the chosen launcher alias and disables the other, skips work already
     * in that state, and uses the single batch call on API 33 and above. background paints the
     * base colour, reads only the wallpaper bounds first, rejects images over 1280 pixels on
     * either side, then layers the image at alpha 59, or 30 when dark, over that colour.
     */
    static void refresh(Context context){try{JSONObject t=StageSession.api(context,"/api/appearance",null).getJSONObject("theme");if(t.optString("wallpaper").length()<=240_000)context.getSharedPreferences("appearance040",0).edit().putString("theme",t.toString()).apply();}catch(Exception ignored){}applyIcon(context);}    static void applyIcon(Context context){String variant=theme(context).optString("appIcon","emerald");if(!variant.equals("emerald")&&!variant.equals("legacy"))return;PackageManager manager=context.getPackageManager();ComponentName selected=new ComponentName(context.getPackageName(),context.getPackageName()+(variant.equals("legacy")?".LauncherLegacy":".LauncherEmerald"));ComponentName other=new ComponentName(context.getPackageName(),context.getPackageName()+(variant.equals("legacy")?".LauncherEmerald":".LauncherLegacy"));try{if(manager.getComponentEnabledSetting(selected)==PackageManager.COMPONENT_ENABLED_STATE_ENABLED&&manager.getComponentEnabledSetting(other)==PackageManager.COMPONENT_ENABLED_STATE_DISABLED)return;if(android.os.Build.VERSION.SDK_INT>=33)manager.setComponentEnabledSettings(java.util.List.of(new PackageManager.ComponentEnabledSetting(selected,PackageManager.COMPONENT_ENABLED_STATE_ENABLED,PackageManager.DONT_KILL_APP),new PackageManager.ComponentEnabledSetting(other,PackageManager.COMPONENT_ENABLED_STATE_DISABLED,PackageManager.DONT_KILL_APP)));else{manager.setComponentEnabledSetting(selected,PackageManager.COMPONENT_ENABLED_STATE_ENABLED,PackageManager.DONT_KILL_APP);manager.setComponentEnabledSetting(other,PackageManager.COMPONENT_ENABLED_STATE_DISABLED,PackageManager.DONT_KILL_APP);}}catch(Exception ignored){}}    static void background(Context context,View target,boolean dark){int base=dark?0xff0b141a:color(context,"background",0xffefeae2); target.setBackgroundColor(base); try{String encoded=theme(context).optString("wallpaper");byte[] data=Base64.decode(encoded,Base64.NO_WRAP);BitmapFactory.Options options=new BitmapFactory.Options();options.inJustDecodeBounds=true;BitmapFactory.decodeByteArray(data,0,data.length,options);if(options.outWidth<1||options.outHeight<1||options.outWidth>1280||options.outHeight>1280)return;options.inJustDecodeBounds=false;Bitmap image=BitmapFactory.decodeByteArray(data,0,data.length,options);if(image==null)return;BitmapDrawable wallpaper=new BitmapDrawable(context.getResources(),image);wallpaper.setGravity(Gravity.FILL);wallpaper.setAlpha(dark?30:59);target.setBackground(new LayerDrawable(new Drawable[]{new ColorDrawable(base),wallpaper}));}catch(Exception ignored){}}}
