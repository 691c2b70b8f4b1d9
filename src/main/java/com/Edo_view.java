/*
 * Asks a remote preview service to render the file that a URL points to, and does the work in the
 * background. A caller stores a URL on its own thread with setUrl and then calls start on that
 * same thread, because start reads the thread-local value and hands it to a pooled task. The task
 * takes the file extension from the URL and maps it to a rendered-output path. If a path is found,
 * it sends two POSTs: one asking the service to render the source, then one to the cache path
 * named by a hash of the URL.
 */
package com;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class Edo_view {

	/**
	 * Holds one URL per calling thread, so a URL set on one thread is invisible to start on
	 * another.
	 */
	private static final ThreadLocal<String> threadUrl = new ThreadLocal<String>();
	/**
	 * At most 50 tasks run at once, and further ones wait in the pool's queue.
	 */
	private static ExecutorService exec = Executors.newFixedThreadPool(50);
	private static Edo_view instance = null;
	
	/**
	 * Each test uses matches, which must match the whole string, so "pdf" selects the swf path but
	 * "pdfx" matches nothing. An unknown extension returns null, and run then skips the file.
	 */
	private static final String getPath(String endprefix) {
		String path = null;
		if(endprefix.toLowerCase().matches("doc|docx|ppt|pps|pptx|pdf|rtf|wps")){
			path = "/.frs.application_x-shockwave-flash-x/transformed.swf";
		}
		else if(endprefix.toLowerCase().matches("xls|xlsx|mht|txt|rst|css|csv|java|c|cpp|jsp|asp|php|sh")){
			path = "/.frs.text_html/transformed.html";
		}
		else if(endprefix.toLowerCase().matches("rar|zip")){
			path = "/.frs.application_json/transformed.json";
		}
		else if(endprefix.toLowerCase().matches("mp3|wma|rm|wav")){
			path = "/.frs.audio_x-mpeg/transformed.mp3";
		}
		else if(endprefix.toLowerCase().matches("avi|rmvb|mov|mp4|swf|flv|mpg|wmv")){
			path = "/.frs.video_x-flv/transformed.flv";
		}
		else if(endprefix.toLowerCase().matches("png|gif|jpg|bmp|tiff")){
			path = "/.frs.image_png/image_preview";
		}
		return path;
	}
	
	public static Edo_view getInstance(){
		if(instance == null){
			instance = new Edo_view();
		}
		return instance;
	}
	
	public void setUrl(String url){
		threadUrl.set(url);
	}
	
	public void start(){
		// Takes the URL from this thread's setUrl call, or null if none was set here.
		CallEdo edo = new CallEdo(threadUrl.get());
		exec.execute(edo);
	}
	
	class CallEdo implements Runnable{
		private String url;
		
		public CallEdo(String url){
			this.url = url;
		}

		@Override
		public void run() {
			HttpClient httpclient = new DefaultHttpClient();
	        try {
	        	HttpPost httpPost;
	        	int queryIndex = this.url.indexOf("?");
	        	if(queryIndex < 0)
	        		queryIndex = this.url.length();
	        	StringBuffer prefix = new StringBuffer();
	        	// walk back from the query string to collect the file extension
        		while(true){
	        		// Walks back from the '?' one character at a time, e.g. "a/b.pdf?x" collects
	        		// "f","d","p" and stops at the dot. A URL with no '?' is walked back from its end.
	        		String str = this.url.substring(queryIndex-1,queryIndex);
	        		prefix.append(str);
	        		queryIndex--;
	        		String tmp = this.url.substring(queryIndex-1,queryIndex);
	        		if(tmp.equals(".")&&queryIndex>=4)
	        			break;
	        	}
        		
	        	// The characters were collected last-first, so reversing turns "fdp" into "pdf".
	        	String endprefix = prefix.reverse().toString().toLowerCase();
	        	String path = getPath(endprefix);
	        	
	        	if(path == null)
	        		return;
	        	
	        	httpPost = new HttpPost("http://preview.example/view?loading=false&source="+this.url);
	        	httpclient.execute(httpPost);
	        	
	        	// The first client is shut down and a new one is made for the cache request.
	        	httpclient.getConnectionManager().shutdown();
	            httpclient = new DefaultHttpClient();
	        	// The part before "%26dat" (the whole URL if it has none) is decoded and hashed to name
	        	// the cached file, then suffixed with the extension.
	        	int datIndex = this.url.indexOf("%26dat");
	        	if(datIndex < 0)
	        		datIndex = this.url.length();
	        	String cacheFile = MD5Util.MD5(URLDecoder.decode(this.url.substring(0,datIndex)));
	        	cacheFile = cacheFile+"."+endprefix;
	        	httpPost = new HttpPost("http://preview.example/cache/files/"+cacheFile+path+"?source="+this.url.substring(0,datIndex));
	        	httpclient.execute(httpPost);

	         } catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// Shuts down whichever client is current, including on the early return when no
				// path matched.
				httpclient.getConnectionManager().shutdown();
			}
		}
		
	}
}
