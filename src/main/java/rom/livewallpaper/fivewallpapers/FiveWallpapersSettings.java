/*
 * Hosts the wallpaper settings screen once image read permission is granted, requesting the
 * permission first and then restarting or closing depending on the answer. DesktopsPreference
 * calls openPicturesDialog or openPictureEditDialog to launch the chooser or adjust activity for
 * one desktop. prefs_desktops remembers the caller so that onActivityResult can hand back the
 * chosen path or the edited desktop and then clear it. onDestroy releases the static picture and
 * thumbnail caches.
 */
package rom.livewallpaper.fivewallpapers;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import rom.burger.utilities.bitmap.ActivityAdjust;
import rom.burger.utilities.bitmap.ActivityPictures;
import rom.burger.utilities.bitmap.Storage;

public class
FiveWallpapersSettings extends PreferenceActivity
{
  /**
   * These codes tell the two launched activities apart in onActivityResult.
   */
  private static final int REQUEST_CODE_PICTURES_DIALOG     = 0;
  private static final int REQUEST_CODE_PICTURE_EDIT_DIALOG = 1;

  /**
   * Non-null while a launched dialog is pending; both open methods ignore calls until
   * onActivityResult resets it, so only one dialog runs at a time.
   */
  private DesktopsPreference prefs_desktops = null;


  @Override
  protected void
  onCreate(final Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    int permOK = PackageManager.PERMISSION_DENIED ;
    // Android 13 and later use READ_MEDIA_IMAGES, and earlier versions use READ_EXTERNAL_STORAGE.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      permOK = ContextCompat.checkSelfPermission(this,Manifest.permission.READ_MEDIA_IMAGES);
      if (permOK != PackageManager.PERMISSION_GRANTED) {
        Log.i("onCreate", "requestPermissions" );
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_MEDIA_IMAGES}, 1);
        // Without permission the preferences are not loaded; onRequestPermissionsResult recreates
        // the activity so this check runs again.
        return;
      }
    }
    else {
      permOK = ContextCompat.checkSelfPermission(this,Manifest.permission.READ_EXTERNAL_STORAGE);
      if (permOK != PackageManager.PERMISSION_GRANTED) {
        Log.i("onCreate", "requestPermissions" );
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
        return;
      }
    }

    this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
    // Points the preference screen at the file named Utils._prefs before settings.xml is inflated,
    // so its entries read and write there.
    getPreferenceManager().setSharedPreferencesName(Utils._prefs);
    addPreferencesFromResource(R.xml.settings);
  }


  @Override
  public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults) {

    int permOK = PackageManager.PERMISSION_DENIED;
    Context context = getApplicationContext();

    // The grant result arrays are ignored; the permission is checked again directly.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      permOK = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_IMAGES);
      if (permOK != PackageManager.PERMISSION_GRANTED) {
        finish() ;
      }
      else {
        recreate(); // restart the activity
      }
    }
    else {
      permOK = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);
      if (permOK != PackageManager.PERMISSION_GRANTED) {
        finish() ;
      }
      else {
        recreate(); // restart the activity
      }
    }

  }

  void
  openPicturesDialog(final int desktop_set,
                     final String pictures,
                     final DesktopsPreference prefs)
  {
    if (prefs_desktops==null) {
      prefs_desktops = prefs;
      final Intent intent = new Intent(this, ActivityPictures.class);
      intent.putExtra(ActivityPictures.PICTURE_PATH, pictures);
      intent.putExtra(ActivityPictures.SCREEN_NUMBER, desktop_set);
      startActivityForResult(intent, REQUEST_CODE_PICTURES_DIALOG);
    }
  }


  void
  openPictureEditDialog(final int desktop_set,
                        final String picture,
                        final DesktopsPreference prefs)
  {
    if (prefs_desktops==null) {
      prefs_desktops = prefs;
      final Intent intent = new Intent(this, ActivityAdjust.class);
      intent.putExtra(ActivityAdjust.PICTURE_PATH, picture);
      intent.putExtra(ActivityAdjust.SCREEN_NUMBER, desktop_set);
       startActivityForResult(intent, REQUEST_CODE_PICTURE_EDIT_DIALOG);
    }
  }


  @Override
  protected void
  onActivityResult(final int requestCode,
                   final int resultCode,
                   final Intent data)
  {
    // A cancelled or failed dialog only resets the row's touch state and redraws it.
    if (resultCode!=Activity.RESULT_OK) {
      if (prefs_desktops!=null)
        prefs_desktops.Update(-1);
      prefs_desktops = null;
    }
    else if (prefs_desktops!=null && data!=null) {
      if (requestCode == REQUEST_CODE_PICTURES_DIALOG) {
        final String path = data.getStringExtra(ActivityPictures.PICTURE_PATH);
        prefs_desktops.onPictureSelected(path);
        prefs_desktops = null;
      }
      else if (requestCode == REQUEST_CODE_PICTURE_EDIT_DIALOG) {
        // Falls back to desktop 0 if the extra is missing.
        final int screen_number = data.getIntExtra(ActivityAdjust.SCREEN_NUMBER,0);
        prefs_desktops.Update(screen_number);
        prefs_desktops = null;
      }
    }
  }


  @Override
  protected void
  onDestroy()
  {
    super.onDestroy();

    // Both caches are static and outlive the activity unless they are released here.
    Storage.onDestroy();
    DesktopsPreference.onDestroy();
    System.runFinalization();
    System.gc();
  }


  @Override public void
  onBackPressed()
  {
   super.onBackPressed();
   this.finish();
  }
}
