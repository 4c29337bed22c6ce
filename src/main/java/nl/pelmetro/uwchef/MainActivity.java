/*
 * Runs the app's one screen: a TabHost with three tabs, holding an ordering WebView, an app
 * WebView and a list of pushed messages. On creation it reads an optional deep-link target, builds
 * the tabs, loads unexpired messages from SQLite into mMessages and, if a connection exists,
 * fetches restaurant JSON whose "site" and "app" URLs load the two WebViews. New messages arrive
 * through extras on the launching intent or through a local broadcast while the activity is
 * started. Both paths go through addMessage, which skips text already in mMessages, inserts a row
 * and reloads the list from the database. mMessages is shared state: setupMessages fills it, and
 * messageExists and MessagesAdapter read it.
 */
package nl.pelmetro.uwchef;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import nl.pelmetro.uwchef.MessagesContract.MessageEntry;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    public ListView lv;
    public MessagesAdapter messagesAdapter;
    private ProgressBar mSpinner;
    private RequestQueue mRequestQueue;
    private WebView mAppWebview;
    private WebView mOrderWebview;
    private TabHost mTabHost;
    private String mRestaurantUrl;
    private String mRedirectUrl;
    private TextView mNoMessagesNotification;
    private TextView mNoInternetNotification;
    private TextView mNoInternetNotification2;
    /**
     * Texts of the unexpired messages, newest first, rebuilt by setupMessages. The adapter reads
     * its rows straight from this list, so the list must be refilled before the adapter is
     * notified.
     */
    public List<String> mMessages;
    /**
     * Set only when the activity starts with ACTION_VIEW. The redirect is then used only if
     * isRestaurantUrl accepts mRedirectUrl.
     */
    private Boolean mShouldRedirect = false;

    /**
     * Counts long presses on the app WebView and goes back to zero after the third.
     */
    protected int tapped = 0;
    protected Long lastTimeTapped;

    /**
     * Receives the "NewMessagData" broadcast sent by MyFirebaseMessagingService. It is registered
     * in onStart and removed in onStop, so a message pushed while the activity is stopped reaches
     * it only through the notification's intent.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            addMessage(intent.getExtras().getString("message"), intent.getExtras().getString("expire"));
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mMessages = new ArrayList<String>();
        mSpinner=findViewById(R.id.spinner);
        mRequestQueue = MySingleton.getInstance(getApplicationContext()).getRequestQueue();

        // When opened through a deep link, redirect the order tab to the given url.
        Intent intent = getIntent();
        String action = intent.getAction();
        if (Intent.ACTION_VIEW.equals(action)) {
            Uri data = Uri.parse(intent.getDataString());
            mRedirectUrl = data.getQueryParameter("GoToUrl");
            // This is set even when the link has no GoToUrl parameter. The null mRedirectUrl is
            // then rejected by isRestaurantUrl, and the site URL is loaded instead.
            mShouldRedirect = true;
        }

        // Must run before setupMessages and addMessage, because buildMessagesTabView creates the
        // list view and adapter that updateListView refreshes.
        buildTabHost();

        // Loads mMessages first, so the addMessage call below can detect a message that is already
        // stored.
        setupMessages();

        // Only this check shows the no-internet notices; a request that fails later is just
        // logged.
        if (checkConnection()) {
            getRestaurantData();
        } else {
            displayNoInternetMessage();
        }

        // Opened from a notification: show the messages tab and store the message
        if (intent.getExtras() != null && intent.hasExtra("message")) {
            // The tag matches the third tab spec added in buildTabHost.
            mTabHost.setCurrentTabByTag("Berichten");
            addMessage(intent.getExtras().getString("message"), intent.getExtras().getString("expire"));
        }
    }

    protected boolean checkConnection()
    {
            return DetectConnection.checkInternetConnection(this);
    }

    protected void displayNoInternetMessage() {
        mNoInternetNotification = findViewById(R.id.no_internet_notification);
        mNoInternetNotification2 = findViewById(R.id.no_internet_notification_2);
        mNoInternetNotification.setVisibility(View.VISIBLE );
        mNoInternetNotification2.setVisibility(View.VISIBLE );
    }

    protected void buildTabHost() {
        mTabHost = findViewById(R.id.tabHost);
        mTabHost.setup();

        // Tags identify tabs for setCurrentTabByTag, and indicators are the visible labels. The
        // second tab's tag and label differ.
        TabHost.TabSpec tabSpec = mTabHost.newTabSpec("Bestellen");
        tabSpec.setContent(R.id.tab_order);
        tabSpec.setIndicator("Bestellen");
        mTabHost.addTab(tabSpec);

        tabSpec = mTabHost.newTabSpec("Instellingen");
        tabSpec.setContent(R.id.tab_app);
        tabSpec.setIndicator("App");
        mTabHost.addTab(tabSpec);

        tabSpec = mTabHost.newTabSpec("Berichten");
        tabSpec.setContent(R.id.tab_messages);
        tabSpec.setIndicator("Berichten");
        mTabHost.addTab(tabSpec);

        buildMessagesTabView();
    }

    protected void getRestaurantData() {
        // The request URL is the data URL resource with the restaurant name appended.
        String url =  getString(R.string.app_restaurant_data_url) + getString(R.string.app_restaurant_name);
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // The response must be a JSON object with string fields "site" and
                            // "app". A missing "site" leaves both WebViews unloaded, and a missing
                            // "app" leaves only the app WebView unloaded; the JSONException is
                            // just logged.
                            JSONObject appdata = new JSONObject(response);

                            mRestaurantUrl = appdata.getString("site");
                            // The deep-link target replaces the site only if its host is the
                            // site's host or a subdomain of it.
                            if (mShouldRedirect && isRestaurantUrl(mRedirectUrl, mRestaurantUrl)) {
                                setupOrderWebview(mRedirectUrl);
                            } else {
                                setupOrderWebview(mRestaurantUrl);
                            }

                            setupAppWebview(appdata.getString("app"));

                        } catch (JSONException e) {
                            Log.d("APP", e.toString());
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("APP", error.toString());
            }
        });

        MySingleton.getInstance(this).addToRequestQueue(stringRequest);
    }

    private boolean isRestaurantUrl(String url, String site) {
        if (url == null || site == null) {
            return false;
        }
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        String host = uri.getHost();
        String siteHost = Uri.parse(site).getHost();
        if (scheme == null || host == null || siteHost == null) {
            return false;
        }
        if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
            return false;
        }
        host = host.toLowerCase(Locale.ROOT);
        siteHost = siteHost.toLowerCase(Locale.ROOT);
        return host.equals(siteHost) || host.endsWith("." + siteHost);
    }

    public void setupOrderWebview(String url) {
        try {
            mOrderWebview = findViewById(R.id.order_webview);
            mOrderWebview.loadUrl(url);
            mOrderWebview.getSettings().setJavaScriptEnabled(true);
            // Both overloads route to handleUri. The WebResourceRequest one is called on API 24
            // and up, and the String one on older versions.
            mOrderWebview.setWebViewClient(new WebViewClient() {
                @TargetApi(Build.VERSION_CODES.N)
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    return handleUri(request.getUrl());
                }
                @SuppressWarnings("deprecation")
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    return handleUri(Uri.parse(url));
                }
                // Returns true when the link has been handed to another app, which stops the
                // WebView from loading it. Returning false lets the WebView load it itself.
                private boolean handleUri(Uri uri) {
                    boolean returnVal = false;
                    String host = uri.getHost();

                    // Links outside the restaurant site (or without a host) open externally
                    if (mRestaurantUrl != null && (host == null || !mRestaurantUrl.contains(host))) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            // Don't open activity if the activity is already open in background.
                            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            returnVal = true;
                    }
                    return returnVal;
                }
            });
        } catch (Exception e) {
            Log.d("APP", e.toString());
        }
    }

    public void setupAppWebview(String url) {
        try {
            mAppWebview = findViewById(R.id.app_webview);
            mAppWebview.loadUrl(url);
            mAppWebview.getSettings().setJavaScriptEnabled(true);
            mAppWebview.setWebViewClient(new WebViewClient() {

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    // The spinner is shown for each page load in the app WebView and hidden again
                    // when that page finishes.
                    mSpinner.setVisibility(View.VISIBLE);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    mSpinner.setVisibility(View.GONE);
                }
            });
        } catch (Exception e) {
            Log.d("APP", e.getMessage());
        }

        // Every third long press shows the current Firebase instance ID token in a toast.
        // Returning true consumes the press.
        mAppWebview.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {

                tapped++;

                if (tapped == 3) {
                    Toast.makeText(getApplicationContext(), "token: " + FirebaseInstanceId.getInstance().getToken(), Toast.LENGTH_LONG ).show();
                    tapped = 0;
                }

                return true;
            }
        });
    }

    protected void buildMessagesTabView() {
        lv = findViewById(R.id.messages_list_view);
        messagesAdapter = new MessagesAdapter(this);
        lv.setAdapter(messagesAdapter);
    }

    @Override
    public void onBackPressed() {
        // Back steps through the app WebView's history first; the order WebView's history is not
        // checked.
        if(mAppWebview != null && mAppWebview.canGoBack()) {
            mAppWebview.goBack();
        } else {
            super.onBackPressed();
        }
    }

    public void setupMessages() {

        mNoMessagesNotification = findViewById(R.id.no_messages_notification);

        // Cleared first, so each call reflects only what is in the database now.
        mMessages.clear();

        MessagesDBHelper mDBHelper = new MessagesDBHelper(this);
        SQLiteDatabase db = mDBHelper.getReadableDatabase();

        // SQLite's date('now') gives the current UTC date as YYYY-MM-DD text, and rows whose
        // expire is greater are kept. An expire equal to today's date is not strictly greater, so
        // it is left out. Sorting by id in descending order puts the newest insert first.
        String selectQuery = "SELECT * FROM " + MessageEntry.TABLE_NAME + " WHERE " + MessageEntry.COLUMN_NAME_EXPIRE + " > date('now') ORDER BY " + MessageEntry.COLUMN_NAME_ID + " DESC";
        Cursor cursor = db.rawQuery(selectQuery, null);

        while (cursor.moveToNext()) {
            String message = cursor.getString(cursor.getColumnIndex(MessageEntry.COLUMN_NAME_MESSAGE));
            mMessages.add(message);
        }

        cursor.close();
        mDBHelper.close();

        // The empty-list notice is visible only when no unexpired row was loaded.
        if (mMessages.size() > 0) {
            mNoMessagesNotification.setVisibility( View.GONE );
        } else {
            mNoMessagesNotification.setVisibility( View.VISIBLE );
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Register the local broadcaster
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("NewMessagData"));
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unregister the local broadcaster
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    }

    /**
     * The duplicate check covers only unexpired messages, so a text whose earlier row has expired
     * is inserted again. The expire value is stored as received. Because the list is then reloaded
     * from the database, a message whose expire is not after today is inserted but never shown.
     */
    protected void addMessage(String message, String expire) {

        if (!messageExists(message)) {

            MessagesDBHelper mDBHelper = new MessagesDBHelper(getApplicationContext());
            SQLiteDatabase db = mDBHelper.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put(MessageEntry.COLUMN_NAME_MESSAGE, message);
            values.put(MessageEntry.COLUMN_NAME_EXPIRE, expire);

            db.insert(MessageEntry.TABLE_NAME, null, values);
            mDBHelper.close();

            // Create new list view
            updateListView();

        }
    }

    /**
     * An exact, case-sensitive match against the loaded list, found by a linear scan.
     */
    protected boolean messageExists(String message) {
        for (String exMessage : mMessages) {
            if (exMessage.equals(message)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reloads mMessages, tells the adapter its data changed and reattaches it, so the list redraws
     * from the new contents.
     */
    protected void updateListView() {
        setupMessages();
        messagesAdapter.notifyDataSetInvalidated();
        messagesAdapter.notifyDataSetChanged();
        lv.setAdapter(messagesAdapter);
        lv.refreshDrawableState();
    }

    /**
     * Finishes and relaunches with the same intent, so onCreate runs again on the original
     * deep-link data or notification extras.
     */
    public void restartActivity(View v) {
        Intent intent = getIntent();
        finish();
        startActivity(intent);
    }

    /* CUSTOM MESSAGE LIST ADAPTER */
    public class MessagesAdapter extends BaseAdapter {
        /**
         * Used only to get the layout inflater. Rows come from the enclosing activity's mMessages,
         * so the adapter keeps no copy of its own.
         */
        private Context context;

        public MessagesAdapter(Context c) {
            context = c;
        }

        public int getCount() {
            return mMessages.size();
        }

        public Object getItem(int position) {
            return mMessages.get(position);
        }

        public long getItemId(int position) {
            // Every row reports id 0.
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {
            View view;
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A recycled row view is reused, and only its text is replaced.
            if (convertView == null) {
                // get cell layout
                view = inflater.inflate(R.layout.message_cell, null);
            } else {
                view = convertView;
            }
            TextView tv = view.findViewById(R.id.message_title);
            tv.setText(mMessages.get(position));
            return view;
        }
    }

}
