/*
 * Holds process-wide key/value settings in one static Hashtable, with typed getters that fall back
 * to 0 or an empty string when a key is absent.
 */
package unnamed;

import java.util.Hashtable;

public class Registry {
   private static Hashtable store = new Hashtable();

   public static void putInt(String key, int value) {
      store.put(key, new Integer(value));
   }

   public static void put(String key, Object value) {
      // Hashtable rejects null keys and values with a NullPointerException.
      store.put(key, value);
   }

   public static void remove(String key) {
      store.remove(key);
   }

   public static int getInt(String key) {
      int result = 0;
      if (store.containsKey(key)) {
         // Throws ClassCastException if the stored value is not an Integer.
         result = ((Integer)store.get(key)).intValue();
      }

      return result;
   }

   public static String getString(String key) {
      String result = "";
      if (store.containsKey(key)) {
         result = (String)store.get(key);
      }

      return result;
   }

   public static Object get(String key) {
      return store.get(key);
   }
}
