package game;

/**
 * Where the game reports what it does and what went wrong: everything is printed on the console
 * (System.out), which an emulator shows and a phone drops. Nothing here throws, since paint()'s
 * catch-all calls it.
 */
public final class ErrorLog {

   /**
    * Progress messages, such as the steps of the MIDlet's start.
    */
   public static void log(String message) {
      System.out.println(message);
   }

   /**
    * An exception that a caller caught and carries on after: its text and stack trace.
    */
   public static void log(Exception exception) {
      System.out.println("error: " + exception);
      exception.printStackTrace();
   }

   /**
    * Debug trace of the actor pool, one line per activation or release.
    */
   public static void trace(String message) {
      System.out.println(message);
   }
}
