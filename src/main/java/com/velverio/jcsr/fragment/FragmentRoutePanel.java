/*
 * Route panel for a chosen PoiWrap. It shows the point's name, its distance and an estimated
 * walking time. The close, AR and navigation buttons forward to IMap, and tapping the details area
 * opens ShopDetailsActivity with the point's name as the storeName extra.
 */
package com.velverio.jcsr.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velverio.jcsr.IMap;
import com.velverio.jcsr.R;
import com.velverio.jcsr.ShopDetailsActivity;
import com.velverio.jcsr.data.PoiWrap;

public class FragmentRoutePanel extends FragmentMapAbstract implements View.OnClickListener {
    private PoiWrap _pw;

    private TextView _lableTitle;
    private TextView _lableDist;
    private TextView _lableTime;
    private Activity activity;

    public FragmentRoutePanel(IMap iMap, PoiWrap pw) {
        super(iMap);
        _pw = pw;
    }
    @Override
    public void onAttach(Activity activity) {
        this.activity = activity;
        super.onAttach(activity);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_route, container, false);

        v.findViewById(R.id.btn_route_ar).setOnClickListener(this);
        v.findViewById(R.id.btn_route_nav).setOnClickListener(this);
        v.findViewById(R.id.btn_x).setOnClickListener(this);

        _lableTitle = (TextView)v.findViewById(R.id.lable_title);
        _lableDist = (TextView)v.findViewById(R.id.lable_dist);
        _lableTime = (TextView)v.findViewById(R.id.lable_time);

        v.findViewById(R.id.datails_layout).setOnClickListener(clickListener);

        _lableTitle.setText(_pw.name);

        double dist = _pw.distance;
        // Above 1000 the distance is shown in kilometres with one decimal, so 1534 shows 1.5;
        // exactly 1000 stays in metres as 1000.0.
        if (dist > 1000) {
            _lableDist.setText(String.format("%.01f千米", dist / 1000.0));
        } else {
            _lableDist.setText(String.format("%.01f米", dist));
        }

        // Minutes at two seconds per metre: 450 m gives 15.0. Anything under 30 m gives under one
        // minute and is raised to 1.0.
        float time = (float)_pw.distance * 2 / 60;
        if (time <= 1.0f) {
            time = 1.0f;
        }
        _lableTime.setText(String.format("约%.1f分钟", time));

        return v;
    }

    @Override
    public void closeClean() {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_x:
                _iMap.mapGoBack();
                break;
            case R.id.btn_route_ar:
                _iMap.mapARTo(_pw);
                break;
            case R.id.btn_route_nav:
                _iMap.mapNaviTo(_pw);
                break;
        }
    }
    private View.OnClickListener clickListener = new View.OnClickListener() {
        // Depends on activity having been set in onAttach, and passes the point's name as
        // storeName.
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.setClass(activity, ShopDetailsActivity.class);
            intent.putExtra("storeName", _pw.name);
            startActivity(intent);
            // Called right after startActivity so the new screen slides in from the left.
            activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        }
    };
}
