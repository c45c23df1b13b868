/*
 * Downloads the feed whose URL arrives in the intent extras, then parses it with StreamParser and
 * a rule list built from FeedRules, writing each item through FeedWriter. Before the download it
 * broadcasts FEED_STARTING and stores the refresh time for the channel in SharedPreferences. After
 * the download it can delete the channel's items that were last updated before that same time.
 * FEED_PROCESSED is broadcast once the static pendingFeeds counter is back to zero. Errors are
 * posted as toasts through a Handler made in onCreate. onDestroy reaches an ongoing parse through
 * the static currentParser field.
 */
package com.mivorio.dev128364.app129234;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.xmlfeed.parser.StreamParser;
import com.xmlfeed.parser.XmlParseException;
import com.xmlfeed.parser.rules.Rule;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.lang.ref.WeakReference;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;

public class RssService extends IntentService {

	/**
	 * Holds -1 until an intent with extras arrives; after that it holds the CHANNEL_ID extra, or 0
	 * when that key is missing.
	 */
	private long channelId = -1;
	private String feedUrl = "";
	/**
	 * Static, so it counts across service instances: each intent with extras raises it before the
	 * download and lowers it after the flush.
	 */
	private static int pendingFeeds = 0;
	/**
	 * Null until onCreate, and showToast drops its message while it is null.
	 */
	private WeakReference<Handler> handlerRef = null;
	/** Keeps the handler reachable; handlerRef alone would let it be collected and drop the toasts. */
	private Handler handler;
	
	/**
	 * Static so onDestroy can reach the parser that onHandleIntent is running; onHandleIntent sets
	 * it for each parse and clears it at the end.
	 */
	private static StreamParser<FeedWriter> currentParser;
	private FeedWriter feedWriter = null;
	private FeedRules parserSet = new FeedRules();
	
	/**
	 * Carries one message from the worker thread that runs onHandleIntent to the Handler's thread,
	 * where the toast is actually shown.
	 */
	final class ToastRunnable implements Runnable {

		String message;
		
		public ToastRunnable(String message) {
			this.message = message;
		}
		
		@Override
		public final void run() {
			Toast.makeText(RssService.this, message, Toast.LENGTH_SHORT).show();
		}
	}
	
	private void showToast(String message) {
		// Toasts are dropped silently when onCreate has not run.
		if (handlerRef!=null) {
			Handler handler = handlerRef.get();
			if (handler!=null) {
				handler.post(new ToastRunnable(message));
			}
		}	
	}
	
	public RssService() {
		super("RssService");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs on the main thread, so this Handler is bound to the main looper, and
		// posted toasts appear there instead of on the worker thread.
		handler = new Handler();
		handlerRef = new WeakReference<Handler>(handler);
	}
	
	@Override
	public void onDestroy() {

		if (currentParser!=null) {
			// Sets the running field to false on the parser in progress, if any, and drops the
			// static reference so a later call finds nothing.
			currentParser.running = false;
			currentParser = null;
		}
		super.onDestroy();
	}
	
	/**
	 * Makes skip keep going until the full count is skipped or the stream ends, instead of
	 * stopping at the first short skip of the wrapped stream.
	 */
	static final class SkipInputStream extends FilterInputStream {

		public SkipInputStream(InputStream in) {
			super(in);
		}

		@Override
        public final long skip(long byteCount) throws IOException {
            long skipped = 0;
            while (skipped < byteCount) {
                long skip = in.skip(byteCount - skipped);
                // When the wrapped stream skips nothing, reading one byte either moves past it or
                // reveals EOF. For example, with a request of 10: in.skip gives 4, then 0, then
                // read() returns a byte, so the count is 5 and the loop continues.
                if (skip == 0) {
                    if (read() < 0) {
                        break;  // EOF
                    }
                    skip = 1;
                }
                skipped += skip;
            }
            return skipped;
        }
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {

		String errText = "";

		// When the intent has no extras, nothing happens at all: no broadcast, no counter change
		// and no download.
		Bundle bundle = intent.getExtras();
		this.feedUrl = "";
		if (bundle != null) {
			this.channelId = bundle.getLong("CHANNEL_ID");
			// This may be null when the URL extra is missing; the host check further down guards
			// against that case.
			this.feedUrl = bundle.getString("URL");
			boolean mediaSupport = bundle.getBoolean("MEDIA_SUPPORT");
			boolean isFlickrActivity = bundle.getBoolean("FLICKR_ACTIVITY", false);
			// When this flag is true, the first branch runs: redirects are off, a single RSS rule
			// set is used and the format is not sniffed.
			boolean fixUrlForVideo = isFlickrActivity;
			
			Intent notifyIntent = new Intent();
			notifyIntent.setAction("com.mivorio.dev128364.app129234.intent.action.FEED_STARTING");
			notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
			notifyIntent.putExtra("URL", this.feedUrl);
			notifyIntent.putExtra("STARTING", true);
			// STARTING is true here and false on the FEED_PROCESSED broadcast, so receivers can
			// tell the two apart.
			sendBroadcast(notifyIntent);
			
			pendingFeeds++;
			
			// The same value is saved as the channel's refresh date and later used as the cutoff
			// for deleting stale items, so both agree exactly.
			String now = DateParser.currentDateString();
			String key = String.valueOf(channelId);

			// store the refresh date
			Context appContext = RssService.this;
			String rssRefreshDates = "com.mivorio.dev128364.app129234.RssRefreshDates";
			SharedPreferences pref = appContext.getSharedPreferences(rssRefreshDates, Context.MODE_PRIVATE);
			if (pref != null) {
				SharedPreferences.Editor editor = pref.edit();
				if (editor != null) {

					// store the refresh timestamp
					editor.putString(key, now);
					editor.commit();
				}
			}
			
			String url = this.feedUrl;

			if (fixUrlForVideo) {
			
				feedWriter = new FeedWriter(RssService.this.getContentResolver(), 
						channelId, true, false);
	
	            // The writer is started before the request, so the flush after both branches
	            // always finds a started writer, even when the download fails.
	            feedWriter.start();
	                
	            // This sets a process-wide system property, not just a setting on the client made
	            // below.
	            System.setProperty("httpclient.useragent", "com.mivorio.dev128364.app129234");
	            HttpClient httpClient = new DefaultHttpClient();
	            HttpParams params = httpClient.getParams();            
	            HttpResponse response;
	            
	            try {
	                HttpGet get = new HttpGet(url);
	                // The socket read timeout is 10 * 1000 milliseconds, so a read fails if no
	                // data arrives for ten seconds.
	                params.setParameter(CoreConnectionPNames.SO_TIMEOUT, 10 * 1000); // ten seconds
	                // Redirects are disabled in this branch only; the other branch follows them.
	                HttpClientParams.setRedirecting(params, false);

	                response = httpClient.execute(get);
	                InputStream inputStream = response.getEntity().getContent();
	                
	                Header contentEncoding = response.getFirstHeader("Content-Encoding");
	                // Only bodies labelled gzip are unwrapped; any other encoding is passed to the
	                // parser as it arrives.
	                if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
	                    inputStream = new GZIPInputStream(inputStream);
	                }
	
	                PushbackInputStream feedParserStream = null;
	                try {
	                	
	                	feedParserStream = new PushbackInputStream(inputStream, 1024);
	                	
	                	
	    	    		ArrayList<Rule> parsers = new ArrayList<Rule>();
	    	    		FeedRules xf = parserSet;
	    	    		// This branch uses only the RSS rules, whatever format the body really
	    	    		// has.
	    	    		xf.addRules(parsers, new FeedRules.RssRules(true), true, false);
	    	    		Rule[] parsersArray = new Rule[parsers.size()];
	    	    		parsersArray = parsers.toArray(parsersArray);
	    	    		
	    	    		currentParser = new StreamParser<FeedWriter>(parsersArray);
	    	    		currentParser.parse(feedParserStream, feedWriter);
	                	
	                } catch (XmlParseException e) {
	                	errText = getString(R.string.error_parsing_xml);
	                } catch (Exception e) {
	                	errText = e.toString();
	                	
	                } finally {
	                	if (feedParserStream!=null) {
	                		feedParserStream.close();
	                	}
	                }
	                inputStream.close();	            
	            } catch (UnknownHostException e) {
	                errText = getString(R.string.unable_to_resolve_host);            
	            } catch (IOException e) {
	                errText = e.getMessage();
	            } catch (IllegalArgumentException e) {
	                errText = e.getMessage();
	            } catch (IllegalStateException e) {
	                errText = getString(R.string.invalid_url_unable_to_process_data);
	            }

	    		// An empty errText means success. A null message from an exception also counts as
	    		// an error and is passed to showToast.
	    		if (errText == null || !errText.equals("")) {
	    			showToast(errText);
	    		}

			} else {
			
	    		feedWriter = new FeedWriter(RssService.this.getContentResolver(), 
	    				channelId, mediaSupport, url != null && !url.equals("") && url.contains("www.pinterest.com"));

	            feedWriter.start();
	                
	            System.setProperty("httpclient.useragent", "Mozilla/5.0 (com.mivorio.dev128364.app129234)");
	            HttpClient httpClient = new DefaultHttpClient();
	            HttpParams params = httpClient.getParams();            
	            HttpResponse response;
	            
	            try {
	                HttpGet get = new HttpGet(url);
	                params.setParameter(CoreConnectionPNames.SO_TIMEOUT, 10 * 1000); // 10 seconds
	                // The same agent string is set both as the system property above and as this
	                // client's own parameter.
	                params.setParameter(CoreProtocolPNames.USER_AGENT, "Mozilla/5.0 (com.mivorio.dev128364.app129234)");
	                HttpClientParams.setRedirecting(params, true);
	                
	                response = httpClient.execute(get);
	                InputStream inputStream = response.getEntity().getContent();
	                
	                Header contentEncoding = response.getFirstHeader("Content-Encoding");
	                if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
	                    inputStream = new GZIPInputStream(inputStream);
	                }
	
	                PushbackInputStream feedParserStream = null;
	                try {
	                
	                    // Sits below the pushback stream, so a skip requested through the pushback
	                    // layer keeps going until the full count is skipped or the stream ends.
	                    SkipInputStream skipStream = new SkipInputStream(inputStream);
	                	feedParserStream = new PushbackInputStream(skipStream, 1024);
	                	// peek at the start of the feed to guess its format
		                byte[] buffer = new byte[1024];
		                // read may return fewer than 1024 bytes, or -1 on an empty body. The whole
		                // buffer is still decoded, so any bytes left unfilled stay zero in the
		                // text that is searched.
		                int bytesRead = feedParserStream.read(buffer);
		                String contents = new String(buffer);
		                // These are plain substring tests on the first block, so more than one
		                // format can be picked at the same time.
		                boolean tryRdf = contents.contains("<rdf:RDF");
		                boolean tryAtom = contents.contains("<feed");
		                boolean tryRss = contents.contains("<rss");
		                
		                // Pushes back exactly the bytes read, so the parser starts at the first
		                // byte of the body. For example, 300 bytes read means 300 are unread, and
		                // the 724 unfilled buffer slots are not added.
		                if (bytesRead>0) {
		                	feedParserStream.unread(buffer, 0, bytesRead);
		                }
		            
		                // When no marker is found, Atom and RSS rules are both tried but RDF rules
		                // are not.
		                if (!tryRdf && !tryAtom && !tryRss) {
		                	tryAtom = true;
		                	tryRss = true;
		                }
		                
	    	    		
	    	    		ArrayList<Rule> parsers = new ArrayList<Rule>();
	    	    		FeedRules xf = parserSet;
	    	    		// Rules are appended in the order RDF, RSS, Atom, and the parser receives
	    	    		// them in that order.
	    	    		if (tryRdf) {
			                xf.addRules(parsers, new FeedRules.RdfChannelRules(), mediaSupport, true);
			                xf.addRules(parsers, new FeedRules.RdfItemRules(), mediaSupport, true);
	    	    		}
	    	    		
	    	    		if (tryRss) {
			                xf.addRules(parsers, new FeedRules.RssRules(mediaSupport), mediaSupport, true);
	    	    		}
	    	    		
	    	    		if (tryAtom) {
			                xf.addRules(parsers, new FeedRules.AtomRules(), mediaSupport, true);
	    	    		}
	    	    		Rule[] parsersArray = new Rule[parsers.size()];
	    	    		parsersArray = parsers.toArray(parsersArray);
	    	    		
	    	    		currentParser = new StreamParser<FeedWriter>(parsersArray);
	    	    		currentParser.parse(feedParserStream, feedWriter);
	                
	                } catch (XmlParseException e) {
	                	errText = getString(R.string.error_parsing_xml);
	                	e.getMessage();
	                } catch (Exception e) {
	                	errText = e.toString();
	                	
	                } finally {
	                	if (feedParserStream!=null) {
	                		feedParserStream.close();
	                	}
	                }
	                inputStream.close();	            
	            } catch (UnknownHostException e) {
	                errText = getString(R.string.unable_to_resolve_host);            
	            } catch (IOException e) {
	                errText = e.getMessage();
	            } catch (IllegalArgumentException e) {
	                errText = e.getMessage();
	            } catch (IllegalStateException e) {
	                errText = getString(R.string.invalid_url_unable_to_process_data);
	            }
	        
	    		if (errText == null || !errText.equals("")) {
	    			showToast(errText);
	    		}
			}

			// insert items
			feedWriter.flush();
			
			// This decrement matches the increment made earlier in the same extras block.
			pendingFeeds--;
			
			// Deletion needs both the extra and an errText of exactly "". Any error, including one
			// with a null message, keeps the old items. Rows of this channel whose last_update is
			// below the stored refresh time are removed.
			if (bundle.getBoolean("REMOVE_ITEMS_NOT_IN_FEED", false) && "".equals(errText)) {
				// remove items if they weren't in the feed
				ContentResolver cr = getContentResolver();
				Uri contentUri = FeedContract.ItemsContract.CONTENT_URI;
				String[] args = new String[] { String.valueOf(channelId), now };
				cr.delete(contentUri, "channel_id= ? AND last_update < ?", args);
				
			}
			
			// The broadcast goes out only when the static counter has returned to zero.
			if (pendingFeeds==0) {
				
				notifyIntent = new Intent();
				notifyIntent.setAction("com.mivorio.dev128364.app129234.intent.action.FEED_PROCESSED");
				notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
				notifyIntent.putExtra("URL", this.feedUrl);
				notifyIntent.putExtra("STARTING", false);
				sendBroadcast(notifyIntent);
				
			}

			if (currentParser!=null) {
				// Dropping the reference means a later onDestroy will not touch a parser that has
				// already finished.
				currentParser = null;
			}
		}
	}
}
