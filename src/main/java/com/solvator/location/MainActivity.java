/*
 * Drives the single screen of a location-sharing app. It asks for location permissions, starts and
 * stops tracking, and builds share, copy and view links from either a device identifier or a
 * user-entered tag kept by AppUtil. Starting tracking runs TrackLocationService as a foreground
 * service and schedules a persisted job with id 5 for TrackLocationJobService. Stopping undoes
 * both and clears the tracking flag in AppUtil, which setButtonBackground and the toolbar icon
 * read to decide what to show. Permission results raise permissionCode from 0, and a reset dialog
 * can ask the server to drop the identifier, after which a new one is generated.
 */
package com.solvator.location;

import android.Manifest;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.Timer;

/**
 * No field holds tracking state; every handler asks AppUtil.isTracking, so the stored flag is the
 * single source for the button label, its colour and the toolbar icon.
 */
public class MainActivity extends AppCompatActivity {
    TrackLocationService trackLocationService;
    private InterstitialAd mInterstitialAd;
    private AdView mAdView;
    private Button btnStart;
    private PendingIntent pendingIntent;
    /**
     * Stays 0 until fine location is granted, becomes 1 when only foreground access is held, and
     * becomes 2 once background location is also granted; the start button checks only for 0, so 1
     * and 2 both allow tracking.
     */
    private int permissionCode = 0;
    private ServiceConnection locationServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };
    /**
     * Created in the reset request's onStart and dismissed in onSuccess or onFailure, so it is
     * only valid while a reset request is in flight.
     */
    private ProgressDialog dialog;
    private FirebaseAnalytics mFirebaseAnalytics;

    Timer timer = new Timer();
    /**
     * The two request codes let onRequestPermissionsResult tell the foreground batch apart from
     * the separate background-location request.
     */
    private final int REQUEST_CODE_ASK_PERMISSIONS = 123;
    private final int REQUEST_CODE_SENSITIVE_PERMISSIONS = 456;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Keeps the keyboard closed on launch; together with the tag field being non-focusable
        // until touched, the screen opens without the field grabbing input.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        MobileAds.initialize(this);
        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        mInterstitialAd.loadAd(new AdRequest.Builder().build());

        // Reloading after every close keeps an ad ready for the next time the No branch of
        // resetDialog checks isLoaded.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // Load the next interstitial.
                mInterstitialAd.loadAd(new AdRequest.Builder().build());
            }
        });

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Every link below appends getUDID, so an identifier is created here before any button can
        // build a link from an empty value.
        if (TextUtils.isEmpty(AppUtil.getUDID(getApplicationContext())))
            AppUtil.resetUDID(getApplicationContext());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(this.getResources().getColor(R.color.primary_dark));
        }

        btnStart = findViewById(R.id.btn_enable);
        JobScheduler jobScheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
        jobScheduler.getPendingJob(5);
        // Brings the stored flag in line with whether the service is really running, so a flag
        // left true after the service ended does not show STOP.
        if (AppUtil.isMyServiceRunning(getApplicationContext(), TrackLocationService.class)) {
            AppUtil.setTracking(getApplicationContext(), true);
        } else {
            AppUtil.setTracking(getApplicationContext(), false);
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        // The track icon is looked up only inside the toolbar, and its visibility follows the flag
        // that was just synced.
        if (null != toolbar) {
            setSupportActionBar(toolbar);
            toolbar.setLogo(R.drawable.ic_directions_run_white_24dp);
            trackIcon = toolbar.findViewById(R.id.track_icon);
            if (AppUtil.isTracking(getApplicationContext())) {
                showTrackIcon();
            } else {
                hideTrackIcon();
            }
        }
        // Must run after the flag sync above, because it reads the flag to choose between the red
        // STOP and green START styles.
        setButtonBackground();

        // Permissions are requested on every creation; the result arrives in
        // onRequestPermissionsResult, which sets permissionCode.
        requestpermissions();
        btnStart.setTypeface(getTypeFace(), Typeface.BOLD);

        btnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While permissionCode is 0, a tap asks for permissions again instead of toggling
                // tracking.
                if (permissionCode == 0) {
                    requestpermissions();
                } else {
                    Anim.runAlphaAnimation(MainActivity.this, v);

                    if (AppUtil.isTracking(getApplicationContext())) {
                        stopTrackingService();
                    } else {
                        // Location services are checked first and the internet second; either
                        // failure returns early, leaving tracking off and the stored flag
                        // unchanged.
                        if (!AppUtil.isLocationEnabled(getApplicationContext())) {
                            Toast.makeText(getApplicationContext(),
                                    "Location not found. Please check the location services of the device.",
                                    Toast.LENGTH_LONG).show();
                            return;
                        }
                        if (!AppUtil.isInternetConnected(getApplicationContext())) {
                            Toast.makeText(getApplicationContext(),
                                    "An Internet Connection not detected. Please check your internet connection settings and Try Again.",
                                    Toast.LENGTH_LONG).show();
                            return;
                        }
                        // The order is icon, service, job, flag, then button. setTracking must
                        // come before setButtonBackground, or the button would still show START
                        // after tracking begins.
                        showTrackIcon();
                        Intent trackLocationIntent = new Intent(getBaseContext(), TrackLocationService.class);
                        startForegroundService(trackLocationIntent);
                        startTrackingLocation();
                        AppUtil.setTracking(getApplicationContext(), true);
                        setButtonBackground();
                        Toast.makeText(MainActivity.this, getString(R.string.app_name) + ": Tracking On", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        Button btnSend = findViewById(R.id.btn_text);
        // Html.fromHtml turns the entity into a single character, which the typeface set on the
        // next line draws as the button's icon beside the text.
        btnSend.setText(Html.fromHtml("&#xf1e0; SHARE"));
        btnSend.setTypeface(getTypeFace(), Typeface.BOLD);
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getPackageName();

                Anim.runAlphaAnimation(MainActivity.this, v);

                // The shared text is the base link plus the current identifier; for an identifier
                // "abc", the message ends with the link path "/abc".
                followLocation("Follow my location using this link:\n" + "http://geo-portal.example/" + AppUtil.getUDID(getApplicationContext()));
            }
        });

        Button btnCopy = findViewById(R.id.btn_copy);
        btnCopy.setText(Html.fromHtml("&#xf0ea; COPY"));
        btnCopy.setTypeface(getTypeFace(), Typeface.BOLD);
        btnCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Anim.runAlphaAnimation(MainActivity.this, v);

                // Copies the same identifier link that the share button sends, so both reflect the
                // identifier as it is after any reset.
                copyText("http://geo-portal.example/" + AppUtil.getUDID(getApplicationContext()));
                Toast.makeText(getApplicationContext(), "Location URL copied to clipboard", Toast.LENGTH_SHORT).show();
            }
        });

        Button btnView = findViewById(R.id.btn_view);
        btnView.setText(Html.fromHtml("&#xf06e; VIEW"));
        btnView.setTypeface(getTypeFace(), Typeface.BOLD);
        btnView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Anim.runAlphaAnimation(MainActivity.this, v);
                // The link is handed to WebActivity through the "URL" extra rather than to an
                // external browser.
                String intentURL = "http://geo-portal.example/" + AppUtil.getUDID(getApplicationContext());
                Intent intent = new Intent(v.getContext(), WebActivity.class);
                intent.putExtra("URL", intentURL);
                startActivity(intent);
            }
        });

        Button btnSendTag = findViewById(R.id.btn_text_tag);
        btnSendTag.setText(Html.fromHtml("&#xf1e0; SHARE"));
        btnSendTag.setTypeface(getTypeFace(), Typeface.BOLD);
        btnSendTag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Anim.runAlphaAnimation(MainActivity.this, v);

                // Share tag
                if (TextUtils.isEmpty(AppUtil.getTag(getApplicationContext()))) {
                    Toast.makeText(getApplicationContext(), "Please enter some tag value.", Toast.LENGTH_SHORT).show();
                } else {
                    followLocation("Follow my location using this link:\n" + "http://geo-portal.example/*" + AppUtil.getTag(getApplicationContext()));
                }
            }
        });

        Button btnCopyTag = findViewById(R.id.btn_copy_tag);
        btnCopyTag.setText(Html.fromHtml("&#xf0ea; COPY"));
        btnCopyTag.setTypeface(getTypeFace(), Typeface.BOLD);
        btnCopyTag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Anim.runAlphaAnimation(MainActivity.this, v);

                // Uses the same empty-tag guard and "*" prefix as the tag share button, so copy
                // and share always produce the same link.
                if (TextUtils.isEmpty(AppUtil.getTag(getApplicationContext()))) {
                    Toast.makeText(getApplicationContext(), "Please enter some tag value.", Toast.LENGTH_SHORT).show();
                } else {
                    copyText("http://geo-portal.example/*" + AppUtil.getTag(getApplicationContext()));
                    Toast.makeText(getApplicationContext(), "Location URL copied to clipboard", Toast.LENGTH_SHORT).show();
                }
            }
        });

        Button btnViewTag = findViewById(R.id.btn_view_tag);
        btnViewTag.setText(Html.fromHtml("&#xf06e; VIEW"));
        btnViewTag.setTypeface(getTypeFace(), Typeface.BOLD);
        btnViewTag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Anim.runAlphaAnimation(MainActivity.this, v);
                // Uses the same guard as the other tag buttons; a non-empty tag opens the
                // "*"-prefixed link in WebActivity.
                if (TextUtils.isEmpty(AppUtil.getTag(getApplicationContext()))) {
                    Toast.makeText(getApplicationContext(), "Please enter some tag value.", Toast.LENGTH_SHORT).show();
                } else {
                    String intentURL = "http://geo-portal.example/*" + AppUtil.getTag(getApplicationContext());
                    Intent intent = new Intent(v.getContext(), WebActivity.class);
                    intent.putExtra("URL", intentURL);
                    startActivity(intent);
                }
            }
        });

        Button btnReset = findViewById(R.id.btn_reset);
        btnReset.setText(Html.fromHtml("&#xf021; RESET"));
        btnReset.setTypeface(getTypeFace(), Typeface.BOLD);
        btnReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Anim.runAlphaAnimation(MainActivity.this, v);
                resetDialog();
            }
        });

        final EditText etTag = findViewById(R.id.et_tag);
        // The field is non-focusable until the first touch, so the keyboard does not open on
        // launch; the touch listener below then turns focus on.
        etTag.setFocusable(false);
        etTag.setText(AppUtil.getTag(getApplicationContext()));
        etTag.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each change is saved at once, trimmed, so the tag buttons always use the latest
                // text without a save step; typing "  team " stores "team".
                AppUtil.setTag(getApplicationContext(), s.toString().trim());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        etTag.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                etTag.setFocusableInTouchMode(true);
                // Returning false leaves the touch unconsumed, so the field still handles it
                // normally and takes focus on that same touch.
                return false;
            }
        });
    }

    /**
     * Asks for the whole batch at once, but the result handler only inspects the first entry, fine
     * location.
     */
    public void requestpermissions() {
        ActivityCompat.requestPermissions(this, new String[] {
                        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.RECEIVE_BOOT_COMPLETED, Manifest.permission.INTERNET,
                        Manifest.permission.ACCESS_NETWORK_STATE },
                REQUEST_CODE_ASK_PERMISSIONS);
    }

    /**
     * On Android R and later, the message names the system's own label for the background option;
     * otherwise it uses fixed wording. Below Q, nothing is shown or requested.
     */
    public void requestSensitivePermissions() {
        String message = "This app collects location data to enable the sharing of the devices location, even when the app is closed or not in use.\n\n" +
                "In order to track and share your location while the app is closed or not in use, please turn the location permission to: " + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? getPackageManager().getBackgroundPermissionOptionLabel() : "allow all the time");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // When the system says a rationale is due, the explanation dialog comes first;
            // otherwise the background permission is requested straight away.
            if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                sensitivePermissionDialog( message );
            } else {
                requestBackgroundLocation();
            }
        }
    }

    public void requestBackgroundLocation() {
        // Background location is a separate permission only from Q onward, so older versions skip
        // the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.ACCESS_BACKGROUND_LOCATION },
                    REQUEST_CODE_SENSITIVE_PERMISSIONS);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ASK_PERMISSIONS:
                // If request is granted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    permissionCode = 1;
                    // If background location is already held, this jumps straight to 2; otherwise
                    // permissionCode stays at 1 and the background flow starts.
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                            != PackageManager.PERMISSION_GRANTED) {
                        requestSensitivePermissions();


                    } else {
                        permissionCode = 2;

                    }
                } else {
                    // if permission is denied.
                    Toast toast = Toast.makeText(this,
                            "Permissions Denied\b Please go to \"App Settings\"  in your phone settings menu and turn the location permission on to allow tracking of your location",
                            Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
                break;

            case REQUEST_CODE_SENSITIVE_PERMISSIONS:
                // Only a granted background request raises permissionCode to 2; a denial leaves it
                // at 1, so foreground tracking stays available.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    permissionCode = 2;
                } else {
                    Toast toast = Toast.makeText(this,
                            "Background location updates Denied\b Please go to \"App Settings\"  in your phone settings menu and turn the location permission to \"allow all the time\" to allow location tracking while the application is in the background",
                            Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
                break;
            default:
                // Results from any other request code are passed to the superclass handler.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * The dialog cannot be dismissed by tapping outside it; only "Go to Settings" triggers the
     * background request, and "Decline" leaves permissionCode unchanged.
     */
    public void sensitivePermissionDialog(String message) {
        AlertDialog.Builder alertDialogBuilder;
        // From Lollipop onward, the dialog uses the Material light alert theme; older versions get
        // the default builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            alertDialogBuilder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert);
        } else {
            alertDialogBuilder = new AlertDialog.Builder(this);
        }
        alertDialogBuilder.setMessage(message).setCancelable(false)
                .setPositiveButton("Go to Settings", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        requestBackgroundLocation();
                    }
                })
                .setNegativeButton("Decline", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialogBuilder.create().show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The settings menu item opens the reset confirmation rather than a settings screen; an
        // ActivityNotFoundException there ends in a toast instead of a crash.
        if (id == R.id.action_settings) {
            try {
                resetDialog();

            } catch (ActivityNotFoundException e) {
                Toast toast = Toast.makeText(this, "Can not reset history at this time. Please try again later", Toast.LENGTH_LONG);
                toast.show();
                e.printStackTrace();
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    AlertDialog alert;

    public void resetDialog() {
        AlertDialog.Builder alertDialogBuilder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            alertDialogBuilder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert);
        } else {
            alertDialogBuilder = new AlertDialog.Builder(this);
        }
        // "Yes" starts the server reset without showing an ad. "No" cancels the dialog and shows
        // the interstitial only if one has finished loading.
        alertDialogBuilder.setMessage("Are you sure you want to reset your tracking history?").setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        resetId();
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        if (mInterstitialAd.isLoaded()) {
                            mInterstitialAd.show();
                        } else {
                            Log.d("TAG", "The interstitial wasn't loaded yet.");
                        }
                    }
                });
        alertDialogBuilder.create().show();

    }

    /**
     * A chooser is always shown, so the user picks the target app even if a default for text
     * sharing exists.
     */
    public void followLocation(String url) {

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, url);
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, "Share with...."));
    }

    /**
     * Before Honeycomb, the older text-only clipboard is used; from Honeycomb on, a plain-text
     * ClipData is set. Any failure is only logged, so the toast after a copy is shown regardless.
     */
    public void copyText(String text) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

                clipboard.setText(text);
            } else {
                android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Copied Text", text);
                clipboard.setPrimaryClip(clip);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sends the current identifier to the server's removal endpoint. A new identifier is generated
     * only after a successful response, so on failure the old links keep the same identifier.
     */
    private void resetId() {

        final AsyncHttpClient client = new AsyncHttpClient();
        // Set a timeout for requests
        int MY_SOCKET_TIMEOUT_MS = 60000;
        client.setTimeout(MY_SOCKET_TIMEOUT_MS);
        client.setConnectTimeout(MY_SOCKET_TIMEOUT_MS);
        client.setResponseTimeout(MY_SOCKET_TIMEOUT_MS);
        String webUrl = "http://geo-portal.example:8080/removeid.php?id=" + AppUtil.getUDID(getApplicationContext());

        client.get(webUrl, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                // Initiated the request
                dialog = ProgressDialog.show(MainActivity.this, "", "Please wait....", true);

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                // Successfully got a response
                AppUtil.resetUDID(getApplicationContext());
                Toast.makeText(getApplicationContext(), "Previously shared url permanently removed.", Toast.LENGTH_SHORT)
                        .show();
                dialog.dismiss();
                try {
                    // The response body is only logged; success is judged by the callback alone,
                    // not by the content.
                    String response = new String(binaryData);
                    Log.e("fatal RESPONSE ", "" + response);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
                // Response failed
                Log.d("fatal", "onFailure: " + statusCode);
                Log.d("fatal", "onFailure: " + headers);
                // A failure only logs and closes the progress dialog, and the identifier stays as
                // it was.
                Log.d("fatal", "onFailure: " + error.getMessage());
                dialog.dismiss();
            }

            @Override
            public void onRetry(int retryNo) {
                // Request was retried
                Log.d("fatal", "onRetry: ");
            }

        });

    }

    private ImageView trackIcon;

    private void showTrackIcon() {
        trackIcon.setVisibility(View.VISIBLE);
    }

    /**
     * Any exception while hiding the icon is logged and swallowed, so stopTrackingService still
     * goes on to stop the service and job.
     */
    private void hideTrackIcon() {
        try {
            trackIcon.setVisibility(View.GONE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A new typeface is created from the asset on every call, and each button calls this
     * separately.
     */
    public Typeface getTypeFace() {
        return Typeface.createFromAsset(getAssets(), "fontawesome-webfont.ttf");
    }

    /**
     * Reads only the stored flag, so callers must update it before calling; tracking gives a red
     * STOP button, otherwise a green START button.
     */
    private void setButtonBackground() {
        if (AppUtil.isTracking(getApplicationContext())) {
            btnStart.setBackgroundResource(R.drawable.button_red);
            btnStart.setText(Html.fromHtml("&#xf04d; STOP"));
        } else {
            btnStart.setBackgroundResource(R.drawable.button_green);
            btnStart.setText(Html.fromHtml("&#xf05b; START"));
        }
    }

    @Override
    protected void onResume() {

        // The banner is resumed before super.onResume and, in onPause, paused before
        // super.onPause.
        if (mAdView != null) {
            mAdView.resume();
        }
        super.onResume();
        // The running-status flag holds false while this screen is in the foreground and true
        // after it pauses.
        AppUtil.setAppRunningStatus(getApplicationContext(), false);
    }

    @Override
    protected void onPause() {
        if (mAdView != null) {
            mAdView.pause();
        }
        super.onPause();
        AppUtil.setAppRunningStatus(getApplicationContext(), true);
    }

    @Override
    public void onDestroy() {
        if (mAdView != null) {
            mAdView.destroy();
        }
        // Cancelling the timer ends its background thread when the activity is destroyed.
        timer.cancel();
        super.onDestroy();
    }

    /**
     * Job id 5 must match the id used in stopTrackingLocation's cancel and the getPendingJob call
     * in onCreate. A persisted job is kept across reboots, which the platform allows only with the
     * boot-completed permission that requestpermissions lists.
     */
    private void startTrackingLocation() {
        ComponentName mServiceComponent = new ComponentName(this, TrackLocationJobService.class);
        JobInfo.Builder builder = new JobInfo.Builder(5, mServiceComponent);
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        builder.setPersisted(true);
        JobScheduler jobScheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // A scheduling failure is only logged; the click handler has already set the tracking flag
        // and does not roll it back.
        if (jobScheduler.schedule(builder.build()) == JobScheduler.RESULT_SUCCESS) {
            Log.d("TrackLocationJobService", "Job scheduled successfully!");
        } else {
            Log.d("TrackLocationJobService", "Job scheduled Failed!");
        }

    }

    /**
     * Cancels the job by the same id 5 used when scheduling, so changing one id without the other
     * leaves a stray job.
     */
    private void stopTrackingLocation() {
        JobScheduler jobScheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
        jobScheduler.cancel(5);
    }

    /**
     * Mirrors the start sequence in reverse: icon, service, job, then flag. The flag is cleared
     * before setButtonBackground, so the button returns to START.
     */
    public void stopTrackingService() {
        hideTrackIcon();
        stopService(new Intent(getBaseContext(), TrackLocationService.class));
        stopTrackingLocation();
        AppUtil.setTracking(getApplicationContext(), false);
        setButtonBackground();
        Toast.makeText(this, getString(R.string.app_name) + ": Tracking Off", Toast.LENGTH_LONG).show();

    }
}
