/*
 * Splash screen that starts the ad SDK and fetches a cross-promotion from a page named in
 * resources. It then either shows the promotion or moves straight on to MainActivity.
 * PromoFetchTask downloads and parses the page off the main thread, then on the main thread fills
 * and reveals the promo frame only when a promo with a non-empty package name came back. The close
 * label leads on to MainActivity, and the install button opens the store listing.
 */
package vistas;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.larle.odoeluego.R;
import com.squareup.picasso.Picasso;
import com.vungle.publisher.VunglePub;

import promocion.PromoInfo;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class SplashActivity extends AppCompatActivity {

	/**
	 * Shared ad SDK instance, initialised in onCreate and told of each pause and resume.
	 */
	final VunglePub vunglePub = VunglePub.getInstance();
	
	
		/**
		 * Inner class, so its main-thread step can call findViewById and launchMain on this
		 * activity.
		 */
		class PromoFetchTask extends AsyncTask<String, Void, PromoInfo> {

			/**
			 * Fetches the first URL with a ten-second timeout and maps the page text after the
			 * first #JSON# marker onto PromoInfo. For the text "Promo #JSON# {...}", split gives
			 * "Promo " and " {...}", and index 1 is parsed. Any failure, including a page without
			 * the marker, is logged and returns null.
			 */
			protected PromoInfo fetchPromo(String... url) {
				try {
					Document doc = Jsoup.connect(url[0]).data("query", "JavaScript")
					  .userAgent("Mozilla").ignoreContentType(true).timeout(10000).get(); 
					
					  String jsonContent = doc.text().split("#JSON#")[1];
	            	Gson gson = new Gson();

	            	return gson.fromJson(jsonContent, PromoInfo.class);
					
				} catch (Exception e) {
					Log.e("JsonCrossPromotion", e.getMessage());
					
					return null;
				}
			}

			protected void showPromo(final PromoInfo promo) {

				super.onPostExecute(promo);
				// A promo whose package name is empty counts as no promo, and the app goes
				// straight to MainActivity.
				if(promo !=  null && promo.getPackageName().length() > 0) {

					final LinearLayout frameCross = (LinearLayout) findViewById(R.id.frameCross);
					Button buttonCross = (Button) findViewById(R.id.buttonCross);
					TextView textCross = (TextView) findViewById(R.id.textViewCrossTitle);
					TextView description = (TextView) findViewById(R.id.textViewCrossDescription);
					TextView close = (TextView) findViewById(R.id.closeCrossPromotion);
					final ImageView logo = (ImageView) findViewById(R.id.imageViewLogoCross);

					Picasso.with(getApplicationContext()).load(promo.getLogoUrl()).placeholder(R.drawable.download).into(logo);
					textCross.setText(promo.getTitle());
					description.setText(promo.getDescription());
					buttonCross.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// The market: URI needs a store app. If starting it throws, the same
							// listing is opened as a web page.
							try {
								Uri marketUri = Uri.parse("market://details?id=" + promo.getPackageName());
								Intent intent = new Intent(Intent.ACTION_VIEW, marketUri);
								startActivity(intent);
							}
							catch(Exception e) {
								Uri marketUri = Uri.parse("https://play.google.com/store/apps/details?id=" + promo.getPackageName());
								Intent intent = new Intent(Intent.ACTION_VIEW, marketUri);
								startActivity(intent);
							}
						}
					});

					close.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							frameCross.setVisibility(View.GONE);
							// Closing the promo continues to the main screen.
							launchMain();
						}
					});

					frameCross.setVisibility(View.VISIBLE);
				}
				else {
					launchMain();
				}
			}

			@Override
			protected PromoInfo doInBackground(String... urls) {
				
				return fetchPromo(urls);
			}

			@Override
			protected void onPostExecute(PromoInfo result) {
				showPromo(result) ;
				
			}
		}
		
		private void launchMain() {
			Intent i = new Intent(getApplicationContext(), MainActivity.class); 
	        startActivity(i);
	        // finish takes the splash off the back stack, so Back from MainActivity does not
	        // return here.
	        finish();
		}

	    @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        // Window features must be requested before setContentView.
	        requestWindowFeature(Window.FEATURE_NO_TITLE);
	
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.activity_splash);

			vunglePub.init(this, getString(R.string.vungle));

	        try {
	        	// If starting the task throws, the catch below opens MainActivity directly, so the
	        	// splash does not stall.
	        	new PromoFetchTask().execute(getString(R.string.page));
			} 
	        catch (Exception e) {
				e.printStackTrace();
				Intent i = new Intent(getApplicationContext(), MainActivity.class); 
		        startActivity(i);
		        finish();
			}
	    	
	    }

		@Override
		protected void onPause() {
			super.onPause();
			
			// Call the VunglePub onPause method.
			vunglePub.onPause();
		}

		@Override
		protected void onResume() {
			super.onResume();
			
			// Call the VunglePub onResume method.
			vunglePub.onResume();
		}
}
