/*
 * Builds a three-slide tutorial pager with dot indicators and sets how the close, back and skip
 * controls behave from the integer "flag" extra. The flag is stored in intFlag before any listener
 * is attached, and each listener reads it at click time: 0 opens ActivityMap and finishes, 1 only
 * finishes. A page-change listener switches the skip button's label to the done text on the last
 * slide.
 */
package com.cytario.actransit;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.cytario.actransit.adapter.TutorialAdapter;
import com.cytario.actransit.model.Tutorial;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the tutorial slides; the "flag" extra tells whether it was opened on first launch (0) or later (1).
 */
public class TutorialActivity extends AppCompatActivity {

    private TextView skip_btn;
    /**
     * -1 marks a missing extra because getIntExtra returns it when "flag" is absent; with -1, skip
     * does nothing and close opens the map, as for any value other than 1.
     */
    private int intFlag = -1;

    private ImageView closeBtn, backBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        intFlag = intent.getIntExtra("flag", -1);
        setContentView(R.layout.activity_tutorials);

        closeBtn = findViewById(R.id.close_button);
        backBtn = findViewById(R.id.back_button);
        // Back is hidden in both branches, so only the close button depends on the flag: it is
        // shown for every value except 0.
        if (intFlag == 0) {
            closeBtn.setVisibility(View.GONE);
            backBtn.setVisibility(View.GONE);
        } else {
            closeBtn.setVisibility(View.VISIBLE);
            backBtn.setVisibility(View.GONE);
        }


        skip_btn = findViewById(R.id.skip_btn);

        ViewPager viewPager = findViewById(R.id.pager);
        TabLayout tabLayout = findViewById(R.id.tabDots);
        // Slides are added in order, so the pager shows them at positions 0, 1 and 2.
        List<Tutorial> slideModelList = new ArrayList<>();

        Tutorial sampleSlide = new Tutorial();

        sampleSlide.setTutorialImg(R.drawable.tutorial_1);
        sampleSlide.setHeading(getResources().getString(R.string.tutorial_title1));
        sampleSlide.setSubTitle(getResources().getString(R.string.tutorial_sub_title1));
        slideModelList.add(sampleSlide);

        sampleSlide = new Tutorial();
        sampleSlide.setTutorialImg(R.drawable.tutorial_2);
        sampleSlide.setHeading(getResources().getString(R.string.tutorial_title2));
        sampleSlide.setSubTitle(getResources().getString(R.string.tutorial_sub_title2));
        slideModelList.add(sampleSlide);

        sampleSlide = new Tutorial();
        sampleSlide.setTutorialImg(R.drawable.tutorial_3);
        sampleSlide.setHeading(getResources().getString(R.string.tutorial_title3));
        sampleSlide.setSubTitle(getResources().getString(R.string.tutorial_sub_title3));
        slideModelList.add(sampleSlide);


        viewPager.setAdapter(new TutorialAdapter(this, slideModelList));
        // Passing true lets the dots refresh when the adapter's data changes.
        tabLayout.setupWithViewPager(viewPager, true);

        skip_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A flag other than 0 or 1 makes this click do nothing.
                if (intFlag == 0) {
                    Intent intent = new Intent(TutorialActivity.this, ActivityMap.class);
                    startActivity(intent);
                    finish();
                } else if(intFlag == 1){
                    finish();
                }
            }
        });


        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Position 2 is the last slide only because exactly three slides are added above,
                // so this number has to follow that count.
                if (position == 2) {
                    skip_btn.setText(getResources().getString(R.string.done));

                } else {
                    skip_btn.setText(getResources().getString(R.string.tutorial_skip));
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        backBtn.setOnClickListener(v -> {
            finish();
        });
        // Calling finish after starting the map keeps Back on the map from returning to the
        // tutorial. Opened later (1), the screens behind it are kept and close only finishes.
        closeBtn.setOnClickListener(v -> {
            if (intFlag != 1) startActivity(new Intent(this, ActivityMap.class));
            finish();
        });
    }
}
