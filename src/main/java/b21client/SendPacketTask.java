/*
 * Hands the first given packet to the producer's connection off the calling thread.
 */
package b21client;

import android.os.AsyncTask;

public class SendPacketTask
  extends AsyncTask<byte[], String, String>
{
  protected String doInBackground(byte[]... params)
  {
    Client.packetProducer.conn.sendPacketAsync(params[0]);
    return null;
  }
}
