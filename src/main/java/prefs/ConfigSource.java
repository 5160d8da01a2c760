/*
 * Wraps the two preference stores as given; readString looks only at markerPrefs.
 */
package prefs;

import android.content.SharedPreferences;

/**
 * The preferences that hold migration markers and the backup status, and the legacy preferences
 * that may still hold markers from older versions.
 */
public class ConfigSource {
   public final SharedPreferences markerPrefs;
   public final SharedPreferences legacyPrefs;

   public ConfigSource(SharedPreferences markerPrefs, SharedPreferences legacyPrefs) {
      this.markerPrefs = markerPrefs;
      this.legacyPrefs = legacyPrefs;
   }

   public String readString(String key) {
      // Returns null when the key is absent; a non-string value under the key makes getString
      // throw ClassCastException.
      return this.markerPrefs.getString(key, null);
   }
}
