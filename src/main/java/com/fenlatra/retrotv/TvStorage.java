/*
 * Checks whether shared storage may be read or written, asks for the matching permission, and
 * builds the folder roots a browser can start from. Below API 30 it uses the runtime read and
 * write permissions; from 30 on, both checks use all-files access. roots adds Downloads, primary
 * storage and the mounted volumes only when shared access is allowed. It always adds the app's own
 * ROMs folders and removes duplicates by canonical path, keeping insertion order. folders lists
 * the child directories of one folder and keeps only those that stay inside a given root.
 */
package com.fenlatra.retrotv;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.Settings;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

final class TvStorage {
  private final Activity activity;
  TvStorage(Activity activity){this.activity=activity;}

  boolean sharedAllowed(){
    if(Build.VERSION.SDK_INT<30)
      return activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)==PackageManager.PERMISSION_GRANTED;
    // An exception here counts as not allowed.
    try{return Environment.isExternalStorageManager();}
    catch(SecurityException|IndexOutOfBoundsException ignored){return false;}
  }

  boolean writeAllowed(){
    return Build.VERSION.SDK_INT>=30?sharedAllowed():
      activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)==PackageManager.PERMISSION_GRANTED;
  }

  void request(int requestCode,boolean write){
    if(Build.VERSION.SDK_INT<30){
      String permission=write?Manifest.permission.WRITE_EXTERNAL_STORAGE:Manifest.permission.READ_EXTERNAL_STORAGE;
      // Asks directly on the first request or when a rationale is due, recording the request under
      // the permission's name. Later requests open the app's settings screen instead.
      if(activity.shouldShowRequestPermissionRationale(permission)||
         !activity.getPreferences(Context.MODE_PRIVATE).getBoolean(permission,false)){
        activity.getPreferences(Context.MODE_PRIVATE).edit().putBoolean(permission,true).apply();
        activity.requestPermissions(new String[]{permission},requestCode);
      }else if(!openPermissionScreen(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,appUri()),requestCode))
        throw new ActivityNotFoundException("Application permissions settings");
      return;
    }
    // Tries the per-app all-files screen first, then the general list; throws if neither opens.
    if(openPermissionScreen(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,appUri()),requestCode))return;
    if(!openPermissionScreen(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION),requestCode))
      throw new ActivityNotFoundException("All files access settings");
  }

  private Uri appUri(){return Uri.fromParts("package",activity.getPackageName(),null);}

  private boolean openPermissionScreen(Intent intent,int requestCode){
    try{activity.startActivityForResult(intent,requestCode);return true;}
    catch(ActivityNotFoundException|SecurityException ignored){return false;}
  }

  File downloads(){return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);}

  List<File> roots(){
    LinkedHashSet<File> unique=new LinkedHashSet<>();
    if(sharedAllowed()){
      add(unique,downloads());
      add(unique,Environment.getExternalStorageDirectory());
      StorageManager manager=activity.getSystemService(StorageManager.class);
      if(Build.VERSION.SDK_INT>=30&&manager!=null)
        for(StorageVolume volume:manager.getStorageVolumes())add(unique,volume.getDirectory());
      else{
        // Cuts each app-specific storage path at "/Android/data/" to get the root of its volume.
        for(File directory:activity.getExternalFilesDirs(null))
          if(directory!=null){
            String path=directory.getAbsolutePath();
            int stop=path.indexOf("/Android/data/");
            if(stop>0)add(unique,new File(path.substring(0,stop)));
          }
        File[] volumes=new File("/storage").listFiles();
        if(volumes!=null)for(File volume:volumes)
          if(volume.getName().matches("[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}"))add(unique,volume);
      }
    }
    // Always include the app-private game folder.
    for(File directory:activity.getExternalFilesDirs("ROMs")){
      if(directory==null)continue;
      // Creating the folder lets it pass add's directory check on first use.
      directory.mkdirs();
      add(unique,directory);
    }
    return new ArrayList<>(unique);
  }

  boolean privateGameFolder(File folder){
    for(File root:activity.getExternalFilesDirs("ROMs")){
      // The folder must already be canonical to match, as the paths from roots and folders are.
      try{if(root!=null&&root.getCanonicalFile().equals(folder))return true;}
      catch(IOException ignored){}
    }
    return false;
  }

  private static void add(LinkedHashSet<File> unique,File directory){
    // Skips null, non-directory and unreadable entries; canonical paths collapse aliases of the
    // same folder.
    if(directory==null||!directory.isDirectory()||!directory.canRead())return;
    try{unique.add(directory.getCanonicalFile());}catch(IOException ignored){}
  }

  static List<File> folders(File root,File directory)throws IOException{
    File[] entries=directory.listFiles();
    if(entries==null)throw new IOException("Folder unavailable");
    // Sorts by name, ignoring case.
    Arrays.sort(entries,(a,b)->a.getName().compareToIgnoreCase(b.getName()));
    ArrayList<File> folders=new ArrayList<>();
    for(File file:entries){
      if(!file.isDirectory()||file.getName().startsWith(".")||file.getName().equalsIgnoreCase("Android"))continue;
      File canonical=file.getCanonicalFile();
      // Drops entries whose canonical path differs from their absolute path, such as symlinks, and
      // entries outside root. Root's path is compared as given.
      if(file.getAbsoluteFile().equals(canonical)&&canonical.getPath().startsWith(root.getPath()+File.separator))
        folders.add(canonical);
    }
    return folders;
  }

}
