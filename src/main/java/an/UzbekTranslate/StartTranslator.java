/*
 * An Android activity that translates text from an input field between Uzbek and English over an
 * HTTP form POST, with voice input, sharing, interstitial ads and a rate prompt. Each of the two
 * buttons starts an AsyncTask. The task's background step reads the input, checks a per-direction
 * in-memory cache and otherwise calls translateText, leaving the result in outputText. Its
 * post-execute step writes that result to the output view and bumps translationCount, which
 * decides when an ad comes before a translation. onCreate loads an ad, reads the rated flag and
 * launch count from private preferences and builds the views. Back either offers the rate dialog
 * or records one more launch and finishes.
 */
package an.UzbekTranslate;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import ads.AdUnit;
import ads.AdManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class StartTranslator extends Activity {
	/**
	 * Set once any translation, from the network or a cache, produces non-empty text. It is one of
	 * the conditions for offering the rate dialog on Back.
	 */
	Boolean translated = false;
	/**
	 * Limits the rate dialog to one showing per activity instance, so a second Back press exits
	 * normally.
	 */
	Boolean rateDialogShown = false;
	String inputText = "";
	/**
	 * 0 when the last result came from the network, 4 when it came from a cache.
	 */
	int resultSource = 0;
	String pendingText = "";
	/**
	 * Becomes 1 once any translation task has finished.
	 */
	int hasResult = 0;
	/**
	 * Counts finished translation tasks in this instance. The click handlers use it to put an ad
	 * before every third translation once more than two have run.
	 */
	int translationCount = 0;
	/**
	 * Read from the "rated" preference. markRated writes 1 there, which stops the rate dialog on
	 * later launches.
	 */
	int ratedCount = 0;
	/**
	 * Launch counter from the "starts" preference. It is incremented only on exit, so the value
	 * read in onCreate counts earlier exits.
	 */
	int startCount = 0;
	Boolean exitPressed = false;
	/**
	 * Keyed by the raw input text. Only non-empty results are stored, so a failed lookup is
	 * retried on the next click.
	 */
	HashMap<String, String> uzbekToEnglishCache = new HashMap<String, String>();
	HashMap<String, String> englishToUzbekCache = new HashMap<String, String>();
	ArrayList<String> history = new ArrayList<String>();
	private AdManager interstitialAd;
	/**
	 * Static, so the one-minute ad throttle in onCreate spans every instance of this activity in
	 * the process. It starts at 0, so the first creation always qualifies.
	 */
	private static long lastAdTime;
	long lastClickTime;
	String outputText = "";
	Boolean active = true;
	String tempText = "";

	/**
	 * Sends fromLang, toLang and query as a form body and pulls the translated text out of the
	 * reply by string search rather than a JSON parser. query is appended as is, so callers pass
	 * it already URL-encoded. A non-200 status, a missing marker or any exception yields the empty
	 * string, which callers treat as failure. Blocks on network I/O, so call it off the main
	 * thread.
	 */
	public static String translateText(String query, String fromLang, String toLang) {
		String str_result = "";
		HttpURLConnection conn = null;
		try {
			// The endpoint can be overridden through the translate.url system property.
			URL url = new URL(System.getProperty("translate.url", "https://api-b2b.backenster.com/b1/api/v3/translate/"));
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			conn.setRequestProperty("authorization", "YOUR_API_KEY");
			conn.setDoOutput(true);
			conn.setDoInput(true);

			String str_parameters = 
					"from=" + fromLang + "&to=" + toLang
					+ "&text=" + query + "&platform=api";

			// The body must be written and closed before getResponseCode, which sends the request
			// and waits for the reply.
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(conn.getOutputStream(), "UTF-8"));

			writer.write(str_parameters);
			writer.flush();
			writer.close();

			Log.i("TRANSLATELOG","REQUEST INPUT: " + query);
			Log.i("TRANSLATELOG","REQUEST: [{\n\t\"Text\": \"" + query + "\"\n}]");
			Log.i("TRANSLATELOG","RESPONSE RESULT: " + conn.getResponseCode());
			// On any other status str_result stays empty, and the empty string is returned below.
			if(conn.getResponseCode() == HttpURLConnection.HTTP_OK)
			{
				Log.i("TRANSLATELOG","RESPONSE RESULT: " + conn.getResponseCode());
				BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
				String line;
				StringBuffer response = new StringBuffer(); 

				while((line = in.readLine()) != null) {
					response.append(line);
				}
				in.close();
				str_result += response;
			}
			Log.i("TRANSLATELOG","RESPONSE: " + str_result);
			Log.i("TRANSLATELOG","RESPONSE: NEXT");

			// a response without a result, or one that fails to parse, gives the empty string
			if(str_result.indexOf("result\":\"") < 0)
			{
				return "";
			}
			// Skips the 9 characters of the marker result":" and cuts at the next "}. For a reply
			// {"result":"Hello"} the tail is Hello"}, giving Hello. With no closing "} the index
			// is -1, substring throws, and the catch returns the empty string.
			String str_tail = str_result.substring(str_result.indexOf("result\":\"")+9, str_result.length());
			Log.i("TRANSLATELOG","RESPONSE3: " + str_tail);
			str_result = str_tail.substring(0, str_tail.indexOf("\"}"));
			// Turns the two-character escape backslash-n into a real line break; other escapes are
			// left as they are.
			str_result = str_result.replace("\\n", "\n");
			Log.i("TRANSLATELOG","RESPONSE3: " + str_result);
		}catch(Exception e) {
			str_result = "";
		}finally {
			if(conn != null) conn.disconnect();
		}
		
		return str_result;
	}

	/**
	 * Runs on the task's background thread and returns a cached result if one exists. Otherwise it
	 * URL-encodes the input and asks translateText for Uzbek to English. The result stays in
	 * outputText for onPostExecute to display.
	 */
	public void translateUzbekToEnglish()
	{
		inputText = ((TextView) findViewById(R.id.input)).getText().toString();
		if(inputText == null)
		{
			inputText = "";
		}
		outputText = "";

		resultSource = 0;
		
		Log.i("TRANSLATE", inputText);
		if(!uzbekToEnglishCache.containsKey(inputText))
		{
			// Encoded here because translateText concatenates the query straight into the form
			// body. For example, a space becomes + and & becomes %26, so the text cannot split
			// into extra form fields.
			String query = URLEncoder.encode(inputText);

			Log.i("TRANSLATELOG", "MYTRANSLATE START");
			String str_mytrans = "";
			Log.i("TRANSLATELOG", "MYTRANSLATE RESULT: " + str_mytrans);
			str_mytrans = translateText(query, "uz_UZ", "en_GB");
			Log.i("TRANSLATE", str_mytrans);
			outputText = str_mytrans;
			
			// Turns the HTML entities for an apostrophe and a double quote back into those
			// characters.
			outputText = outputText.replaceAll("&#39;", "'");
			outputText = outputText.replaceAll("&quot;", "\"");
			
			Log.i("TRANSLATELOG", "TRANSLATE RESULT: " + outputText);

			// The check uses the raw reply, so an empty result is neither cached nor counted as a
			// translation.
			if(str_mytrans.length() > 0)
			{
				uzbekToEnglishCache.put(inputText, outputText);
				translated = true;
			}
		}
		else
		{
			Log.i("Trans: ", "Cache");
			outputText = uzbekToEnglishCache.get(inputText);
			if(outputText.length() > 0)
			{
				translated = true;
			}
			resultSource = 4;
		}
	}

	final int speechRequestCode = 100;
	String lastQuery = "", lastResult = "";

	/**
	 * Asks the system speech recognizer for free-form speech in the device locale. The text comes
	 * back through onActivityResult under speechRequestCode.
	 */
	public void startVoiceInput()
	{
		// create an intent with ActionRecognizeSpeech action
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

		// set language model, language and prompt for the recognizer
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault());
		intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Record");

		try 
		{
			startActivityForResult(intent, speechRequestCode);
		}
		catch(ActivityNotFoundException a) 
		{
			// Shown when no activity on the device can handle the recognizer intent.
			Toast toast = Toast.makeText(getApplicationContext(), "Speech not supported", Toast.LENGTH_SHORT);
			toast.show();
		}
	}

	/**
	 * Stores rated=1 in this activity's private preferences; loadPreferences reads it into
	 * ratedCount on the next launch.
	 */
	public void markRated()
	{
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		SharedPreferences.Editor prefEditor= prefs.edit();
		prefEditor.putInt("rated", 1);
		prefEditor.apply();
	}

	/**
	 * Re-reads the stored count rather than trusting startCount, adds one, and writes it back
	 * asynchronously with apply.
	 */
	public void incrementStarts()
	{
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		startCount = prefs.getInt("starts", 0);
		startCount++;

		SharedPreferences.Editor prefEditor= prefs.edit();
		prefEditor.putInt("starts", startCount);
		prefEditor.apply();
	}

	/**
	 * Shows the current interstitial, then loads a new one for the next call. If show throws, the
	 * exception is swallowed and no reload happens.
	 */
	public void showAd()
	{
		try {
			interstitialAd.show(this);
			interstitialAd = AdManager.builder().unit(AdUnit.interstitial).load(this);
		} catch (Exception ex) {
		}
	}
	
	/**
	 * Opens a store listing through a market URI. Failures, such as no app handling the URI, are
	 * ignored.
	 */
	public void openProVersion()
	{
		try
		{
			Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(
					Uri.parse("market://details?id=com.gkapps.translate.uzen.pro"));
			startActivity(goToMarket); 
		}
		catch(Exception e)
		{
			
		}
	}
	
	/**
	 * YES stores the rated flag and opens the store page but leaves the activity running. NO
	 * counts this launch and finishes, as a normal Back would.
	 */
	public void showRateDialog()
	{
		rateDialogShown = true;
		
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Rate this App!");
		alert.setPositiveButton("YES", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
	    	markRated();

	    	try
	    	{
	    		Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(
				Uri.parse("market://details?id=an.UzbekTranslate"));
	    		startActivity(goToMarket); 
	    	}
	    	catch(Exception e)
	    	{
	    	}
		  }
		});

		alert.setNegativeButton("NO", new DialogInterface.OnClickListener() {
		  public void onClick(DialogInterface dialog, int whichButton) {
		    // Canceled.
			  incrementStarts();
			  StartTranslator.this.finish();
		  }
		});
		
		alert.setIcon(R.drawable.ic_launcher_uzbek_icon);
		
		alert.show();
	}

	public void initialize()
	{
		setupViews();
	}

	/**
	 * Runs translateUzbekToEnglish off the main thread. The English button is disabled and
	 * relabelled while the task runs, then restored afterwards.
	 */
	private class TranslateEnglishTask extends AsyncTask<Void, Void, Void>
	{
		/** Progress dialog; created but never shown. */
		private ProgressDialog progressDialog;

		public TranslateEnglishTask() 
		{
			progressDialog = new ProgressDialog(StartTranslator.this);
		}

		@Override
		protected void onPreExecute() 
		{
			((Button) findViewById(R.id.english)).setEnabled(false);
			((Button) findViewById(R.id.english)).setText(getResources().getString(R.string.trans_name));
		}

		@Override
		protected Void doInBackground(Void... arg0) 
		{
			try
			{
				// Exceptions are swallowed, so a failure still reaches onPostExecute, which shows
				// outputText as the method left it.
				translateUzbekToEnglish();
			}catch(Exception e){}
			return null;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}

		@Override
		protected void onPostExecute(Void result) 
		{
			Log.i("TRANSLATE", "exec");

			((Button) findViewById(R.id.english)).setEnabled(true);
			((Button) findViewById(R.id.english)).setText(getResources().getString(R.string.eng_name));
			((TextView) findViewById(R.id.output)).setText(outputText);

			// Counted even when the translation failed or came from the cache.
			translationCount++;
			hasResult = 1;
		}
	}

	/**
	 * Mirror of the English task for the Uzbek button, running translateEnglishToUzbek.
	 */
	private class TranslateUzbekTask extends AsyncTask<Void, Void, Void>
	{
		/** Progress dialog; created but never shown. */
		private ProgressDialog progressDialog;

		public TranslateUzbekTask() 
		{
			progressDialog = new ProgressDialog(StartTranslator.this);
		}

		@Override
		protected void onPreExecute() 
		{
			((Button) findViewById(R.id.uzbek)).setEnabled(false);
			((Button) findViewById(R.id.uzbek)).setText(getResources().getString(R.string.trans_name));
		}

		@Override
		protected Void doInBackground(Void... arg0) 
		{
			try
			{
				translateEnglishToUzbek();
			}catch(Exception e){}
			return null;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}

		@Override
		protected void onPostExecute(Void result) 
		{
			((Button) findViewById(R.id.uzbek)).setEnabled(true);
			((Button) findViewById(R.id.uzbek)).setText(getResources().getString(R.string.rus_name));
			((TextView) findViewById(R.id.output)).setText(outputText);

			translationCount++;
			hasResult = 1;
		}
	}

	/**
	 * Inflates the layout and wires both buttons. setContentView must come first, or findViewById
	 * finds none of the views.
	 */
	public void setupViews()
	{
		setContentView(R.layout.main);

		this.getActionBar().setDisplayShowTitleEnabled(false);
		this.getActionBar().setDisplayShowHomeEnabled(true);

		Button englishButton = findViewById(R.id.english);
		englishButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				lastClickTime = System.currentTimeMillis();

				try
				{
					// There is no ad for the first three translations. After that an ad is shown
					// whenever the finished count is a multiple of 3, for example at counts 3, 6
					// and 9. The translation is started in both branches.
					if(translationCount <= 2 || translationCount % 3 != 0)
					{
						new TranslateEnglishTask().execute();
					}
					else
					{
						showAd();
						new TranslateEnglishTask().execute();
					}
				}catch(Exception e)
				{
				}
			}
		});

		Button uzbekButton = findViewById(R.id.uzbek);
		uzbekButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				lastClickTime = System.currentTimeMillis();

				try
				{
					if(translationCount <= 2 || translationCount % 3 != 0)
					{
						new TranslateUzbekTask().execute();
					}
					else
					{
						showAd();
						new TranslateUzbekTask().execute();
					}
				}catch(Exception e)
				{
				}
			}
		});

		((TextView) findViewById(R.id.output)).setTextIsSelectable(true);
	}

	/**
	 * Same flow as translateUzbekToEnglish, with its own cache and the language pair reversed.
	 */
	public void translateEnglishToUzbek()
	{
		inputText = ((TextView) findViewById(R.id.input)).getText().toString();
		if(inputText == null)
		{
			inputText = "";
		}
		outputText = "";

		resultSource = 0;

		Log.i("TRANSLATE", inputText);
		if(!englishToUzbekCache.containsKey(inputText))
		{
			String query = URLEncoder.encode(inputText);

			Log.i("TRANSLATELOG", "MYTRANSLATE START");
			String str_mytrans = "";
			Log.i("TRANSLATELOG", "MYTRANSLATE RESULT: " + str_mytrans);
			str_mytrans = translateText(query, "en_GB", "uz_UZ");
			
			outputText = str_mytrans;
			
			outputText = outputText.replaceAll("&#39;", "'");
			outputText = outputText.replaceAll("&quot;", "\"");
			
			Log.i("TRANSLATELOG", "TRANSLATE RESULT: " + outputText);

			if(str_mytrans.length() > 0)
			{
				englishToUzbekCache.put(inputText, outputText);
				translated = true;
			}
		}
		else
		{
			Log.i("Trans: ", "Cache");
			outputText = englishToUzbekCache.get(inputText);
			if(outputText.length() > 0)
			{
				translated = true;
			}
			resultSource = 4;
		}
	}

	/**
	 * Called once from onCreate; both counters default to 0 when never stored.
	 */
	public void loadPreferences()
	{
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		ratedCount = prefs.getInt("rated", 0);
		startCount = prefs.getInt("starts", 0);

		Log.i("Prefs Rated start: ", "" + ratedCount);
		Log.i("Prefs Starts", "" + startCount);
	}


	/**
	 * Only results for speechRequestCode are handled here.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Check which request we're responding to
		if(requestCode == speechRequestCode) 
		{
			// Make sure the request was successful
			if(resultCode == RESULT_OK) 
			{
				if(data != null)
				{
					// The list of results
					ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
					// The first entry in the list will be the best
					String text = results.get(0);

					// add it to input
					((TextView) findViewById(R.id.input)).setText(text);
				}
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		// The dialog is offered only when the user never rated, a translation has succeeded, the
		// dialog has not been shown in this instance, and the stored launch count is a multiple of
		// 20, such as 0, 20 or 40. Otherwise the launch is counted and the activity closes.
		if(ratedCount == 0 && translated == true && startCount % 20 == 0 && rateDialogShown == false)
		{
			showRateDialog();
		}
		else
		{
			incrementStarts();
			this.finish();
		}

		exitPressed = true;
	}

	/**
	 * Loads an interstitial and shows one at most once a minute across instances. It then reads
	 * preferences and builds the views. Preference errors are ignored, so the counters keep their
	 * defaults of 0.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		try {
			interstitialAd = AdManager.builder().unit(AdUnit.interstitial).load(this);
		} catch (Exception ex) {
		}

		Log.i("TRANSAPP", "AD TIME DIFF" + (System.currentTimeMillis() - lastAdTime));
		// 60*1000 is one minute in milliseconds. The timestamp is updated before showing, so a
		// failed show still starts a new minute.
		if(System.currentTimeMillis() - lastAdTime > 60*1000)
		{
			lastAdTime = System.currentTimeMillis();
			showAd();
		}

		try
		{
			loadPreferences();
		}
		catch(Exception e)
		{

		}

		initialize();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// Handle item selection
		switch(item.getItemId()) 
		{
		case R.id.action_pro:
			openProVersion();
			return(true);
		case R.id.action_voice:
			startVoiceInput();
			return(true);
		// Shares the most recent translation as plain text; before any translation this is the
		// empty string.
		case R.id.action_share:
			Intent shareIntent = new Intent();
			shareIntent.setAction(Intent.ACTION_SEND);
			shareIntent.putExtra(Intent.EXTRA_TEXT, outputText);
			shareIntent.setType("text/plain");
			startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.action_share)));
			return(true);
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onStart() 
	{
		super.onStart();
	}

	/**
	 * Both lifecycle overrides only defer to Activity; no state is saved or released here.
	 */
	@Override
	protected void onStop() 
	{
		super.onStop();
	}
}
