/*
 * Runs one network job on its own thread, chosen by mode: 0 does an HTTP GET and keeps the body in
 * data, 1 calls GameTask.connect, and 2 splits url at its first newline. Afterwards the callback,
 * if any, is resumed with 1 on success or 0 on any Throwable.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.HttpConnection;

/**
 * Background network download / connect task.
 * 
  * mode 0 GET
  * mode 1 Connect
  * mode 2 split the string at the first newline
  */
 public class RequestTask implements Runnable
 {
   private String url;
   private int mode;
   public EtfVm callback;
   public byte[] data;
   

   public RequestTask(String url, int mode, EtfVm callback)
   {
     this.url = url;
     this.mode = mode;
     this.callback = callback;
   }
   
   
   public void run()
   {
              
     boolean success;

     try
     {
       if(mode == 0)
       {
         HttpConnection conn = null;

         try
         {
           // A leading "p" is stripped and passes true to openConnection.
           if(url.startsWith("p"))
             conn = PacketBuffer.openConnection(url.substring(1), true);
           else
             conn = PacketBuffer.openConnection(url, false);

           conn.setRequestMethod("GET");

           int res = conn.getResponseCode();

           // Only 200 and 302 are accepted; anything else throws and ends as 0.
           if(res != HttpConnection.HTTP_OK && res != HttpConnection.HTTP_MOVED_TEMP)
             throw new IOException();
 
           DataInputStream in = conn.openDataInputStream();

           try
           {
             data = Game.readAll(in);
           }
           finally
           {
             // The stream and the connection are closed even when reading fails, and close errors
             // on the connection are ignored.
             in.close();
           }
         }
         finally
         {
           if(conn != null)
           {
             try { conn.close(); } catch(IOException ex) { }
           }
         }
       }
       else if(mode == 1)
         GameTask.connect(url);
       else if(mode == 2)
       {
         // Both parts are computed but not used
         int newline = url.indexOf('\n');
         url.substring(0, newline);
         url.substring(newline + 1);
       }
       
       success = true;
     }
     catch(Throwable th)
     {
       success = false;
     }
             
     // With no callback, nothing is signalled, and data stays available on the field.
     if(callback != null)
       callback.resume(success ? 1 : 0);
   }
  }
