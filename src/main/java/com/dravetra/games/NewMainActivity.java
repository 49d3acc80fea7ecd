/*
 * Shows a full-screen view with a background image, the player's marker, a target point at a
 * random screen position, and points for other players fetched from a server. Location updates
 * from the network or GPS provider shift the marker's screen position by scaled degree deltas. A
 * background thread runs search() once to fill the player arrays and then sets datafl. A timer
 * posts to the UI thread every 5 s to measure the pixel distance to the target, open MainActivity
 * and exit when it is under 10, or otherwise toast the distance and repaint. The first onDraw sets
 * pokefl, centres the marker and places the target, and the distance check waits on pokefl.
 */
package com.dravetra.games;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class NewMainActivity extends Activity implements LocationListener {
	
	/**
	 * The content view; the timer task calls repaint() on it every tick.
	 */
	MyView mv1;
	/**
	 * View width and height, written on each onDraw. The setpoke() call in onCreate runs before
	 * any draw, when both are 0, so the target sits at 0,0 until the first draw places it again.
	 * onDraw also reuses y as its loop index for player points.
	 */
	int x,y;
	Thread t1;
	Timer timer;
	/**
	 * Pixel distance from the marker to the target, recomputed by each timer tick.
	 */
	double dist;
	private Context mContext;
	/**
	 * Current coordinates, stored as absolute values by both onLocationChanged and initLocation.
	 */
	double lat,lon;
	 GPSTracker gps;
	 double latold, lonold;
	 /**
	  * Marker position in screen pixels: centred on the first draw, then moved by
	  * onLocationChanged.
	  */
	 double fx,fy;
	 /**
	  * Written by the search thread after the arrays are filled and read by onDraw on the UI
	  * thread; the volatile write and read make those array writes visible before drawing.
	  */
	 volatile int datafl;
	 String responseString;
	 boolean isGPSEnabled = false;
	 boolean isNetworkEnabled = false;
	 boolean canGetLocation = false;
	 Location location; 
	 /**
	  * Previous marker position, used only to aim the arrow head.
	  */
	 double oldfx = 0.0;  
	    double oldfy = 0.0; 
	 Location loc;
	 protected LocationManager locationManager;
	 /**
	  * Up to 10 players parsed by search(); onDraw uses the lat1 and lon1 strings directly as
	  * pixel x and y.
	  */
	 String id[] = new String[10];
	 String nm[] = new String[10];
	 String lat1[] = new String[10];
	 String lon1[] = new String[10];
      /**
       * Passed to requestLocationUpdates as metres and milliseconds.
       */
      private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 5;
	  private static final long MIN_TIME_BW_UPDATES = 5000;
	  /**
	   * xscale and yscale are metres per pixel, set on the first draw; pokex and pokey are
	   * replaced by setpoke() before use.
	   */
	  double xscale,yscale,pokex=124.148,pokey=87.077;
	  /**
	   * pokefl is 0 until the first onDraw; pulse flips between 0 and 1 on each repaint; ticks
	   * counts timer runs.
	   */
	  int pokefl,pulse,ticks;
		public class MyView extends View {
			
			Paint paint;
			
			public MyView(Context context){
				super(context);
				setWillNotDraw(false);
				 paint = new Paint();
				
				
			}
			
			
			/**
			 * Posting moves both invalidate() and the pulse flip onto the view's UI thread, which
			 * matters because the caller may be any thread. Each call flips pulse, so the marker
			 * radius alternates between 10 and 15 on every 5 s tick.
			 */
			public void repaint(){
				
				
				 post(new Runnable()
				  {
				      public void run()
				      {
				    	 invalidate();
				    	 if(pulse==0)
				    		 pulse=1;
				    	 else
				    		 pulse=0;
				      }
				  });
				
				
			}
			
	        protected void onDraw(Canvas canvas) {
	        	super.onDraw(canvas);
	        	x=getWidth();y=getHeight();
	        	// Runs once, on the first draw, because the size is only known here. Both operands
	        	// are int, so the quotient is cut before widening: a width of 1080 gives xscale
	        	// 10000/1080 = 9.0, and a height of 1920 gives yscale 10.0.
	        	if(pokefl==0)
	        	{	
	        		setpoke();
	        		xscale = 10000 / x;
		            yscale = 20000 / y;
	        	    // Integer division as well, so an odd width of 1081 puts fx at 540.
	        	    fx = x/2;
	        	    fy = y/2;
	        	}
	        	
	        	pokefl = 1;
	        	// Both bitmaps are decoded again on every draw; the background is drawn at the
	        	// origin without scaling.
	        	Bitmap icon = BitmapFactory.decodeResource(getApplicationContext().getResources(),R.drawable.b3);
	        	Bitmap ball = BitmapFactory.decodeResource(getApplicationContext().getResources(),R.drawable.p1);
	           canvas.drawBitmap(icon, 0, 0, null);
	           
	           paint.setColor(Color.parseColor("#CD5C5C"));
	           if(pulse==0)
	        		canvas.drawCircle((float) fx,(float) fy, 10, paint);
	           if(pulse==1){
	   	        	canvas.drawCircle((float) fx,(float) fy,15, paint);
	           }
	           
	           // arrow head pointing along the last movement, 30 degrees to each side
	           float arrowlength = 30.0f;
	           // Heading from the previous to the current marker position. Before any location
	           // update, oldfx and oldfy are 0, so on a 1080x1920 view the angle is atan2(960,
	           // 540), about 1.06 rad.
	           float angle = (float) Math.atan2(fy-oldfy,fx-oldfx);
	    
	             float angle1 = (float) (angle - Math.PI / 6.0);
	             float angle2 = (float) (angle + Math.PI / 6.0);
	            
	                    // Subtracting places both line ends 30 px behind the marker at plus and
	                    // minus 30 degrees from the heading, so the tip sits at fx,fy.
	                    float arx1 = (float) (fx - arrowlength * Math.cos(angle1));
	                    float arx2 = (float) (fx - arrowlength * Math.cos(angle2));
	                    float ary1 = (float) (fy - arrowlength * Math.sin(angle1));
	                    float ary2 = (float) (fy - arrowlength * Math.sin(angle2));
	                    canvas.drawLine((float) fx,(float) fy, arx1,ary1, paint);
	                    canvas.drawLine((float) fx,(float) fy, arx2,ary2, paint);
	            
	        	paint.setColor(Color.parseColor("#9932CC"));
	            canvas.drawCircle((float) pokex,(float) pokey, 10, paint);
	      	
	            if(datafl==1)
	            {
	            	// Stops at 10 entries or at the first unfilled slot.
	            	for(y=0;y<nm.length&&lon1[y]!=null;y++)
	            	{
	            		 canvas.drawCircle(Float.parseFloat(lat1[y]),Float.parseFloat(lon1[y]), 10, paint);
	            	}
	            }
	        }  

	     }
		
	
	/**
	 * Picks a uniform point in [0,x) by [0,y) from the current view size.
	 */
	public void setpoke()
	{   Random generator = new Random();
		double xmin = 0.0;
        double ymin = 0.0;
       	 pokex = generator.nextDouble() * x+ xmin;
       	 pokey = generator.nextDouble() * y + ymin;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created on the UI thread, so runnables posted to it from the Timer thread run there,
		// which the toast, the activity start and repaint() need.
		final Handler handler = new Handler();
		 this.mContext = getApplicationContext();
		mv1 =new MyView(this);					
		setContentView(mv1);
      
		// initLocation reads mContext, so it must be assigned first.
		initLocation();
		setpoke();
		// search() does network I/O, so it runs on its own thread.
		t1 = new Thread(new Runnable() {
			public void run() {
				Looper.prepare(); // search() toasts from this thread
				search();
			}
		});
		t1.start();
		timer = new Timer();
	    TimerTask doAsynchronousTask = new TimerTask() {
	        @Override
	        public void run() { 
	            handler.post(new Runnable() { 
	                public void run() {
	                	try {
	                    	 // distance1 ignores the unit argument; the result is in pixels.
	                    	 dist=distance1(fx,fy,pokex,pokey,"M");
	                     	 // The pokefl check keeps a hit from counting before the first draw
	                     	 // has centred the marker and placed the target.
	                     	 if((pokefl==1)&&dist<10)
	                     	 { 
	                     		Intent i = new Intent(NewMainActivity.this, MainActivity.class);
	                     		startActivity(i);
	                     		System.exit(0);
	                     	 }
	                		Toast.makeText(getApplicationContext(), "Your Distance With HukoMukho "+Math.round(dist)+" meters", Toast.LENGTH_SHORT).show();
	                      
	                      	
	                      	mv1.repaint();
	                      	ticks++;
	                     
	                	  } catch (Exception e) {
	                		  Toast.makeText(getApplicationContext(), "Exception"+e, Toast.LENGTH_LONG).show();
	                	  }
	                }
	            });
	        }
	    };
	    // First run after 1 s, then every 5 s.
	    timer.schedule(doAsynchronousTask, 1000,5000);

	}

	@Override
	protected void onDestroy() {
		// Cancelling stops further ticks, and removeUpdates stops location callbacks to this
		// activity.
		timer.cancel();
		locationManager.removeUpdates(this);
		super.onDestroy();
	}

	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.new_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			return true;
		}
		if (id == R.id.exit) {
			 int pid = android.os.Process.myPid();
	         android.os.Process.killProcess(pid);
	        Toast.makeText(getApplicationContext(), "Exiting..", Toast.LENGTH_LONG).show();
	        System.exit(0);
	     
		}
		return super.onOptionsItemSelected(item);
	}
	
	
	
	/**
	 * Spherical law of cosines: the angle in degrees times 60 nautical miles times 1.1515 gives
	 * statute miles, which K turns into km and N into nautical miles.
	 */
	private static double distance(double lat1, double lon1, double lat2, double lon2, String unit) {
		  double theta = lon1 - lon2;
		  double dist = Math.sin(deg2rad(lat1)) * Math.sin(deg2rad(lat2)) + Math.cos(deg2rad(lat1)) * Math.cos(deg2rad(lat2)) * Math.cos(deg2rad(theta));
		  dist = Math.acos(dist);
		  dist = rad2deg(dist);
		  dist = dist * 60 * 1.1515;
		  if (unit == "K") {
		    dist = dist * 1.609344;
		  } else if (unit == "N") {
		  dist = dist * 0.8684;
		  }
		  return (dist);
		}

       
		/**
		 * Plain Euclidean distance in the callers' units.
		 */
		private static double distance1(double x1, double y1, double x2, double y2, String unit) {
		  double distt =  Math.sqrt((x1-x2) * (x1-x2) + (y1-y2) * (y1-y2));
		  return (distt);
		}

		
		private static double deg2rad(double deg) {
		  return (deg * Math.PI / 180.0);
		}


		private static double rad2deg(double rad) {
		  return (rad * 180.0 / Math.PI);
		}
		
		
     /**
      * Posts one form field to the URL from the gsearch.url system property, or the default, then
      * reads the players array from the JSON reply. Any failure is toasted, and datafl stays 0
      * even if some slots were already written.
      */
     public void search()
     {
    	 Toast.makeText(getApplicationContext(),"SEARCH STARTED ", Toast.LENGTH_LONG).show();
    	 ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
    	 nameValuePairs.add(new BasicNameValuePair("s3","421204"));
    	 try
    	 {
    		 HttpClient httpclient = new DefaultHttpClient();
    	     HttpPost httppost = new HttpPost(System.getProperty("gsearch.url", "http://www.games-backend.example/gsearch.php"));
    	     Toast.makeText(getApplicationContext(),"POST CREATED", Toast.LENGTH_LONG).show();
    	     httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
    	     Toast.makeText(getApplicationContext(),"SET ENTITY", Toast.LENGTH_LONG).show();
    	     HttpResponse response = httpclient.execute(httppost);
    	     Toast.makeText(getApplicationContext(),"GOT RESPONSE", Toast.LENGTH_LONG).show();
    	     // This local hides the field of the same name, so the field keeps its old value.
    	     String responseString = EntityUtils.toString(response.getEntity()); 
    	    Toast.makeText(getApplicationContext(),"Response"+responseString, Toast.LENGTH_LONG).show();
    	    JSONObject object = new JSONObject(responseString); 
    	     JSONArray rowvalues = object.getJSONArray("players"); 
    	     // Capped at id.length, so entries past 10 are dropped.
    	     for(int y = 0; y<rowvalues.length() && y<id.length; y++) 
    	     { 
    	       JSONObject columns = rowvalues.getJSONObject(y); 
    	       id[y] = columns.getString("id"); 
    	       nm[y] = columns.getString("name"); 
    	       lat1[y] = columns.getString("lat");
    	       lon1[y] = columns.getString("long");
    	      
    	    }
    	    // Set only after every copied entry has been parsed.
    	    datafl=1; 
    	 }
    	catch( Exception e )
    	{
    		Toast.makeText(getApplicationContext(),"Exception"+e, Toast.LENGTH_LONG).show();
    	}
     }
		
		
	    @Override
	    public void onLocationChanged(Location location) {
	       
	    	  // Keeps the previous fix so the step below is a delta.
	    	  latold = lat;
	    	  lonold = lon;
	    	  
	    	 lat = location.getLatitude();
	         lon = location.getLongitude();
	         // The sign is dropped, as in initLocation, so deltas are taken between absolute
	         // values.
	         if( lat<0)
	         {
	        	 lat = lat*(-1);
	         }
	         if(lon<0)
	         {
	        	 lon = lon*(-1);
	         }
	        
	    	
	              // degree change to meters, then scaled to screen pixels
	              double dlat = (lat-latold) *110000;
	              // Latitude change moves x and longitude change moves y. For example, 0.0001
	              // degrees times 110000 gives 11 m, which is about 1.2 px with an xscale of 9.
	              double dlon = (lon-lonold)*110000;
	             
	              // Saved before moving so onDraw can aim the arrow.
	              oldfx = fx;
	              oldfy = fy;
	              fx += dlat/xscale;
	              fy += dlon/yscale;
	    }

	    @Override
	    public void onProviderDisabled(String provider) {
	       
	    }

	    @Override
	    public void onProviderEnabled(String provider) {

	    }

	    @Override
	    public void onStatusChanged(String provider, int status, Bundle extras) {
	       
	    }
	    
	    public IBinder onBind(Intent arg0) {
	        return null;
	    }


	    /**
	     * Registers this activity for network updates first. It registers for GPS only when no
	     * last network fix was found, then seeds lat and lon from whichever fix exists. It returns
	     * that fix or null, and it prints and swallows any exception.
	     */
	    public Location initLocation() {
	        try {
	        	
	           
	           	 locationManager = (LocationManager) mContext.getSystemService(LOCATION_SERVICE);
	            isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	            isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

	            // With neither provider on, nothing is registered, canGetLocation stays false, and
	            // null is returned.
	            if (isGPSEnabled == false && isNetworkEnabled == false) {

	            }
	            else
	            	
	            {
	                this.canGetLocation = true;
	                if (isNetworkEnabled) {
	                    locationManager.requestLocationUpdates(
	                            LocationManager.NETWORK_PROVIDER,
	                            MIN_TIME_BW_UPDATES,
	                            MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
	                    if (locationManager != null) {
	                        location = locationManager
	                                .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

	                        if (location != null) {
	                        lat = location.getLatitude();
	                        lon = location.getLongitude();
	                        if( lat<0)
	                        {
	                       	 lat = lat*(-1);
	                        }
	                        if(lon<0)
	                        {
	                       	 lon = lon*(-1);
	                        }
	                        }
	                    }
	                }
	                if (isGPSEnabled) {
	                    if (location == null) {
	                        locationManager.requestLocationUpdates(
	                                LocationManager.GPS_PROVIDER,
	                                MIN_TIME_BW_UPDATES,
	                                MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
	                        if (locationManager != null) {
	                            location = locationManager
	                                    .getLastKnownLocation(LocationManager.GPS_PROVIDER);

	                            if (location != null) {
	                            lat = location.getLatitude();
	                            lon = location.getLongitude();
	                            if( lat<0)
	                            {
	                           	 lat = lat*(-1);
	                            }
	                            if(lon<0)
	                            {
	                           	 lon = lon*(-1);
	                            }
	                            }
	                        }
	                    }
	                }
	            }

	        } catch (Exception e) {
	            e.printStackTrace();
	        }

	        return location;
	    }
	    /**
	     * doInBackground always returns the same fixed string, which onPostExecute toasts on the
	     * UI thread.
	     */
	    private class DownloadWebPageTask extends AsyncTask<String, Void, String> {
	        @Override
	        protected String doInBackground(String... urls) {
	            Toast.makeText(getApplicationContext(),"BG TASK EXECUTING", Toast.LENGTH_LONG).show();
	            
	            
	            return "Download failed";
	           
	        }
	        // onPostExecute displays the results of the AsyncTask.
	        @Override
	        protected void onPostExecute(String result) {
	            Toast.makeText(getApplicationContext(),"Result"+result, Toast.LENGTH_LONG).show();
	          }
	       }

}
