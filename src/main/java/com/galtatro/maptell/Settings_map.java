/*
 * Shows a settings screen with one toggle and three tappable views. The toggle reads and writes a
 * single boolean preference in the "APP_PREF" store. The tappable views lead to the about screen,
 * a share sheet built by gmc.sharetext, or an external browser. onCreate binds the views, seeds
 * the toggle from the stored value and then registers listeners, and the shared onClick tells the
 * views apart by reference.
 */
package com.galtatro.maptell;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import methods.gmc;

public class Settings_map extends Activity implements View.OnClickListener {

    ToggleButton tbn_note;
    Button btn_about;
    ImageView img_gplay;
    SharedPreferences sp;
    LinearLayout llv_psd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.settings_map);

        tbn_note = (ToggleButton) findViewById(R.id.tbn_note);
        btn_about = (Button) findViewById(R.id.btn_about);
        img_gplay = (ImageView) findViewById(R.id.img_gplay);
        llv_psd = (LinearLayout) findViewById(R.id.llv_psd);
        sp = getSharedPreferences("APP_PREF", MODE_PRIVATE);
        // A missing key defaults to true, so on a fresh install the toggle starts checked. The
        // state is set before the listener is attached, so seeding it here writes nothing back.
        if (sp.getBoolean(gmc.sp_Note_on_off, true))
            tbn_note.setChecked(true);
        else
            tbn_note.setChecked(false);

        tbn_note.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Every change is stored at once with commit, which writes synchronously; the two
                // branches differ only in the stored value.
                SharedPreferences.Editor spEditor = sp.edit();
                if (isChecked) {
                    spEditor.putBoolean(gmc.sp_Note_on_off, true);
                    spEditor.commit();
                } else {
                    spEditor.putBoolean(gmc.sp_Note_on_off, false);
                    spEditor.commit();
                }

            }
        });

        btn_about.setOnClickListener(this);
        img_gplay.setOnClickListener(this);
        llv_psd.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The checks are separate ifs compared by reference, but a click comes from one view, so
        // at most one branch runs.
        if (btn_about == v) {
            Intent i = new Intent(this, About.class);
            startActivity(i);
        }
        if (v == img_gplay) {
            gmc.sharetext(Settings_map.this,
                    "Hey, I'am using MAPTELL app, check it on: http://appsite.example/androidapp.php");
        }
        if (llv_psd == v) {
            goto_link("http://developer.example/");
        }
    }

    /**
     * Hands the URL to whatever activity handles ACTION_VIEW; startActivity throws
     * ActivityNotFoundException if no such activity exists.
     */
    void goto_link(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }

}
