package g6.scheduler;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ServletTask implements Runnable {
	private static final Logger _logger = Logger.getLogger("g6.scheduler");
	private String _url;
	public ServletTask(String url){
		this._url = url;
	}

	@Override
	public void run(){
		// Bad URLs and I/O failures are logged, and a non-HTTP URL throws
		// ClassCastException at the cast.
		try {  
    	    URL url = new URL(_url);
	        HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
	        // Only the request matters; the response code is not used.
	        httpURLConnection.getResponseCode();
	        httpURLConnection.disconnect();
	    } catch (MalformedURLException MalformedExp) {
	    	_logger.log(Level.WARNING, "Task URL [" + _url + "] is malformed.", MalformedExp);
	    } catch (IOException IOExp) {
	    	_logger.log(Level.WARNING, "Task request to [" + _url + "] failed.", IOExp);
	    }
	}
	
}
