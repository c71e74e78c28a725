/*
 * Tracks gamepad input and turns it into a 24-slot array: slots 0-15 are buttons and 16-23 are the
 * positive and negative halves of the left and right stick axes. keyEvent fills a set of held
 * keys, motionEvent rebuilds a second set from hats, triggers and sticks and stores the quantized
 * stick values, and snapshotIfChanged merges both through the bindings. The bindings map physical
 * key codes to slots and live in SharedPreferences under keys built from the profile prefix and
 * system name. Because of those keys, setProfile must run before setSystem, which loads the
 * bindings and the dead zone; assign swaps bindings and saves them.
 */
package com.fenlatra.retrotv;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Controller state and per-profile button bindings.
 */
final class TvController {
  // Physical buttons; mapped onto a canonical layout of buttons 0-15 and analog left/right X/Y 16-23.
  static final int[] BUTTONS={
    KeyEvent.KEYCODE_BUTTON_A,KeyEvent.KEYCODE_BUTTON_B,KeyEvent.KEYCODE_BUTTON_X,KeyEvent.KEYCODE_BUTTON_Y,
    KeyEvent.KEYCODE_BUTTON_SELECT,KeyEvent.KEYCODE_BUTTON_START,
    KeyEvent.KEYCODE_DPAD_UP,KeyEvent.KEYCODE_DPAD_DOWN,KeyEvent.KEYCODE_DPAD_LEFT,KeyEvent.KEYCODE_DPAD_RIGHT,
    KeyEvent.KEYCODE_BUTTON_L1,KeyEvent.KEYCODE_BUTTON_R1,
    KeyEvent.KEYCODE_BUTTON_L2,KeyEvent.KEYCODE_BUTTON_R2,
    KeyEvent.KEYCODE_BUTTON_THUMBL,KeyEvent.KEYCODE_BUTTON_THUMBR};
  /**
   * Sixteen button slots plus eight analog half-axis slots.
   */
  static final int COUNT=24;
  /**
   * A fully pressed analog slot gets 32767.
   */
  private static final int FULL_AXIS=Short.MAX_VALUE;

  private final SharedPreferences preferences;
  /**
   * Physical key code to canonical slot, with -1 for unbound. Insertion order is BUTTONS first,
   * then BUTTON_1..16, so assign and physicalFor search in that order.
   */
  private final Map<Integer,Integer> bindings=new LinkedHashMap<>();
  /**
   * keys holds button presses from key events; motionKeys holds keys derived from the latest
   * joystick event.
   */
  private final Set<Integer> keys=new HashSet<>(),motionKeys=new HashSet<>();
  /**
   * axes holds pairs (positive, negative) for left X, left Y, right X and right Y. previous is the
   * last snapshot that was returned.
   */
  private final int[] axes=new int[8],previous=new int[COUNT];
  private float deadZone;
  /**
   * profile is empty or a hex hash of the profile name followed by a dot, and it prefixes every
   * preference key.
   */
  private String profile="",system;

  TvController(SharedPreferences preferences){this.preferences=preferences;}

  static TvController savedProfile(Context context,String system,String profile){
    TvController controller=new TvController(context.getSharedPreferences("tv-controller",Context.MODE_MULTI_PROCESS));
    // The profile is set first because setSystem reads the preferences through key(), which uses
    // it.
    controller.setProfile(profile);
    controller.setSystem(system);
    return controller;
  }

  static boolean isPad(InputDevice device){
    return device!=null&&(device.supportsSource(InputDevice.SOURCE_GAMEPAD)||device.supportsSource(InputDevice.SOURCE_JOYSTICK));
  }

  static String deviceKey(InputDevice device){
    String descriptor=device.getDescriptor();
    return descriptor==null||descriptor.isEmpty()?device.getVendorId()+":"+device.getProductId()+":"+device.getName():descriptor;
  }

  void setProfile(String profile){this.profile=profile.isEmpty()?"":Integer.toHexString(profile.hashCode())+'.';}

  void setSystem(String system){
    this.system=system;reset();
    // defaults[i] is the slot for BUTTONS[i]. On n64, X maps to 21, the negative half of the right
    // X axis, so pressing X writes 32767 there.
    int[] defaults={8,0,9,1,2,3,4,5,6,7,10,11,12,13,14,15};
    if("n64".equals(system))defaults=new int[]{0,1,21,23,2,3,4,5,6,7,10,11,12,13,22,20};
    else if("psx".equals(system))defaults=new int[]{0,8,1,9,2,3,4,5,6,7,10,11,12,13,14,15};
    else if("segaMD".equals(system))defaults=new int[]{0,8,1,10,2,3,4,5,6,7,9,11,12,13,14,15};
    bindings.clear();
    // A stored binding overrides the default.
    for(int index=0;index<BUTTONS.length;index++)bindings.put(BUTTONS[index],preferences.getInt(key(BUTTONS[index]),defaults[index]));
    // Generic gamepad buttons start unbound.
    for(int code=KeyEvent.KEYCODE_BUTTON_1;code<=KeyEvent.KEYCODE_BUTTON_16;code++)bindings.put(code,preferences.getInt(key(code),-1));
    // The dead zone is stored as a whole percent: the default 18 becomes 0.18.
    deadZone=preferences.getInt(profile+system+".deadZone",18)/100f;
  }

  static boolean isJoystick(MotionEvent event){
    return event.getActionMasked()==MotionEvent.ACTION_MOVE&&(event.isFromSource(InputDevice.SOURCE_JOYSTICK)||event.isFromSource(InputDevice.SOURCE_GAMEPAD));
  }

  /**
   * The thresholds are stricter for hats (0.5) and triggers (0.55) than for sticks (0.35). Raw
   * axis values are used, without the dead zone.
   */
  static boolean intentionalMotion(MotionEvent event){
    float hat=Math.abs(event.getAxisValue(MotionEvent.AXIS_HAT_Y));
    return Math.abs(event.getAxisValue(MotionEvent.AXIS_HAT_X))>.5f||hat>.5f
      ||Math.abs(event.getAxisValue(MotionEvent.AXIS_X))>.35f||Math.abs(event.getAxisValue(MotionEvent.AXIS_Y))>.35f
      ||Math.abs(event.getAxisValue(MotionEvent.AXIS_Z))>.35f||Math.abs(event.getAxisValue(MotionEvent.AXIS_RZ))>.35f
      ||Math.abs(event.getAxisValue(MotionEvent.AXIS_RX))>.35f||Math.abs(event.getAxisValue(MotionEvent.AXIS_RY))>.35f
      ||trigger(event,true)>.55f||trigger(event,false)>.55f;
  }

  static boolean isButton(int keyCode){
    for(int key:BUTTONS)if(key==keyCode)return true;
    return keyCode>=KeyEvent.KEYCODE_BUTTON_1&&keyCode<=KeyEvent.KEYCODE_BUTTON_16;
  }

  boolean keyEvent(KeyEvent event){
    int code=event.getKeyCode();
    // Non-button keys return false so the caller can handle them; any other action on a button is
    // still consumed.
    if(!isButton(code))return false;
    if(event.getAction()==KeyEvent.ACTION_DOWN)recordKey(code,true);
    if(event.getAction()==KeyEvent.ACTION_UP)recordKey(code,false);
    return true;
  }

  void recordKey(int code,boolean pressed){
    if(pressed)keys.add(code);else keys.remove(code);
  }

  boolean motionEvent(MotionEvent event){
    if(!isJoystick(event))return false;
    // Rebuilt on every joystick move so a released hat or trigger drops out.
    motionKeys.clear();
    float hatX=event.getAxisValue(MotionEvent.AXIS_HAT_X),hatY=event.getAxisValue(MotionEvent.AXIS_HAT_Y);
    if(hatX<-.5f)motionKeys.add(KeyEvent.KEYCODE_DPAD_LEFT);
    if(hatX>.5f)motionKeys.add(KeyEvent.KEYCODE_DPAD_RIGHT);
    if(hatY<-.5f)motionKeys.add(KeyEvent.KEYCODE_DPAD_UP);
    if(hatY>.5f)motionKeys.add(KeyEvent.KEYCODE_DPAD_DOWN);
    if(trigger(event,true)>.5f)motionKeys.add(KeyEvent.KEYCODE_BUTTON_L2);
    if(trigger(event,false)>.5f)motionKeys.add(KeyEvent.KEYCODE_BUTTON_R2);

    float x=axis(event,MotionEvent.AXIS_X),y=axis(event,MotionEvent.AXIS_Y);
    // The right stick uses Z/RZ when the device reports those ranges, and RX/RY otherwise.
    int rx=hasAxis(event,MotionEvent.AXIS_Z)?MotionEvent.AXIS_Z:MotionEvent.AXIS_RX;
    int ry=hasAxis(event,MotionEvent.AXIS_RZ)?MotionEvent.AXIS_RZ:MotionEvent.AXIS_RY;
    split(x,0);split(y,2);split(axis(event,rx),4);split(axis(event,ry),6);
    // Outside N64/PS1 the left stick also drives the D-pad.
    if(!"n64".equals(system)&&!"psx".equals(system)){
      if(x<-.45f)motionKeys.add(KeyEvent.KEYCODE_DPAD_LEFT);
      if(x>.45f)motionKeys.add(KeyEvent.KEYCODE_DPAD_RIGHT);
      if(y<-.45f)motionKeys.add(KeyEvent.KEYCODE_DPAD_UP);
      if(y>.45f)motionKeys.add(KeyEvent.KEYCODE_DPAD_DOWN);
    }
    return true;
  }

  static float trigger(MotionEvent event,boolean left){
    // Takes the larger of the trigger and brake/gas axes so a pad reporting either one works.
    return Math.max(event.getAxisValue(left?MotionEvent.AXIS_LTRIGGER:MotionEvent.AXIS_RTRIGGER),
      event.getAxisValue(left?MotionEvent.AXIS_BRAKE:MotionEvent.AXIS_GAS));
  }

  private boolean hasAxis(MotionEvent event,int axis){return range(event,axis)!=null;}
  private InputDevice.MotionRange range(MotionEvent event,int axis){
    return event.getDevice()==null?null:event.getDevice().getMotionRange(axis,event.getSource());
  }

  // Combine the driver-reported dead zone with the user's setting, clamp
  // values near center to zero, and rescale the preserved direction to ±1.
  private float axis(MotionEvent event,int axis){
    float value=Math.max(-1f,Math.min(1f,event.getAxisValue(axis)));
    InputDevice.MotionRange range=range(event,axis);
    // The device's flat value is capped at 0.9 and only used when it exceeds the user setting.
    // Example: dead 0.18 and raw 0.59 give (0.59-0.18)/0.82 = 0.5.
    float dead=range==null?deadZone:Math.max(deadZone,Math.min(.90f,range.getFlat()));
    float magnitude=Math.abs(value);
    return magnitude<=dead?0f:Math.copySign((magnitude-dead)/(1f-dead),value);
  }

  // Quantize to steps of 512 and store the magnitude in the positive or negative slot.
  void split(float value,int first){
    // Example: 0.5*64 = 32, times 512 gives 16384. Full deflection gives 64*512 = 32768, clamped
    // to 32767.
    int activeValue=Math.min(FULL_AXIS,Math.round(Math.abs(value)*64f)*512);
    axes[first]=value>0f?activeValue:0;axes[first+1]=value<0f?activeValue:0;
  }

  int[] snapshotIfChanged(){
    int[] values=new int[COUNT];
    // Stick values fill slots 16-23 first, so a button bound to an axis slot overwrites the stick
    // value with 32767.
    System.arraycopy(axes,0,values,16,axes.length);
    apply(keys,values);apply(motionKeys,values);
    // Returns null when nothing changed; previous is updated only when a new array is returned.
    if(Arrays.equals(previous,values))return null;
    System.arraycopy(values,0,previous,0,COUNT);
    return values;
  }

  private void apply(Set<Integer> physical,int[] output){
    // Unbound codes (-1) are skipped; button slots get 1 and axis slots get 32767.
    for(int code:physical){int target=bindings.getOrDefault(code,-1);if(target>=0)output[target]=target<16?1:FULL_AXIS;}
  }

  /**
   * previous is kept, so the next snapshot reports the release of anything that was held.
   */
  void reset(){keys.clear();motionKeys.clear();Arrays.fill(axes,0);}
  int binding(int physical){return bindings.getOrDefault(physical,-1);}

  void assign(int physical,int canonical){
    if(!isButton(physical)||canonical<0||canonical>=COUNT)return;
    int previousValue=binding(physical);
    if(previousValue==canonical)return;
    SharedPreferences.Editor editor=preferences.edit();
    // Swap: the first key already on this slot takes the caller's old binding, which may be -1.
    // Example: with A->8 and B->0, assign(B,8) leaves A->0 and B->8, and both go out in one apply.
    for(Map.Entry<Integer,Integer> entry:bindings.entrySet())if(entry.getValue()==canonical){
      entry.setValue(previousValue);
      editor.putInt(key(entry.getKey()),previousValue);
      break;
    }
    bindings.put(physical,canonical);
    editor.putInt(key(physical),canonical).apply();
  }

  int physicalFor(int canonical){
    for(Map.Entry<Integer,Integer> entry:bindings.entrySet())if(entry.getValue()==canonical)return entry.getKey();
    // Returns 0 when no key holds the slot; physicalName shows 0 as a dash.
    return 0;
  }

  void restoreDefaults(){
    SharedPreferences.Editor editor=preferences.edit();
    // Removing the stored values makes setSystem fall back to the system defaults.
    for(int physical:bindings.keySet())editor.remove(key(physical));
    editor.remove(profile+system+".deadZone").apply();
    setSystem(system);
  }

  int deadZonePercent(){return Math.round(deadZone*100f);}

  void setDeadZone(int percent){deadZone=percent/100f;preferences.edit().putInt(profile+system+".deadZone",percent).apply();}

  private String key(int physical){return profile+system+".button."+physical;}

  static String physicalName(int keyCode){
    if(keyCode==0)return "—";
    // Example: KEYCODE_DPAD_UP becomes "DPAD UP" and KEYCODE_BUTTON_THUMBL becomes "THUMBL".
    return KeyEvent.keyCodeToString(keyCode).replace("KEYCODE_","").replace("BUTTON_","").replace('_',' ');
  }
}
