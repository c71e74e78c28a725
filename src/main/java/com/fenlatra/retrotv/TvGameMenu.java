/*
 * Shows a borderless dialog with a title, a list and a hint, and drives the list from gamepad or
 * keyboard input rather than from view focus. Each showPanel call swaps in new entries and new
 * confirm, back and optional capture callbacks, so one dialog serves successive menus. While a
 * capture callback is set, buttons and hat or trigger motions go to it instead of navigating,
 * optionally from one device only. The selected row is tracked in its own field and drawn by the
 * adapter, because the list selector is transparent.
 */
package com.fenlatra.retrotv;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;
import java.util.function.IntConsumer;

final class TvGameMenu extends Dialog {
  private final TextView title,hint;
  private final ListView list;
  private final Typeface typeface;
  private final StudioTheme theme;private IntConsumer onSelect;private IntConsumer capture;
  /**
   * motionDirection and motionCode hold the previous motion event's state for edge detection.
   * lastDirection, lastStep and lastMotion debounce move().
   */
  private Runnable onBack;private int selection,lastDirection,motionDirection,motionCode;
  private long lastStep;private boolean lastMotion;private int captureDevice=-1;

  TvGameMenu(Activity activity){
    super(activity);theme=new StudioTheme(activity);
    Typeface created=Typeface.DEFAULT;
    try{
      // The font depends on UiLocale.arabic; if the asset fails to load, the default typeface is
      // used.
      created=Typeface.createFromAsset(activity.getAssets(),UiLocale.arabic(activity)?"fonts/Cairo.ttf":"fonts/Inter.ttf");
    }catch(RuntimeException ignored){}
    typeface=created;
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setCanceledOnTouchOutside(false);
    LinearLayout root=new LinearLayout(activity);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setPadding(dp(24),dp(14),dp(24),dp(12));
    root.setLayoutDirection(UiLocale.direction(activity));
    root.setBackground(theme.shape(activity,theme.panel,theme.line,16));
    title=text(23,theme.text);title.setPadding(0,0,0,dp(6));root.addView(title);
    list=new ListView(activity);list.setFocusableInTouchMode(true);
    // The transparent selector leaves highlighting to getView, which reads selection.
    list.setDivider(new ColorDrawable(theme.line));list.setDividerHeight(dp(1));list.setSelector(new ColorDrawable(Color.TRANSPARENT));
    list.setOnItemClickListener((parent,view,position,id)->{selection=position;onSelect.accept(position);});
    root.addView(list,new LinearLayout.LayoutParams(-1,0,1));
    hint=text(13,theme.muted);hint.setPadding(0,dp(7),0,0);root.addView(hint);
    setContentView(root);getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    getWindow().setDimAmount(.55f);
  }

  void showPanel(String titleText,List<String> entries,int selected,String hintText,
                 IntConsumer confirmed,Runnable back,IntConsumer captured){
    // The device filter resets for every panel, so restrictCaptureTo must be called after
    // showPanel.
    onSelect=confirmed;onBack=back;capture=captured;captureDevice=-1;
    // A delta of 0 just clamps the requested row into range; an empty list gives 0.
    title.setText(titleText);hint.setText(hintText);selection=nextRow(selected,0,entries.size());
    list.setAdapter(new ArrayAdapter<String>(getContext(),android.R.layout.simple_list_item_1,entries){
      @Override public View getView(int position,View convertView,ViewGroup parent){
        TextView view=convertView==null?text(17,theme.text):(TextView)convertView;
        view.setText(getItem(position));
        // Only the row equal to selection gets the framed background; move() calls invalidateViews
        // so the highlight follows.
        view.setBackground(position==selection?theme.shape(getContext(),theme.wash,theme.focus,8):null);
        view.setMinHeight(dp(39));view.setPadding(dp(8),dp(3),dp(8),dp(3));return view;
      }
    });
    if(!isShowing())show();
    int width=getContext().getResources().getDisplayMetrics().widthPixels;
    int height=getContext().getResources().getDisplayMetrics().heightPixels;
    // The height is 112dp plus 44dp per row, capped at 91% of the screen. Example: 5 entries ask
    // for 332dp.
    getWindow().setLayout(Math.min(width*9/10,dp(610)),Math.min(height*91/100,dp(112+entries.size()*44)));
    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|
      View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    list.requestFocus();if(list.getCount()>0)list.setSelection(selection);
  }

  void restrictCaptureTo(int device){captureDevice=device;}

  @Override public boolean dispatchKeyEvent(KeyEvent event){
    int key=event.getKeyCode();boolean down=event.getAction()==KeyEvent.ACTION_DOWN;
    // Confirm, back and capture act only on the first down event. Up/down navigation uses every
    // down event, so a held key keeps scrolling.
    boolean fresh=down&&event.getRepeatCount()==0;
    if(key==KeyEvent.KEYCODE_BACK||key==KeyEvent.KEYCODE_ESCAPE||
       key==KeyEvent.KEYCODE_BUTTON_MODE||key==KeyEvent.KEYCODE_MENU){
      // Back keys are consumed on both down and up, even during capture.
      if(fresh)onBack.run();return true;
    }
    if(capture!=null){
      // Exclusive capture must not fall through to a selected list item.
      if(fresh&&(captureDevice<0||captureDevice==event.getDeviceId())&&
         TvController.isButton(key))capture.accept(key);
      return true;
    }
    // B acts as back only outside capture; during capture it is captured instead.
    if(key==KeyEvent.KEYCODE_BUTTON_B){if(fresh)onBack.run();return true;}
    if(key==KeyEvent.KEYCODE_DPAD_UP||key==KeyEvent.KEYCODE_DPAD_DOWN){
      if(down)move(key==KeyEvent.KEYCODE_DPAD_UP?-1:1,false);return true;
    }
    if(key==KeyEvent.KEYCODE_DPAD_CENTER||key==KeyEvent.KEYCODE_BUTTON_A||
       key==KeyEvent.KEYCODE_ENTER||key==KeyEvent.KEYCODE_NUMPAD_ENTER){
      // Confirm does nothing on an empty list.
      if(fresh&&list.getCount()>0)onSelect.accept(selection);return true;
    }
    return super.dispatchKeyEvent(event);
  }

  @Override public boolean dispatchGenericMotionEvent(MotionEvent event){
    if(!TvController.isJoystick(event))return super.dispatchGenericMotionEvent(event);
    float hatY=event.getAxisValue(MotionEvent.AXIS_HAT_Y);
    // The hat takes priority over the stick once past 0.5; a direction needs beyond ±0.55.
    float y=Math.abs(hatY)>.5f?hatY:event.getAxisValue(MotionEvent.AXIS_Y);
    int direction=y>.55f?1:y<-.55f?-1:0;
    float x=event.getAxisValue(MotionEvent.AXIS_HAT_X);
    // Priority is hat Y, then hat X, then the left and right triggers; stick motion is never
    // captured.
    int code=hatY>.5f?KeyEvent.KEYCODE_DPAD_DOWN:hatY<-.5f?KeyEvent.KEYCODE_DPAD_UP:
      x>.5f?KeyEvent.KEYCODE_DPAD_RIGHT:x<-.5f?KeyEvent.KEYCODE_DPAD_LEFT:
      TvController.trigger(event,true)>.65f?KeyEvent.KEYCODE_BUTTON_L2:
      TvController.trigger(event,false)>.65f?KeyEvent.KEYCODE_BUTTON_R2:0;
    if(capture!=null){
      if(captureDevice>=0&&captureDevice!=event.getDeviceId())return true;
      // A held input is captured once, on the event where it starts, even across panels.
      if(code!=0&&code!=motionCode)capture.accept(code);
    }else if(direction!=0&&direction!=motionDirection)move(direction,true);
    // Skipped only for events from another device during a restricted capture.
    motionDirection=direction;motionCode=code;return true;
  }

  private void move(int direction,boolean analog){
    long now=SystemClock.uptimeMillis();
    // The same direction from the other source (key versus motion) within 100 ms is ignored. A
    // press reported both as a D-pad key and as a hat motion therefore moves one row.
    if(direction==lastDirection&&analog!=lastMotion&&now-lastStep<100)return;
    lastStep=now;lastDirection=direction;lastMotion=analog;
    selection=nextRow(selection,direction,list.getCount());
    list.setSelection(selection);list.invalidateViews();
  }

  static int nextRow(int selection,int delta,int count){
    // Clamps without wrapping: row 0 with delta -1 stays at 0.
    return Math.max(0,Math.min(count-1,selection+delta));
  }

  private int dp(int value){return Math.round(value*getContext().getResources().getDisplayMetrics().density);}
  private TextView text(int sp,int color){
    TextView item=new TextView(getContext());item.setTextSize(sp);
    item.setLayoutDirection(UiLocale.direction(getContext()));
    item.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG);
    item.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
    item.setTypeface(typeface);item.setTextColor(color);item.setGravity(Gravity.START|Gravity.CENTER_VERTICAL);return item;
  }
}
