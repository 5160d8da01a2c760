/*
 * Robolectric tests for SqlCommand's storage migration steps, run over four preference files:
 * values, wrapped keys, marker entries and legacy entries. ConfigSource joins the marker and
 * legacy files so that the helpers can find status and migrated markers in either. The tests
 * follow the lifecycle: take a backup under _BACKUP names with a tracked status, delete backups
 * and markers, clean up originals, probe whether a stored value decrypts, and finally wrap a
 * method call as a command. Robolectric sets up a fresh application for each test, so each test
 * starts with empty preference files.
 */
package app.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import plugin.StorageOptions;

import prefs.ConfigSource;

import query.SqlQuery;

import result.ResultHandler;

@RunWith(RobolectricTestRunner.class)
public class MigrationTest {
   /**
    * Status key in the marker file. The tests use the values "started" and "complete".
    */
   private static final String STATUS = "FlutterSecureStorageBackupStatus";
   private final Context context = RuntimeEnvironment.getApplication();
   private final SharedPreferences data = this.prefs("data");
   private final SharedPreferences keys = this.prefs("keys");
   private final SharedPreferences markers = this.prefs("markers");
   private final SharedPreferences legacy = this.prefs("legacy");
   /**
    * Markers is passed first and legacy second. New status entries land in markers, while a
    * migrated marker placed in legacy is still seen by cleanUpOriginals.
    */
   private final ConfigSource config = new ConfigSource(this.markers, this.legacy);

   private SharedPreferences prefs(String name) {
      return RuntimeEnvironment.getApplication().getSharedPreferences(name, 0);
   }

   /**
    * Takes alternating key and value arguments. An odd count runs past the array and throws, and
    * commit writes the values synchronously.
    */
   private static void put(SharedPreferences prefs, String... keysAndValues) {
      SharedPreferences.Editor editor = prefs.edit();
      for (int i = 0; i < keysAndValues.length; i += 2) {
         editor.putString(keysAndValues[i], keysAndValues[i + 1]);
      }
      editor.commit();
   }

   private static Set<String> keysOf(SharedPreferences prefs) {
      // The sorted copy makes assertion failures list keys in a stable order.
      return new TreeSet<>(prefs.getAll().keySet());
   }

   private static Set<String> setOf(String... keys) {
      return new TreeSet<>(Arrays.asList(keys));
   }

   @Test
   public void createBackupCopiesPrefixedDataAndEveryKeyAndTracksItsStatus() {
      put(this.data, "pfx_a", "1", "other", "2");
      put(this.keys, "wrapped", "k");
      SqlCommand.createBackup(this.data, this.keys, this.config, new StorageOptions(true), "pfx");
      // Only data entries with the prefix get a _BACKUP copy, so "other" has none. Every key entry
      // is copied regardless of the prefix.
      assertEquals(setOf("pfx_a", "pfx_a_BACKUP", "other"), keysOf(this.data));
      assertEquals("1", this.data.getString("pfx_a_BACKUP", null));
      assertEquals("k", this.keys.getString("wrapped_BACKUP", null));
      assertEquals("complete", this.markers.getString(STATUS, null));

      put(this.data, "pfx_b", "3");
      SqlCommand.createBackup(this.data, this.keys, this.config, new StorageOptions(true), "pfx");
      // Once the status is "complete", a second call copies nothing, so the later pfx_b gets no
      // backup.
      assertFalse(this.data.contains("pfx_b_BACKUP"));
   }

   @Test
   public void createBackupRedoesAStartedBackupAndWritesNoStatusUntracked() {
      put(this.data, "pfx_a", "1", "pfx_stale_BACKUP", "old");
      put(this.markers, STATUS, "started");
      SqlCommand.createBackup(this.data, this.keys, this.config, new StorageOptions(true), "pfx");
      // A "started" status makes the backup run again from scratch. The stale backup that has no
      // original is removed, and a fresh pfx_a_BACKUP is written.
      assertEquals(setOf("pfx_a", "pfx_a_BACKUP"), keysOf(this.data));
      assertEquals("complete", this.markers.getString(STATUS, null));

      this.markers.edit().clear().commit();
      // With tracking off (false), no status entry is written at all.
      SqlCommand.createBackup(this.data, this.keys, this.config, new StorageOptions(false), "pfx");
      assertNull(this.markers.getString(STATUS, null));
   }

   @Test
   public void deleteBackupRemovesBackupsAndStatusAndDeleteMarkersOnlyPrefixedMarkers() {
      put(this.data, "pfx_a", "1", "pfx_a_BACKUP", "1", "other_BACKUP", "2");
      put(this.keys, "wrapped", "k", "wrapped_BACKUP", "k");
      put(this.markers, STATUS, "complete", "pfx_a_MIGRATED", "true", "other_MIGRATED", "true");
      SqlCommand.deleteBackup(this.data, this.keys, this.config, "pfx");
      // Only prefixed backups are removed from data, so other_BACKUP stays. In the key file every
      // backup goes, and the status entry is removed too.
      assertEquals(setOf("pfx_a", "other_BACKUP"), keysOf(this.data));
      assertEquals(setOf("wrapped"), keysOf(this.keys));
      assertFalse(this.markers.contains(STATUS));

      // The migrated markers survived deleteBackup. This call removes only the prefixed ones.
      SqlCommand.deleteMigratedMarkers(this.config, "pfx");
      assertEquals(setOf("other_MIGRATED"), keysOf(this.markers));
   }

   @Test
   public void cleanUpOriginalsKeepsMigratedKeysAndKeyStorageOnlyWithAMarker() {
      put(this.data, "pfx_a", "1", "pfx_b", "2", "pfx_c", "3", "pfx_c_BACKUP", "3", "other", "4");
      put(this.keys, "wrapped", "k", "wrapped_BACKUP", "k");
      put(this.legacy, "pfx_b_MIGRATED", "true");
      SqlCommand.cleanUpOriginals(this.data, this.keys, this.config, "pfx");
      // Prefixed originals are removed unless they carry a migrated marker (pfx_b, marked in
      // legacy). Backups and unprefixed entries stay. Afterwards no migrated marker for the prefix
      // remains.
      assertEquals(setOf("pfx_b", "pfx_c_BACKUP", "other"), keysOf(this.data));
      assertFalse(SqlCommand.hasMigratedMarker(this.config, "pfx"));
      assertEquals(setOf("wrapped_BACKUP"), keysOf(this.keys));

      put(this.keys, "wrapped", "k");
      put(this.markers, "pfx_a_MIGRATED", "true");
      // This time the marker sits in the marker file rather than legacy, and the restored key
      // entry survives. In the first call, with only the legacy marker, it was removed.
      SqlCommand.cleanUpOriginals(this.data, this.keys, this.config, "pfx");
      assertEquals(setOf("wrapped", "wrapped_BACKUP"), keysOf(this.keys));
   }

   @Test
   public void canDecryptValueOnlyForAValueThatDecryptsUnderTheKey() throws Exception {
      byte[] key = new byte[16];
      byte[] iv = new byte[12];
      Arrays.fill(key, (byte)7);
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
      byte[] ciphertext = cipher.doFinal("secret".getBytes("UTF-8"));
      // Payload layout: a 12-byte IV, left as zeros to match iv, followed by the ciphertext with
      // its 128-bit tag. Base64 flag 0 is DEFAULT.
      byte[] payload = new byte[12 + ciphertext.length];
      System.arraycopy(ciphertext, 0, payload, 12, ciphertext.length);
      // Stored under a pfx_ prefix that the helper adds to the name it is given. "%%%" is not
      // valid Base64, and "short" decodes to an IV with no ciphertext or tag.
      put(this.prefs("secure"), "pfx_token", Base64.encodeToString(payload, 0), "pfx_bad", "%%%",
         "pfx_short", Base64.encodeToString(new byte[12], 0));

      assertTrue(SqlCommand.canDecryptValue(this.context, "secure", "token", key));
      // Every failure below gives false instead of throwing. The cases are a key other than the
      // encrypting one, undecodable text, a too-short payload and a missing entry.
      assertFalse(SqlCommand.canDecryptValue(this.context, "secure", "token", new byte[16]));
      assertFalse(SqlCommand.canDecryptValue(this.context, "secure", "bad", key));
      assertFalse(SqlCommand.canDecryptValue(this.context, "secure", "short", key));
      assertFalse(SqlCommand.canDecryptValue(this.context, "secure", "missing", key));
   }

   @Test
   public void methodCallCommandDescribesItsQueryAndAnswersItsHandler() {
      List<Object> answers = new ArrayList<>();
      ResultHandler handler = new ResultHandler() {
         @Override
         public void success(Object result) {
            answers.add(result);
         }

         @Override
         public void error(Object result, String error) {
            answers.add(error);
         }
      };
      Map<String, Object> params = new HashMap<>();
      params.put("sql", "SELECT ? + 1");
      params.put("arguments", Arrays.asList(41));
      SqlCommand command = new MethodCallCommand("query", params, handler);
      // toString joins the method name, the SQL and the argument list, separated by spaces.
      assertEquals("query SELECT ? + 1 [41]", command.toString());
      SqlQuery query = command.toSqlQuery();
      assertEquals("SELECT ? + 1", query.sql);
      assertEquals(Arrays.asList(41), query.arguments);
      assertFalse(command.isNoResult());
      params.put("noResult", "true");
      // The params map is read live, so later puts change the answer. Only a Boolean true counts
      // as no-result, not the string "true".
      assertFalse(command.isNoResult());
      params.put("noResult", true);
      assertTrue(command.isNoResult());
      command.success(42);
      command.error(null, "failed");
      // success and error go straight to the handler in call order. The error passes its message,
      // not its first argument.
      assertEquals(Arrays.asList(42, "failed"), answers);
      assertThrows(UnsupportedOperationException.class, command::isCompleted);
   }
}
