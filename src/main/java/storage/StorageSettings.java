/*
 * Writes the database storage options into PreferenceStore's shared file under keys that begin
 * with storage, which keeps them apart from SdkSettings' keys. Whatever reads these values must
 * use the same key names.
 */
package storage;

import android.content.Context;

import settings.PreferenceStore;

/**
 * The settings of the SDK's database storage, kept on the device.
 */
public class StorageSettings {

    /**
     * @param context  the context
     * @param provider the name of the encryption provider, may be null
     */
    public static void setEncryptionProvider(Context context, String provider) {
        // A null provider removes the key rather than storing null.
        PreferenceStore.setString(context, "storageEncryptionProvider", provider);
    }

    /**
     * @param context   the context
     * @param generator the name of the key generator, may be null
     */
    public static void setKeyGenerator(Context context, String generator) {
        PreferenceStore.setString(context, "storageKeyGenerator", generator);
    }

    /**
     * @param context   the context
     * @param encrypted whether the database is encrypted
     */
    public static void setEncrypted(Context context, boolean encrypted) {
        PreferenceStore.setBoolean(context, "storageEncrypted", encrypted);
    }

    /**
     * @param context  the context
     * @param interval the time between two encryption keys, in milliseconds
     */
    public static void setKeyRotationInterval(Context context, long interval) {
        // Stored as given, with no range check, so a zero or negative interval is kept as is.
        PreferenceStore.setLong(context, "storageKeyRotationInterval", interval);
    }
}
