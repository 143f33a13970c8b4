/*
 * Shows a point's detail image, name and description from a PoiWrap. The image comes from
 * ScenicData.getDetail and is kept so closeClean can pass it back to cleanDrawable after removing
 * the fragment. Tapping the base area calls IMap.mapGoBack, or removes the fragment directly when
 * there is no IMap.
 */
package com.velverio.jcsr.fragment;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.maps2d.model.LatLng;
import com.velverio.jcsr.IMap;
import com.velverio.jcsr.R;
import com.velverio.jcsr.data.PoiWrap;
import com.velverio.jcsr.data.ScenicData;

public class FragmentProxiARDetail extends FragmentMapAbstract {
    private PoiWrap _pw;
    private ScenicData _scenicData;
    private BitmapDrawable _imgDetail;

    public FragmentProxiARDetail(IMap iMap, ScenicData scenicData, PoiWrap pw, LatLng loc) {
        super(iMap);

        _scenicData = scenicData;
        _pw = pw;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_proxi_detail_ar, container, false);

        ImageView detail = (ImageView)v.findViewById(R.id.img_detail);
        // Kept in a field because closeClean hands this same drawable to cleanDrawable.
        _imgDetail = _scenicData.getDetail(_pw);
        detail.setImageDrawable(_imgDetail);

        TextView lable_name = (TextView)v.findViewById(R.id.lable_name);
        lable_name.setText(_pw.name);

        TextView description = (TextView)v.findViewById(R.id.lable_description);
        description.setText(_pw.description);

        v.findViewById(R.id.field_proxi_base).setOnClickListener(new View.OnClickListener() {
                                              @Override
                                              public void onClick(View v) {
                                                  // With no IMap there is no map to go back through,
                                                  // so the fragment only removes itself.
                                                  if (_iMap == null) {
                                                      removeSelf();
                                                  } else {
                                                      _iMap.mapGoBack();
                                                  }
                                              }
                                          }
        );

        return v;
    }

    @Override
    public void closeClean() {
        removeSelf();
        _scenicData.cleanDrawable(_imgDetail);
    }
}
