/*
 * Holds the one storage option, fixed at construction.
 */
package plugin;

public class StorageOptions {
   /** When set, createBackup records its progress under the backup status key. */
   public final boolean trackBackupStatus;

   public StorageOptions(boolean trackBackupStatus) {
      this.trackBackupStatus = trackBackupStatus;
   }
}
