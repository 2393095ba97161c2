/*
 * Keeps game settings as key/value pairs in two small byte tables and saves the first four setting
 * values as record 1 of the "Sprite_settings" record store. Row 0 of each table holds the keys and
 * row 1 holds the values, and each lookup scans row 0 for the key. A write goes through
 * openOutput, which opens the store and a new in-memory buffer, and then close, which replaces the
 * whole store with a single record holding the buffered bytes. The store, buffer, writer and
 * reader are static fields shared by every call, so one open/close pair has to finish before the
 * next one starts.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class SettingsStore {
   public static int soundLevel = 0;
   public static int difficulty = 0;
   public static int speedLevel = 0;
   public static int[] scores = null;
   public static boolean vibration = false;
   public static boolean musicOn = false;
   public static boolean soundOn = false;
   public static int language = 0;
   public static boolean fullScreen = false;
   private static RecordStore store = null;
   private static ByteArrayOutputStream buffer = null;
   private static DataOutputStream writer = null;
   private static DataInputStream reader = null;
   /**
    * Columns 4 and 5 (keys 8 and 16) live only in memory, because every save covers indices 0 to
    * 3.
    */
   private static byte[][] settingTable = new byte[][]{{11, 10, 9, 12, 8, 16}, {0, 0, 0, 0, 0, 0}};
   private static byte[][] defaultTable = new byte[][]{{9, 10, 11, 12, 15, 12}, {0, 0, 0, 0, 0, 0}};

   public static void load() {
      try {
         store = RecordStore.openRecordStore("Sprite_settings", true);
         // A new, empty store is seeded with the current in-memory values of the first four
         // settings, written as four ints.
         if (store.getNumRecords() == 0) {
            DataOutputStream stream = openOutput("Sprite_settings", 1);

            for(int i = 0; i < 4; ++i) {
               stream.writeInt(settingTable[1][i]);
            }

            stream = null;
            close();
         } else {
            DataInputStream stream = readRecord("Sprite_settings", 1);

            // Each value is stored as a 4-byte int and narrowed back to a byte on load.
            for(int i = 0; i < 4; ++i) {
               settingTable[1][i] = (byte)stream.readInt();
            }

            stream = null;
            close();
         }
      } catch (Exception e) {
      }

   }

   /**
    * Returns the column of the last match in row 0, or -1 if the key is absent; for example, key
    * 12 in defaultTable matches columns 3 and 5, so the result is 5.
    */
   private static int indexOf(int key, byte[][] table) {
      int index = -1;

      for(int col = 0; col < table[0].length; ++col) {
         if (table[0][col] == key) {
            index = col;
         }
      }

      return index;
   }

   public static void setSetting(int key, int value) {
      int index = indexOf(key, settingTable);
      // With an unknown key the index is -1 and this array access throws.
      settingTable[1][index] = (byte)value;
      // Only columns 0 to 3 are saved, and each change rewrites all four values.
      if (index < 4) {
         try {
            DataOutputStream stream = openOutput("Sprite_settings", 1);

            for(int i = 0; i < 4; ++i) {
               stream.writeInt(settingTable[1][i]);
            }

            stream = null;
            close();
         } catch (Exception e) {
         }
      }

   }

   public static int getSetting(int key) {
      int index = indexOf(key, settingTable);
      return settingTable[1][index];
   }

   public static void setDefault(int key, int value) throws Exception {
      int index = indexOf(key, defaultTable);
      // Unknown keys are ignored here, unlike in setSetting.
      if (index < 0) {
         return;
      }

      defaultTable[1][index] = (byte)value;
   }

   public static int getDefault(int key) {
      int index = indexOf(key, defaultTable);
      return defaultTable[1][index];
   }

   public static void setDifficulty(int value) {
      difficulty = value;
   }

   public static int getDifficulty() {
      return difficulty;
   }

   /**
    * Opens an existing store without creating it, copies the record into memory and closes the
    * store at once, so the stream reads a snapshot. Returns null when the store or record can't be
    * read. The stream is also kept in reader so that close() can release it.
    */
   public static DataInputStream readRecord(String recordName, int recordId) {
      try {
         RecordStore recordStore = RecordStore.openRecordStore(recordName, false);
         reader = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(recordId)));
         recordStore.closeRecordStore();
         recordStore = null;
      } catch (Exception e) {
         reader = null;
      }

      return reader;
   }

   /**
    * Bytes written to the returned stream stay in the buffer and reach the store only when close()
    * calls flush.
    */
   public static DataOutputStream openOutput(String recordName, int recordId) {
      try {
         store = RecordStore.openRecordStore(recordName, true);
         buffer = new ByteArrayOutputStream();
         writer = new DataOutputStream(buffer);
      } catch (Exception e) {
      }

      return writer;
   }

   /**
    * Pending output is flushed first, while store is still open. Each field is then nulled, so a
    * second call does nothing.
    */
   public static void close() {
      try {
         if (buffer != null) {
            flush();
         }

         if (writer != null) {
            writer.close();
            writer = null;
         }

         if (reader != null) {
            reader.close();
            reader = null;
         }

         if (store != null) {
            store.closeRecordStore();
            store = null;
         }
      } catch (Exception e) {
      }

   }

   /**
    * Replaces the store instead of updating a record: it deletes the store and recreates it by
    * name, then adds the buffered bytes, which become record 1 of the new store because the first
    * record in a record store gets ID 1.
    */
   private static void flush() {
      try {
         byte[] bytes = buffer.toByteArray();
         buffer.close();
         buffer = null;
         String name = store.getName();
         store.closeRecordStore();
         RecordStore.deleteRecordStore(name);
         store = RecordStore.openRecordStore(name, true);
         store.addRecord(bytes, 0, bytes.length);
      } catch (Exception e) {
      }

   }
}
