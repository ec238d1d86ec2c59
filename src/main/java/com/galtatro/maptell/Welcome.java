/*
 * Shows a swipeable intro pager, three dot indicators and a skip control. Pages come from
 * Pager_Adapter, and onPageSelected lights the dot for positions 0 to 2 and clears all three at
 * position 3. Tapping skip stores the first-run flag as false, which is the flag SignUp reads to
 * choose between this screen and MainActivity. It then opens MainActivity and closes this screen.
 */
package com.galtatro.maptell;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import methods.gmc;

public class Welcome extends FragmentActivity implements View.OnClickListener {
    SharedPreferences sp;
    Pager_Adapter mAdapter;

    ImageView img_cir_one, img_cir_two, img_cir_three;
    LinearLayout llv_skip;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.welcome);
        mAdapter = new Pager_Adapter(getSupportFragmentManager());

        final ViewPager pager = (ViewPager) findViewById(R.id.pager);
        llv_skip = (LinearLayout) findViewById(R.id.llv_skip);

        img_cir_one = (ImageView) findViewById(R.id.img_cir_one);
        img_cir_two = (ImageView) findViewById(R.id.img_cir_two);
        img_cir_three = (ImageView) findViewById(R.id.img_cir_three);

        // Lit by hand because the page-change listener does not fire for the page shown at start.
        img_cir_one.setImageResource(R.drawable.circle_active);
        sp = getSharedPreferences(Consts.SPName, MODE_PRIVATE);

        pager.setAdapter(mAdapter);
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int pos) {

                // Each position sets all three dots. Position 3 turns every dot off, so swiping
                // from page 2 to page 3 leaves no dot lit. Positions above 3 leave the dots
                // unchanged.
                if (pos == 0) {
                    img_cir_one.setImageResource(R.drawable.circle_active);
                    img_cir_two.setImageResource(R.drawable.circle);
                    img_cir_three.setImageResource(R.drawable.circle);
                }
                if (pos == 1) {
                    img_cir_one.setImageResource(R.drawable.circle);
                    img_cir_two.setImageResource(R.drawable.circle_active);
                    img_cir_three.setImageResource(R.drawable.circle);
                }
                if (pos == 2) {
                    img_cir_one.setImageResource(R.drawable.circle);
                    img_cir_two.setImageResource(R.drawable.circle);
                    img_cir_three.setImageResource(R.drawable.circle_active);
                }
                if (pos == 3) {
                    img_cir_one.setImageResource(R.drawable.circle);
                    img_cir_two.setImageResource(R.drawable.circle);
                    img_cir_three.setImageResource(R.drawable.circle);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        llv_skip.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == llv_skip) {
            // commit writes synchronously before MainActivity starts, so the next SignUp run reads
            // false and goes straight to MainActivity. Leaving this screen without tapping skip
            // keeps the flag true.
            sp.edit().putBoolean(gmc.sp_first_time, false).commit();

            Intent i = new Intent(this, MainActivity.class);
            startActivity(i);
            finish();

        }

    }
}
