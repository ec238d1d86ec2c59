/*
 * Signs in automatically as soon as the screen opens, using the device's ANDROID_ID as the account
 * key. onCreate reads the id and starts Login, which shows a cancelable progress dialog and calls
 * the sign-in endpoint off the main thread. The first character of the reply decides the outcome:
 * "s" stores the id in Consts.MyEmail and replaces this screen with MainActivity. A null reply
 * shows a connection toast.
 */
package com.galtatro.maptell;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Window;
import android.widget.Toast;

public class SignIn extends Activity {

    private String android_id;
    ProgressDialog PD;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The base context is only attached once the activity is created
        android_id = Settings.Secure.getString(getBaseContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.sign_in);

        new Login().execute();
    }

    /**
     * PD is an activity field so that onPostExecute can dismiss the dialog that onPreExecute
     * created.
     */
    class Login extends AsyncTask<Void, Void, String> {
        String userE, userP;

        @Override
        protected void onPreExecute() {
            PD = new ProgressDialog(SignIn.this);
            PD.setTitle("Logging in");
            PD.setMessage("Please Wait");
            PD.setCancelable(true);
            PD.show();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {
            Log.i("Android_ID", android_id);
            // The id is appended unencoded after Connections.SignInUser plus "email=".
            String Response = Connections.GetDataBody(Connections.SignInUser + "email=" + android_id);

            return Response;
        }

        @Override
        protected void onPostExecute(String result) {

            super.onPostExecute(result);
            PD.dismiss();
            if (result != null) {
                // Only the first character of the reply matters, so the reply must be non-empty
                // here. An "f", or any letter other than "s", leaves the user on this screen with
                // the dialog gone.
                String R = result.substring(0, 1);
                Log.i("Result", R);
                switch (R) {
                    case "f": {
                        break;
                    }
                    case "s": {
                        Consts.MyEmail = android_id;
                        Intent intent = new Intent(SignIn.this, MainActivity.class);
                        startActivity(intent);
                        finish();
                        break;
                    }
                }
            } else
                Toast.makeText(SignIn.this, "Connection Error, Check your internet", Toast.LENGTH_LONG).show();

        }
    }
}
