/*
 * Builds a full-screen call layout by moving the given content, title, subtitle and bottom views
 * into a new FrameLayout, with a translucent top bar holding minimize, flip and participants
 * buttons and the bottom view pinned below. Tapping the content calls toggle, which shows or hides
 * both bars only while allowHide is set, and visibility also hides them in picture-in-picture
 * mode. minimize either closes an audio-only call, enters picture-in-picture, or sends the task to
 * the back. draggable makes a self-preview movable and gives it a handle that restores it after it
 * is flicked off the right edge.
 */
package am.iri.next;

import android.app.Activity;
import android.app.PictureInPictureParams;
import android.graphics.Rect;
import android.util.Rational;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

final class CallChrome{
  final Activity activity;
  final FrameLayout root;
  final View bottom;
  final LinearLayout top;
  ProgressBar spinner;
  TextView previewHandle, flipButton;
  /**
   * hidden is the user's tap-toggled state and only counts while allowHide is true; previewHidden
   * is true while the preview sits past the right edge.
   */
  boolean hidden,allowHide,previewHidden;
  /**
   * Each view is detached from its old parent first, because ViewGroup.addView throws if the child
   * already has a parent. The insets listener pads the top bar by the safe insets and the bottom
   * view by the insets plus 8 pixels, and returns the insets unconsumed.
   */
  CallChrome(Activity a,View content,TextView title,TextView sub,View bottom,Runnable participants,Runnable flip){activity=a;this.bottom=bottom;for(View v:new View[]{content,title,sub,bottom})if(v.getParent() instanceof ViewGroup)((ViewGroup)v.getParent()).removeView(v);root=new FrameLayout(a);root.setBackgroundColor(0xFF101B22);root.addView(content,new FrameLayout.LayoutParams(-1,-1));top=new LinearLayout(a);top.setGravity(16);top.setBackgroundColor(0x70101B22);top.addView(action("↙","Свернуть звонок",this::minimize));LinearLayout tw=new LinearLayout(a);tw.setOrientation(LinearLayout.VERTICAL);title.setTextSize(19);tw.addView(title);tw.addView(sub);spinner=new ProgressBar(a);LinearLayout.LayoutParams sl=new LinearLayout.LayoutParams(dp(18),dp(18));sl.gravity=17;tw.addView(spinner,sl);spinner.setVisibility(View.GONE);top.addView(tw,new LinearLayout.LayoutParams(0,-2,1));top.addView(flipButton=action("↻","Повернуть камеру",flip));top.addView(action("+","Участники",participants));root.addView(top,new FrameLayout.LayoutParams(-1,-2,Gravity.TOP));bottom.setBackgroundColor(0xA020333D);root.addView(bottom,new FrameLayout.LayoutParams(-1,-2,Gravity.BOTTOM));root.setOnApplyWindowInsetsListener((v,i)->{Rect r=SafeInsets.read(i,false);top.setPadding(r.left,r.top,r.right,8);bottom.setPadding(r.left+8,8,r.right+8,r.bottom+8);return i;});content.setOnClickListener(v->toggle());a.setContentView(root);}
  /**
   * The label text is empty and the icon is picked from the symbol: "↙" gives minimize, "↻" gives
   * flip, and any other symbol gives people.
   */
  TextView action(String s,String d,Runnable r){TextView b=new TextView(activity);b.setText("");LineIcon icon=new LineIcon(s.equals("↙")?"minimize":s.equals("↻")?"flip":"people",0xFFFFFFFF);icon.setBounds(0,0,dp(24),dp(24));b.setCompoundDrawables(icon,null,null,null);b.setPadding(dp(12),0,dp(12),0);b.setContentDescription(d);b.setTextColor(-1);b.setTextSize(26);b.setGravity(17);b.setLayoutParams(new LinearLayout.LayoutParams(dp(48),dp(56)));b.setOnClickListener(v->r.run());return b;}
  /**
   * The button is appended to the top bar after the participants button, so it ends up last in the
   * row.
   */
  void addScreenShare(Runnable send){ImageButton b=new ImageButton(activity);b.setImageResource(android.R.drawable.ic_menu_slideshow);b.setColorFilter(-1);b.setBackgroundColor(0);b.setContentDescription("Демонстрация экрана / остановить");b.setOnClickListener(v->send.run());top.addView(b,new LinearLayout.LayoutParams(dp(44),dp(56)));}
  /**
   * For example, a density of 2.75 turns dp(18) into round(49.5) = 50 pixels.
   */
  int dp(int v){return Math.round(v*activity.getResources().getDisplayMetrics().density);}
  /**
   * When hiding is not allowed the tap does nothing and hidden keeps its old value.
   */
  void toggle(){if(!allowHide)return;hidden=!hidden;visibility();}
  /**
   * Picture-in-picture forces both bars hidden whatever the flags say.
   */
  void visibility(){boolean h=(hidden&&allowHide)||activity.isInPictureInPictureMode();top.setVisibility(h?View.GONE:View.VISIBLE);bottom.setVisibility(h?View.GONE:View.VISIBLE);}
  /**
   * An incoming call drops the rounded background and forces the bars visible; otherwise the
   * hidden state is left as it is.
   */
  void setIncoming(boolean v){bottom.setBackground(v?null:CabinetStyle.shape(activity,0xB0505055,40));if(v){hidden=false;visibility();}}
  /**
   * Since && binds tighter than ||, either call type with video off finishes the activity.
   * Otherwise it tries a 3:4 picture-in-picture window, and falls back to moveTaskToBack if the
   * feature is missing or entering it throws.
   */
  void minimize(){if(activity instanceof CallActivity&&PersonalCalls.instance!=null&&!PersonalCalls.instance.video||activity instanceof GroupCallActivity&&GroupCalls.instance!=null&&!GroupCalls.instance.video){activity.finish();return;}if(activity.getPackageManager().hasSystemFeature(android.content.pm.PackageManager.FEATURE_PICTURE_IN_PICTURE))try{activity.enterPictureInPictureMode(new PictureInPictureParams.Builder().setAspectRatio(new Rational(3,4)).build());return;}catch(Exception ignored){}activity.moveTaskToBack(true);}
  /**
   * Does nothing until draggable has created the handle; the handle appears only when show is true
   * and the preview is parked off-screen.
   */
  void previewVisibility(boolean show){if(previewHandle!=null)previewHandle.setVisibility(show&&previewHidden?View.VISIBLE:View.GONE);}
  // Makes the preview draggable; flicking it past the right edge hides it behind a handle that brings it back.
  void draggable(View v){previewHidden=false;FrameLayout p=(FrameLayout)v.getParent();previewHandle=new TextView(activity);previewHandle.setText("‹");previewHandle.setTextColor(-1);previewHandle.setTextSize(28);previewHandle.setGravity(17);previewHandle.setBackground(CabinetStyle.shape(activity,0x99505055,12));previewHandle.setContentDescription("Показать своё видео");FrameLayout.LayoutParams hp=new FrameLayout.LayoutParams(dp(32),dp(56),8388661);hp.topMargin=dp(150);p.addView(previewHandle,hp);previewHandle.setVisibility(View.GONE);Runnable hide=()->{previewHidden=true;v.setX(p.getWidth()+dp(4));previewHandle.setY(Math.max(0,Math.min(p.getHeight()-dp(56),v.getY()+v.getHeight()/2-dp(28))));previewHandle.setVisibility(View.VISIBLE);};previewHandle.setOnClickListener(x->{previewHidden=false;previewHandle.setVisibility(View.GONE);v.animate().x(Math.max(0,p.getWidth()-v.getWidth()-dp(12))).setDuration(180).start();});v.setOnTouchListener(new View.OnTouchListener(){float dx,dy,left,top;boolean moved;public boolean onTouch(View x,MotionEvent e){if(e.getActionMasked()==MotionEvent.ACTION_DOWN){dx=e.getRawX();dy=e.getRawY();left=x.getX();top=x.getY();moved=false;return true;}if(e.getActionMasked()==MotionEvent.ACTION_MOVE){float ox=e.getRawX()-dx,oy=e.getRawY()-dy;moved|=Math.abs(ox)+Math.abs(oy)>dp(6);x.setX(Math.max(0,Math.min(p.getWidth()-x.getWidth(),left+ox)));x.setY(Math.max(0,Math.min(p.getHeight()-x.getHeight(),top+oy)));return true;}if(e.getActionMasked()==MotionEvent.ACTION_UP){float flick=e.getRawX()-dx;if(moved&&flick>dp(30)&&left+flick>p.getWidth()-x.getWidth()*.8f)hide.run();else if(!moved)toggle();}return true;}});}
}
