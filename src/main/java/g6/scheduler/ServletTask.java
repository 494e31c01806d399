package g6.scheduler;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class ServletTask implements Runnable {
	private String _url;
	public ServletTask(String url){
		this._url = url;
	}

	@Override
	public void run(){
		// Bad URLs and I/O failures are swallowed silently, but a non-HTTP URL still throws
		// ClassCastException at the cast.
		try {  
    	    URL url = new URL(_url);
	        HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
	        // Only the request matters; the response code is not used.
	        httpURLConnection.getResponseCode();
	        httpURLConnection.disconnect();
	    } catch (MalformedURLException MalformedExp) {
	    } catch (IOException IOExp) { }
	}
	
}
