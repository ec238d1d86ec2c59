/*
 * Registers the device for push messages and then signs in, signing up first when the server
 * rejects the device. Signin checks the network, gets a GCM registration id in the background, and
 * then runs Login with the ANDROID_ID and that id. An "f" reply starts SignUpProcedure("check"). A
 * check reply not starting with "f" registers again and runs SignUpProcedure("signup") with an
 * account email as the name. Success opens Welcome on the first run and MainActivity otherwise.
 * Each async step may finish while the activity is paused, so each one checks Running and sets
 * Dropped when it is false.
 */
package com.galtatro.maptell;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.regex.Pattern;

import methods.gmc;

public class SignUp extends Activity {

    private String android_id;
    /**
     * Created lazily on a background thread the first time a registration runs, then reused by
     * both registration paths.
     */
    GoogleCloudMessaging gcm;
    /**
     * Holds the latest registration result. After a failure it holds "Error :" plus the exception
     * message. Login sends whatever this holds, while the sign-up path checks for that prefix.
     */
    String regid = "";
    ProgressBar pb_loading_s;
    /**
     * Sender id passed to gcm.register in both registration paths.
     */
    String PROJECT_NUMBER = "YOUR_GCM_SENDER_ID";
    /**
     * signUP is set by a "signup" run and is not cleared afterward, so later SignUpProcedure
     * replies are read as sign-up results. first is read once in onCreate. Running mirrors whether
     * the activity is resumed.
     */
    boolean signUP = false, first, Running;
    // set when a step ended while paused, so that onResume starts the sign-in again
    boolean Dropped;
    /**
     * Name sent at sign-up when no account name matches an email pattern.
     */
    String RealEmail = "user";
    SharedPreferences sp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.sign_up);
        android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        pb_loading_s = (ProgressBar) findViewById(R.id.pb_loading_s);
        pb_loading_s.setVisibility(View.GONE);
        sp = getSharedPreferences(Consts.SPName, MODE_PRIVATE);
        // A missing key counts as a first run. Welcome's skip is the only shown code that writes
        // false, so until then every successful sign-in opens Welcome.
        first = sp.getBoolean(gmc.sp_first_time, true);

        Signin();

    }

    @Override
    protected void onResume() {
        Running = true;
        // The restart begins the whole chain again, including a new registration, not just the
        // step that was lost.
        if (Dropped) {
            Dropped = false;
            Signin();
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        Running = false;
        super.onPause();
    }

    private void Signin() {
        // Without a network nothing is started, and a dialog offers a retry or exit instead.
        boolean Network_Available = Connections.isNetworkAvailable(SignUp.this);
        if (Network_Available) {
            new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    try {
                        if (gcm == null) {
                            gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
                        }
                        // gcm.register blocks on network I/O, which is why it runs in
                        // doInBackground.
                        regid = gcm.register(PROJECT_NUMBER);
                        Log.i("GCM", "Device Registered: " + regid);
                    } catch (IOException ex) {
                        regid = "Error :" + ex.getMessage();
                    }
                    return regid;
                }

                @Override
                protected void onPostExecute(String msg) {
                    // Login runs even after a failed registration, carrying the "Error :" text in
                    // regid.
                    if (Running) {
                        new Login().execute();
                    } else
                        Dropped = true;
                }
            }.execute();
        } else
            tryAgain("No internet connection");
    }

    /**
     * "Try Again" re-runs Signin from the network check onward; "Exit" finishes the activity.
     */
    private void tryAgain(String Message) {
        new AlertDialog.Builder(SignUp.this).setTitle("MAPTELL").setMessage(Message)
                .setPositiveButton("Try Again", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Signin();

                    }
                }).setNegativeButton("Exit", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        }).show();
    }

    class Login extends AsyncTask<String, Void, String> {
        String userE, userP;

        @Override
        protected void onPreExecute() {
            pb_loading_s.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            Log.i("Android_ID", android_id);
            Log.i("RegID", regid);
            // Both android_id and regid are appended without encoding.
            String Response = Connections.GetDataBody(Connections.SignInUser + "email=" + android_id + "&regid=" + regid);
            return Response;
        }

        @Override
        protected void onPostExecute(String result) {
            // When paused, this reply is discarded and the progress bar stays as it is. onResume
            // then repeats the registration and the login.
            if (Running) {
                super.onPostExecute(result);
                if (result != null) {

                    // "f" means the device is unknown and moves on to the check request. Any other
                    // letter except "s" just hides the progress bar.
                    String R = result.substring(0, 1);
                    Log.i("Result", R);
                    switch (R) {
                        case "f": {
                            // The "check" branch reads only params[0] and builds its URL from the
                            // android_id field, so the second argument has no effect there.
                            new SignUpProcedure().execute("check", android_id);
                            break;
                        }
                        case "s": {
                            Consts.MyEmail = android_id;
                            if (first) {
                                Intent i = new Intent(SignUp.this, Welcome.class);
                                startActivity(i);
                                finish();
                            } else {
                                Intent intent = new Intent(SignUp.this, MainActivity.class);
                                startActivity(intent);
                                finish();
                            }
                            break;
                        }
                    }
                } else
                    Toast.makeText(SignUp.this, "Connection Error, Check your internet", Toast.LENGTH_LONG).show();
                pb_loading_s.setVisibility(View.GONE);
            } else
                Dropped = true;
        }
    }

    /**
     * Runs twice in the sign-up path: first as "check", then, from that result, a new instance
     * runs as "signup" with the fresh regid in params[1]. Each instance owns its own dialog.
     */
    class SignUpProcedure extends AsyncTask<String, Void, String> {
        ProgressDialog PD;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            PD = new ProgressDialog(SignUp.this);
            PD.setTitle("Please Wait");
            PD.setMessage("Signing up...");
            PD.setCancelable(false);
            PD.show();
            // Runs on the main thread before the request. It keeps the first account whose name
            // matches EMAIL_ADDRESS. If none matches, RealEmail keeps its current value, "user" at
            // first.
            final Pattern emailPattern = Patterns.EMAIL_ADDRESS;
            Account[] accounts = AccountManager.get(SignUp.this).getAccounts();
            for (Account account : accounts) {
                if (emailPattern.matcher(account.name).matches()) {
                    RealEmail = account.name;
                    break;
                }
            }
        }

        @Override
        protected String doInBackground(String... params) {
            String s = null;
            // Any other first parameter returns null, which onPostExecute treats as "Registration
            // Failed".
            if (params[0].equals("check")) {
                String url = Connections.CheckEmailExsists + android_id;
                s = Connections.GetDataBody(url);
            } else if (params[0].equals("signup")) {
                signUP = true;
                // Only an empty name is replaced. The name is Uri.encode'd, while android_id and
                // regid go in as they are.
                if (RealEmail.isEmpty())
                    RealEmail = "User";
                String url = Connections.SignUpUser + "name=" + Uri.encode(RealEmail) + "&email=" + android_id + "&pass=noPass&regid="
                        + params[1];
                Log.v("Signup URL", url);
                s = Connections.GetDataBody(url);

            }
            return s;
        }

        @Override
        protected void onPostExecute(String result) {
            if (Running) {
                super.onPostExecute(result);
                PD.dismiss();
                if (result != null) {
                    // Both requests answer with the same s/f letters, so the flag tells which
                    // request this reply belongs to.
                    if (!signUP) {
                        // A check reply starting with "f" restarts the whole sign-in chain.
                        // Anything else leads to a fresh registration and then the sign-up
                        // request.
                        if (result.startsWith("f")) {
                            Signin();
                        } else {
                            new AsyncTask<Void, Void, String>() {
                                @Override
                                protected String doInBackground(Void... params) {
                                    try {
                                        if (gcm == null) {
                                            gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
                                        }
                                        regid = gcm.register(PROJECT_NUMBER);
                                        Log.i("GCM", "Device Registered: " + regid);
                                    } catch (IOException ex) {
                                        regid = "Error :" + ex.getMessage();
                                    }
                                    return regid;
                                }

                                @Override
                                protected void onPostExecute(String msg) {
                                    if (Running) {
                                        super.onPostExecute(msg);
                                        // A failed registration is recognised by the "Error"
                                        // prefix that the catch block writes.
                                        if (!msg.startsWith("Error")) {
                                            PD.setMessage("Registering");
                                            new SignUpProcedure().execute("signup", regid);
                                        } else {
                                            tryAgain("Registration Failed");
                                        }
                                    } else
                                        Dropped = true;
                                }
                            }.execute();
                        }
                    } else {
                        // Only this success path also stores regid in Consts.MyRegID. For example,
                        // reply "s1" stores it, and a first run then opens Welcome.
                        if (result.startsWith("s")) {
                            Log.i("SignUP", "Signed up successfully");

                            Consts.MyEmail = android_id;
                            Consts.MyRegID = regid;
                            if (first) {
                                Intent i = new Intent(SignUp.this, Welcome.class);
                                startActivity(i);
                                finish();
                            } else {
                                Intent i = new Intent(SignUp.this, MainActivity.class);
                                startActivity(i);
                                finish();
                            }
                        } else
                            tryAgain("Registration Failed");
                    }
                } else {
                    tryAgain("Registration Failed");
                }
            } else {
                // The dialog is dismissed even when paused, because onResume starts a new chain
                // rather than reusing this instance.
                PD.dismiss();
                Dropped = true;
            }
        }
    }
}
