/*
 * Group rights and location-sharing screen: it lets admins edit the group policy, lets the user
 * start or stop sharing their own location, shows admins a map of the members' last points, and
 * lets the owner hand over ownership. onCreate builds a fixed frame and calls load, which fetches
 * the device id, the matching group and its notices on one background thread and then calls render
 * on the UI thread. Every server change goes through change, which posts the request and reloads.
 * The refresh runnable reloads the map every 30 seconds while the screen is resumed and in map
 * mode. With no group id, the screen only lists the active sharing sessions so they can be
 * stopped.
 */
package am.iri.next;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

public final class GroupLocationActivity extends Activity{
 /**
  * The single-thread executor runs all network work one task at a time, in submission order.
  * refresh re-posts itself every 30000 ms only while resumed, and reloads the map only when
  * mapMode is also set. duration is in seconds; its default of 3600 matches the preselected
  * one-hour choice in consent.
  */
 interface Work{void run()throws Exception;} final ExecutorService io=Executors.newSingleThreadExecutor(); LinearLayout body; TextView status; MapView map; boolean mapMode; Spinner writing,inviting,editing; Switch enabled; String gid="",name="Группа",device=""; JSONObject group=new JSONObject(); int duration=3600; boolean resumed; final Handler handler=new Handler(Looper.getMainLooper()); final Runnable refresh=new Runnable(){public void run(){if(resumed&&mapMode)loadMap();if(resumed)handler.postDelayed(this,30000);}};
 /**
  * Missing extras fall back to an empty id and a default title. status sits outside the scroll
  * view, so its messages stay visible when render or loadMap clears and rebuilds body.
  */
 protected void onCreate(Bundle state){super.onCreate(state);gid=getIntent().getStringExtra("groupId");if(gid==null)gid="";name=getIntent().getStringExtra("name");if(name==null)name="Группа";LinearLayout root=new LinearLayout(this);root.setOrientation(1);root.setPadding(20,16,20,16);setContentView(root);root.addView(button("‹  Права и геопозиция",()->finish()));root.addView(status=new TextView(this));ScrollView scroll=new ScrollView(this);body=new LinearLayout(this);body.setOrientation(1);scroll.addView(body);root.addView(scroll);load();}
 /**
  * setAllCaps(false) keeps the label exactly as passed, including the line breaks used by the map
  * rows.
  */
 Button button(String text,Runnable action){Button button=new Button(this);button.setText(text);button.setAllCaps(false);button.setOnClickListener(view->action.run());return button;}
 /**
  * Labels are always appended to body, never to the fixed frame, so each rebuild removes them.
  */
 void label(String text){TextView view=new TextView(this);view.setText(text);view.setTextSize(15);view.setPadding(10,14,10,10);body.addView(view);}
 /**
  * Any exception from a task clears the map and replaces status with one generic failure message.
  * Tasks that succeed must update the UI themselves through runOnUiThread.
  */
 void work(Work action){io.execute(()->{try{action.run();}catch(Exception exception){runOnUiThread(()->{clearMap();status.setText("Не удалось выполнить действие. Проверьте связь и права.");});}});}
 /**
  * reconcile runs before any other request. The group is picked by id; if no group matches, the
  * previous object stays, so on first load render sees an empty object with no active flag and
  * reports the group unavailable. Only this group's notices are shown, and pressing the dialog
  * button posts their integer ids to the acknowledge endpoint.
  */
 void load(){work(()->{GroupLocationService.reconcile(this);JSONObject me=StageSession.api(this,"/api/auth/me",null);device=me.optString("deviceId");JSONArray groups=StageSession.api(this,"/api/groups",null).getJSONArray("groups");for(int index=0;index<groups.length();index++)if(groups.getJSONObject(index).optString("id").equals(gid))group=groups.getJSONObject(index);JSONArray notices=StageSession.api(this,"/api/groups/notices",null).optJSONArray("notices");JSONArray mine=new JSONArray();if(notices!=null)for(int index=0;index<notices.length();index++){JSONObject item=notices.optJSONObject(index);if(gid.equals(item.optString("gid")))mine.put(item);}JSONArray visible=mine;runOnUiThread(()->{render();if(visible!=null&&visible.length()>0)new AlertDialog.Builder(this).setTitle("Новый администратор").setMessage("В группе, которой вы передаёте геопозицию, появился новый администратор. Он получил доступ к последней точке.").setPositiveButton("Понятно",(dialog,value)->work(()->{JSONArray ids=new JSONArray();for(int index=0;index<visible.length();index++)ids.put(visible.getJSONObject(index).getInt("id"));StageSession.api(this,"/api/groups/notices/ack",new JSONObject().put("ids",ids));})).show();});});}
 /**
  * Position 0 means admins and position 1 means members; any stored value other than "members",
  * including an empty one, preselects admins.
  */
 Spinner rights(String title,String selected){label(title);Spinner spinner=new Spinner(this);spinner.setAdapter(new ArrayAdapter<>(this,android.R.layout.simple_spinner_dropdown_item,new String[]{"Администраторы","Все участники"}));spinner.setSelection("members".equals(selected)?1:0);body.addView(spinner);return spinner;}
 /**
  * Returns at once if the activity is finishing, so a late load does not rebuild a closing screen.
  * The checks run in order: no group id, inactive group, then missing policy. The save handler
  * reads the switch and spinners on the UI thread before handing the request to the background
  * thread.
  */
 void render(){if(isFinishing())return;clearMap();body.removeAllViews();JSONObject sessions=GroupLocationService.groups(this);if(gid.isEmpty()){label("Передача геопозиции");for(String key:GroupLocationService.keys(sessions)){label(sessions.optJSONObject(key).optString("name"));body.addView(button("Остановить передачу",()->stop(key)));}if(sessions.length()==0)label("Передача остановлена");return;}if(!group.optBoolean("active")){label("Группа недоступна");return;}JSONObject policy=group.optJSONObject("policy");if(policy==null){label("Обновление сервера ещё не установлено");return;}boolean open=GroupChat.admin(group,device);if(open){writing=rights("Кто может писать",policy.optString("writing"));inviting=rights("Кто добавляет участников",policy.optString("inviting"));editing=rights("Кто меняет название и фото",policy.optString("editing"));enabled=new Switch(this);enabled.setText("Геопозиция участников");enabled.setChecked(policy.optInt("location")==1);body.addView(enabled);body.addView(button("Сохранить права",()->{boolean value=enabled.isChecked();String writePolicy=writing.getSelectedItemPosition()==0?"admins":"members",invitePolicy=inviting.getSelectedItemPosition()==0?"admins":"members",editPolicy=editing.getSelectedItemPosition()==0?"admins":"members";work(()->change(new JSONObject().put("op","policy").put("policy",new JSONObject().put("writing",writePolicy).put("inviting",invitePolicy).put("editing",editPolicy).put("location",value))));}));}
 // There are three cases: already sharing this group gives a stop button, location turned off by
 // policy gives only a notice, and otherwise the consent dialog is offered.
 if(sessions.has(gid)){label("Передача включена · "+name);body.addView(button("Остановить передачу",()->stop(gid)));}else if(policy.optInt("location")!=1)label("Геопозиция в группе отключена");else body.addView(button("Поделиться с администраторами",this::consent));
 // Only admins see the map, and only when group location is on; setting mapMode lets refresh keep
 // reloading the map.
 if(open&&policy.optInt("location")==1)body.addView(button("Карта участников",()->{mapMode=true;loadMap();}));
 // The current device is left out of the candidate list. ids and names are parallel lists, so the
 // picked index selects both the shown name and the target id sent after the confirmation dialog.
 if(device.equals(policy.optString("owner")))body.addView(button("Передать владение",()->{JSONArray members=group.optJSONArray("members");ArrayList<String> ids=new ArrayList<>(),names=new ArrayList<>();for(int index=0;index<members.length();index++){JSONObject member=members.optJSONObject(index);if(!device.equals(member.optString("id"))){ids.add(member.optString("id"));names.add(member.optString("name"));}}new AlertDialog.Builder(this).setTitle("Новый владелец").setItems(names.toArray(new String[0]),(dialog,value)->new AlertDialog.Builder(this).setMessage("Передать владение участнику «"+names.get(value)+"»?").setNegativeButton("Отмена",null).setPositiveButton("Передать",(parent,position)->work(()->change(new JSONObject().put("op","transfer").put("target",ids.get(value)))))
.show()).show();}));}
 /**
  * Runs on the background thread. Each request gets a new random id and carries the revision from
  * the last load; the load that follows fetches the new revision. A missing revision makes getLong
  * throw, and work then shows the generic error.
  */
 void change(JSONObject body)throws Exception{StageSession.api(this,"/api/groups/change",body.put("id",UUID.randomUUID().toString()).put("groupId",gid).put("revision",group.getLong("revision")));load();}
 /**
  * Sharing stops on the phone first and the screen redraws at once. reconcile then runs in the
  * background, and status changes a second time only after it returns.
  */
 void stop(String key){GroupLocationService.stop(this,key);render();status.setText("На телефоне остановлено. Подтверждаем удаление точки…");work(()->{GroupLocationService.reconcile(this);runOnUiThread(()->status.setText("Передача остановлена, точка удалена"));});}
 /**
  * The choice maps to seconds by index: the default index 1 gives 3600, and "until turned off"
  * gives 0. Fine location is requested together with coarse only when coarse is missing, and
  * notifications only on API 33 and above. Request code 38 links the request to
  * onRequestPermissionsResult; when nothing is needed, sharing starts directly.
  */
 void consent(){LinearLayout content=new LinearLayout(this);content.setOrientation(1);content.setPadding(28,16,28,16);TextView text=new TextView(this);text.setText("Ваше местоположение будет доступно администраторам этой группы, в том числе при работе приложения в фоне, если вы разрешите такой доступ.\n\nХранится только последняя точка. Обновления могут прерываться.");content.addView(text);Spinner spinner=new Spinner(this);spinner.setAdapter(new ArrayAdapter<>(this,android.R.layout.simple_spinner_dropdown_item,new String[]{"15 минут","1 час","8 часов","Пока не отключу"}));spinner.setSelection(1);content.addView(spinner);new AlertDialog.Builder(this).setTitle(name).setView(content).setNegativeButton("Отмена",null).setPositiveButton("Разрешить передачу",(dialog,value)->{duration=new int[]{900,3600,28800,0}[spinner.getSelectedItemPosition()];ArrayList<String> permissions=new ArrayList<>();if(checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION)!=PackageManager.PERMISSION_GRANTED){permissions.add(android.Manifest.permission.ACCESS_COARSE_LOCATION);permissions.add(android.Manifest.permission.ACCESS_FINE_LOCATION);}if(Build.VERSION.SDK_INT>=33&&checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)!=PackageManager.PERMISSION_GRANTED)permissions.add(android.Manifest.permission.POST_NOTIFICATIONS);if(!permissions.isEmpty())requestPermissions(permissions.toArray(new String[0]),38);else startSharing();}).show();}
 /**
  * Whatever the user chose, startSharing checks the permissions again and reports what is missing.
  */
 public void onRequestPermissionsResult(int requestCode,String[] permissions,int[] results){super.onRequestPermissionsResult(requestCode,permissions,results);if(requestCode==38)startSharing();}
 /**
  * Coarse location is enough to start. If the screen was paused while enable ran, the new session
  * is stopped instead of being left running unseen. A failed foreground-service start also stops
  * the session.
  */
 void startSharing(){if(checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION)!=PackageManager.PERMISSION_GRANTED){status.setText("Передача не включена: нет разрешения на геопозицию");return;}if(Build.VERSION.SDK_INT>=33&&checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)!=PackageManager.PERMISSION_GRANTED){status.setText("Для заметного статуса передачи разрешите уведомления");return;}work(()->{GroupLocationService.enable(this,gid,name,duration);runOnUiThread(()->{if(!resumed){GroupLocationService.stop(this,gid);return;}try{startForegroundService(new Intent(this,GroupLocationService.class));render();status.setText("Передача включена. Статус и остановка — в уведомлении.");}catch(Exception exception){GroupLocationService.stop(this,gid);status.setText("Не удалось запустить передачу");}});});}
 /**
  * The result is dropped if the user paused or left map mode while the request ran. -1 is
  * MATCH_PARENT, and the map is 280 dp tall. Only the first point sets the zoom to 13 and centres
  * the view.
  */
 void loadMap(){work(()->{JSONArray points=StageSession.api(this,"/api/location/map?groupId="+gid,null).getJSONArray("points");runOnUiThread(()->{if(!resumed||!mapMode)return;clearMap();body.removeAllViews();map=ChatLocation.map(this);body.addView(map,new LinearLayout.LayoutParams(-1,ChatLocation.dp(this,280)));body.addView(ChatLocation.attribution(this));label("Последняя известная точка. Обновления могут прерываться.");if(points.length()==0)label("Нет передаваемых точек");for(int index=0;index<points.length();index++){JSONObject point=points.optJSONObject(index);GeoPoint position=new GeoPoint(point.optDouble("latitude"),point.optDouble("longitude"));Marker marker=new Marker(map);marker.setPosition(position);marker.setTitle(point.optString("name"));map.getOverlays().add(marker);if(index==0){map.getController().setZoom(13.0);map.getController().setCenter(position);}
// The photo takes a fixed 80×80 px, and the button takes the rest of the row through weight 1 and
// width 0. observedAt is formatted as milliseconds, and a "stale" state adds a warning prefix.
// Tapping a row animates the map to that point. map.onResume is called last because clearMap
// paused any earlier map.
LinearLayout row=new LinearLayout(this);row.setGravity(Gravity.CENTER_VERTICAL);row.addView(ParticipantPhoto.create(this,point.optString("device"),point.optString("name"),40),new LinearLayout.LayoutParams(80,80));row.addView(button(point.optString("name")+"\n"+(point.optString("state").equals("stale")?"Давно не обновлялось · ":"")+new SimpleDateFormat("dd.MM HH:mm",Locale.getDefault()).format(new Date(point.optLong("observedAt")))+" · ±"+point.optInt("accuracy")+" м",()->{if(map!=null)map.getController().animateTo(position);}),
new LinearLayout.LayoutParams(0,-2,1));body.addView(row);}body.addView(button("К настройкам",()->{mapMode=false;render();}));map.onResume();});});}
 /**
  * clearMap sets map to null, so repeat calls do nothing. onPause cancels refresh and releases the
  * map. onResume schedules the first reload 30 seconds later, not at once. onDestroy removes every
  * pending callback and shuts the executor down.
  */
 void clearMap(){if(map!=null){map.onPause();map.onDetach();map=null;}}@Override protected void onDestroy(){handler.removeCallbacksAndMessages(null);clearMap();io.shutdown();super.onDestroy();}protected void onPause(){resumed=false;handler.removeCallbacks(refresh);clearMap();super.onPause();}protected void onResume(){super.onResume();resumed=true;handler.postDelayed(refresh,30000);}
}
