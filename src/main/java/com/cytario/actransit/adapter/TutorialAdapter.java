/*
 * Pages through Tutorial entries in a ViewPager, inflating one page per position with an image, a
 * heading and a subtitle. instantiateItem adds the inflated layout to the container and returns it
 * as the page key. That is why isViewFromObject compares by identity and destroyItem removes that
 * same object as a View.
 */
package com.cytario.actransit.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.cytario.actransit.R;
import com.cytario.actransit.model.Tutorial;

import java.util.List;

public class TutorialAdapter extends PagerAdapter {
    private Context context;
    private List<Tutorial> list;

    public TutorialAdapter(Context context, List<Tutorial> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        Tutorial tutorial = list.get(position);
        return "";
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Tutorial tutorial = list.get(position);
        // The layout is inflated without attaching, so the addView call below adds it exactly
        // once.
        ViewGroup layout = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.row_tutorial, container, false);
        ImageView tutorial_img = layout.findViewById(R.id.tutorial_img);

        // Pages other than index 1 are scaled with FIT_CENTER, and page 1 keeps whatever scale
        // type the layout declares.
        if (position !=1) {
            tutorial_img.setScaleType(ImageView.ScaleType.FIT_CENTER);

        }
        tutorial_img.setImageResource(tutorial.getTutorialImg());
        ((TextView)layout.findViewById(R.id.title_txt)).setText(tutorial.getHeading());
        ((TextView)layout.findViewById(R.id.sub_title)).setText(tutorial.getSubTitle());
        container.addView(layout);
        return layout;
    }
}
