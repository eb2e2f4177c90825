package android.activities;

import android.app.Activity;
import android.os.Bundle;

import b21client.Client;

public class ChatActivity extends Activity
{


	@Override
	public void onCreate(Bundle savedInstanceState)
	{	
		super.onCreate(savedInstanceState);
		
		try
		{
			String data = this.getIntent().getDataString();
			if(data.indexOf("sigue") != -1)
			{
				int i = data.lastIndexOf("_");
				if(i != -1)
				{
					String nick = data.substring(i + 1);
					if(Client.packetProducer != null)Client.packetProducer.sendMessage("/sigue " + nick, 0);
				}
			}
		}
		catch(Exception err){}
		// The link only sends the command, so this screen, which has no layout, closes at once.
		finish();
	
	}

}
