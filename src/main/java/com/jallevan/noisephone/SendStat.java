/*
 * Fetches one promotional message for this app and the device language, builds a dialog for it and
 * reports button presses to a stats endpoint. requestData starts a GET whose JSON reply fills the
 * window fields and statId, and an image download then builds windowDialog from those fields.
 * showAD later posts a runnable that shows and styles that dialog. Both buttons send a stat and
 * call requestData again, so each answer queues the next message. All state passes through
 * instance fields between AsyncTask callbacks, so the runnable shows nothing until a reply has
 * arrived and the dialog has been built.
 */
package com.jallevan.noisephone;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendStat {
    private static String TAG = "SendStat";
    /**
     * The base address is read from a system property with a built-in fallback; the stat and
     * request endpoints are derived from it once, at class load.
     */
    private static String LIST_URL  = System.getProperty("noisephone.ads.url", "https://ads.example/");
    private static String statUrl = LIST_URL + "stat.php";
    private static String requestUrl = LIST_URL + "tip.php";
    /**
     * Hex color strings, parsed by Color.parseColor when the buttons are styled.
     */
    private static String cancelButtonColor = "#ff796a";
    private static String okButtonColor = "#95dc72";
    private static String textButtonColor = "#ffffff";

    /**
     * An empty string means no value; showAD and the positive button test these fields with
     * equals("").
     */
    private String windowLink = "";
    private String windowText = "";
    private String imageLink = "";
    private String windowButtonYes = "";
    private String windowButtonNo = "";
    private String windowPackage = "";

    private Context myActivity;
    private AlertDialog windowDialog;
    private LinearLayout linearlayout;
    private TextView dialogText;
    private ImageView dialogIcons;

    private String packageName;
    private int sendId;
    private String sendButton;
    /**
     * Language code of the default locale, taken once in the constructor and sent with both the
     * request and the stats.
     */
    private String MY_LANG = "";
    /**
     * When true, sendInfo only logs the link and posts nothing.
     */
    private boolean debug = false;
    private int statId;

    /**
     * Sizes in pixels, converted from dp values in the constructor.
     */
    private float textButtonSize;
    private float imgSize;
    private float textSize;
    private float allMargins;

    /**
     * Created on the constructing thread, so the delayed dialog runnable runs on that thread's
     * looper.
     */
    final Handler dialogHdl = new Handler();

    /**
     * Shows the prebuilt dialog, then restyles its buttons; AlertDialog.getButton returns buttons
     * only after the dialog has been shown, so styling has to follow show().
     */
    final Runnable dialogUpdater = new Runnable() {
        public void run() {
            if (windowDialog != null) {
                windowDialog.show();

                Button cancelButton = windowDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                Button okButton = windowDialog.getButton(DialogInterface.BUTTON_POSITIVE);

                if(cancelButton != null) {
                    cancelButton.setBackgroundColor(Color.parseColor(cancelButtonColor));
                }
                cancelButton.setTextColor(Color.parseColor(textButtonColor));
                cancelButton.setTypeface(null, Typeface.BOLD);
                cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textButtonSize);
                if(okButton != null) {
                    okButton.setBackgroundColor(Color.parseColor(okButtonColor));
                }
                okButton.setTextColor(Color.parseColor(textButtonColor));
                okButton.setTypeface(null, Typeface.BOLD);
                okButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textButtonSize);
            }
        }
    };

    public SendStat(Context c) {
        myActivity = c;
        packageName = c.getPackageName();
        Locale loc = Locale.getDefault();
        MY_LANG = loc.getLanguage();
        // px is the pixel count of one dp, for example 2.0 at twice the base density, so a phone's
        // 90 dp image becomes 180 px.
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, myActivity.getResources().getDisplayMetrics());
        if(isTablet(myActivity)) {
            textButtonSize = 22;
            imgSize = 120;
            textSize = 20;
            allMargins = 15;
        } else {
            textButtonSize = 20;
            imgSize = 90;
            textSize = 18;
            allMargins = 5;
        }
        imgSize = imgSize * px;
        textSize = textSize * px;
        allMargins = allMargins * px;
        textButtonSize = textButtonSize * px;
    }

    //Request the ad data for this package and language
    public void requestData() {
        Log.d(TAG, "RequestLink: " + requestUrl + "?lang=" + MY_LANG + "&package=" + packageName );
        // The query carries the language and the package name, for example ?lang=en&package=
        // followed by the app's package.
        new RequestTask().execute(requestUrl + "?lang=" + MY_LANG + "&package=" + packageName);
    }

    //In debug mode no stats are sent
    public void setDebug(boolean setDebug) {
        debug = setDebug;
    }

    //Show the AD dialog after the given delay if there is AD data
    public void showAD(int timeout) {
        Log.d(TAG, "windowText: " + windowText);
        Log.d(TAG, "windowLink: " + windowLink);
        Log.d(TAG, "windowPackage: " + windowPackage);
        // Requires text plus either a link or a package, otherwise nothing is scheduled; timeout
        // is in milliseconds, as postDelayed expects.
        if(!windowText.equals("") && (!windowLink.equals("") || !windowPackage.equals(""))) {
            dialogHdl.postDelayed(dialogUpdater, timeout);
        }
    }

    //Send inf about view AD & user action
    public void sendInfo(String link, int id, String action)
    {
        // SendTask takes these fields when it is queued.
        sendId = id;
        sendButton = action;
        Log.d(TAG, link);
        if(!debug) {
            new SendTask().execute(link);
        }
    }

    public static boolean isTablet( Context context )
    {
        // Masks the size bits of screenLayout and compares them with LARGE, so both large and
        // xlarge screens count as tablets.
        return( ( context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK ) >= Configuration.SCREENLAYOUT_SIZE_LARGE );
    }

    /**
     * Posts one stat record: the ad id, show=1, the action name as a key set to 1, and the locale.
     */
    class SendTask extends AsyncTask<String, String, String> {
        /**
         * Field initializers copy sendId and sendButton when the task is constructed, so a later
         * sendInfo call cannot change what this task posts.
         */
        private final int id = sendId;
        private final String button = sendButton;

        @Override
        protected String doInBackground(String... uri) {
            DefaultHttpClient httpclient = new DefaultHttpClient();
            HttpResponse response;
            String responseString = "";
            HttpPost httppost = new HttpPost(uri[0]);
            try {
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("id", String.valueOf(id)));
                nameValuePairs.add(new BasicNameValuePair("show", "1"));
                // The action string becomes the parameter name, for example click_yes=1.
                nameValuePairs.add(new BasicNameValuePair(button, "1"));
                nameValuePairs.add(new BasicNameValuePair("locale", MY_LANG));
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                response = httpclient.execute(httppost);
                // Protocol and I/O errors are swallowed, leaving the empty string as the result,
                // which onPostExecute just logs.
                responseString = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
            } catch (ClientProtocolException e) {
            } catch (IOException e) {
            }
            return responseString;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            Log.d(TAG, result);
        }
    }

    /**
     * Downloads the ad image, then builds the dialog on the UI thread without showing it; showing
     * is left to dialogUpdater.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

        protected Bitmap doInBackground(String... urls) {
            String imageUrl = urls[0];
            Bitmap icon = null;
            try {
                // On any failure icon stays null and the error message is logged.
                InputStream in = new URL(imageUrl).openStream();
                icon = BitmapFactory.decodeStream(in);
                in.close();
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            return icon;
        }

        protected void onPostExecute(Bitmap result) {
            BitmapDrawable dialogIcon = new BitmapDrawable(result);
            AlertDialog.Builder windowDialogBuilder = new AlertDialog.Builder(myActivity);
            linearlayout = new LinearLayout(myActivity);
            LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // The row fills the dialog's width; the icon is a fixed imgSize square, and the icon
            // and text share the row by weights 0.2 and 0.8, each with allMargins on every side.
            ll.weight = 1;
            linearlayout.setLayoutParams(ll);
            dialogIcons = new ImageView(myActivity);
            dialogIcons.setScaleType(ImageView.ScaleType.FIT_START);
            LinearLayout.LayoutParams di = new LinearLayout.LayoutParams((int) imgSize, (int) imgSize);
            di.setMargins((int) allMargins, (int) allMargins, (int) allMargins, (int) allMargins);
            di.weight = 0.2f;
            dialogIcons.setLayoutParams(di);
            dialogText = new TextView(myActivity);
            dialogText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            LinearLayout.LayoutParams dt = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            dt.setMargins((int) allMargins, (int) allMargins, (int) allMargins, (int) allMargins);
            dt.weight = 0.8f;
            dialogText.setLayoutParams(dt);
            linearlayout.addView(dialogIcons);
            linearlayout.addView(dialogText);
            windowDialogBuilder.setView(linearlayout);
            dialogIcons.setImageDrawable(dialogIcon);
            dialogText.setText(windowText);

            // The positive press records the click, then opens the store page for windowPackage if
            // one is set (falling back to the web store page when no app handles the market URI),
            // else opens windowLink, else just closes the dialog.
            windowDialogBuilder.setPositiveButton(windowButtonYes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    //send stat
                    sendInfo(statUrl, statId, "click_yes");
                    if(!windowPackage.equals("")) {
                        try {
                            myActivity.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + windowPackage)));
                        } catch (ActivityNotFoundException anfe) {
                            myActivity.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id=" + windowPackage)));
                        }
                    } else {
                        if(!windowLink.equals("")) {
                            myActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(windowLink)));
                        } else {
                            dialog.cancel();
                        }
                    }
                    // Clearing windowText makes showAD skip until a new reply fills it again;
                    // requestData then fetches the next message.
                    windowText = "";
                    requestData();
                }
            }).setNegativeButton(windowButtonNo, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // The negative press closes the dialog, records the refusal and fetches the
                    // next message the same way.
                    dialog.cancel();
                    // send stat
                    sendInfo(statUrl, statId, "click_no");
                    windowText = "";
                    requestData();
                }
            }).setCancelable(false);
            // dialogUpdater shows whichever dialog this field holds when it runs.
            windowDialog = windowDialogBuilder.create();
        }
    }

    /**
     * GETs the message list; a non-200 status closes the body and, like a network error, leaves an
     * empty result.
     */
    class RequestTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... uri) {
            DefaultHttpClient httpclient = new DefaultHttpClient();
            HttpResponse response;
            String responseString = "";
            try {
                response = httpclient.execute(new HttpGet(uri[0]));
                StatusLine statusLine = response.getStatusLine();
                if(statusLine.getStatusCode() == HttpStatus.SC_OK) {
                    responseString = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);

                } else {
                    //Closes the connection.
                    response.getEntity().getContent().close();
                    // Caught by the IOException handler below, so a non-OK response ends as an
                    // empty string.
                    throw new IOException(statusLine.getReasonPhrase());
                }
            } catch (ClientProtocolException e) {

            } catch (IOException e) {

            }
            return responseString;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            JSONObject jObject;
            try {
                // Only the first array element is used and every key is required; empty or bad
                // JSON, or a missing key, stops parsing there, and the remaining fields keep their
                // previous values.
                jObject =  new JSONArray(result).getJSONObject(0);
                windowLink = jObject.getString("link");
                windowText = jObject.getString("text");
                imageLink = jObject.getString("image");
                windowButtonYes = jObject.getString("button_yes");
                windowButtonNo = jObject.getString("button_no");
                // The id arrives as a string and is parsed into an int.
                statId = Integer.valueOf(jObject.getString("id"));
                windowPackage = jObject.getString("pkg");
                // check Empty
                if(windowText.length() == 0 ) {
                    windowText = "";
                }
                if(windowLink.length() == 0) {
                    windowLink = "";
                }
                if(windowPackage.length() == 0) {
                    windowPackage = "";
                }
            } catch (JSONException e) {
            }

            // The image download runs even when parsing failed, using whatever imageLink holds,
            // and that task builds a new dialog.
            new DownloadImageTask().execute(imageLink);
        }
    }

}
