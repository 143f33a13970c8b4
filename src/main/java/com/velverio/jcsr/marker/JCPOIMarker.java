/*
 * AR map marker for one point of interest: it shows the name and a distance label, switches
 * between red and blue backgrounds, and passes every tap on the name or the background to
 * JCAliPOIDataSource.onClick with itself, so the data source can read getPoiWrap and recolor it.
 * _initWork must have run before the color setters or updateDistance, since it binds the views
 * they use.
 */
package com.velverio.jcsr.marker;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velverio.jcsr.R;
import com.velverio.jcsr.data.JCAliPOIDataSource;
import com.velverio.jcsr.data.PoiWrap;
import com.velverio.map.ar.ui.LayoutMarker;

public class JCPOIMarker extends LayoutMarker implements View.OnClickListener {

	/**
	 * Shared by every marker and loaded once, from the first marker's context, in _initWork.
	 */
	private static Drawable _dbRed = null;
	private static Drawable _dbBlue = null;
	private View _background;
	private TextView _lableDist;
	private PoiWrap _poiWrap;
	private JCAliPOIDataSource _dataSource;

	public JCPOIMarker(PoiWrap poiWrap, JCAliPOIDataSource dataSource, int color, Context c) {
		super(poiWrap.name, poiWrap.lat, poiWrap.lng, poiWrap.adjHeight, 0d, poiWrap.distance, color, c, R.layout.marker_poi);
		_poiWrap = poiWrap;
		_dataSource = dataSource;
	}

	@Override
	protected void _initWork() {
		if (_dbRed == null) {
			_dbRed = _context.getResources().getDrawable(R.drawable.img_poi_marker_red);
			_dbBlue = _context.getResources().getDrawable(R.drawable.img_poi_marker_blue);
		}

		ViewGroup layout = getLayout();
		TextView lable = (TextView) layout.findViewById(R.id.lable_name);
		lable.setText(getName());
		lable.setOnClickListener(this);
		_background = layout.findViewById(R.id.field_marker);
		_background.setOnClickListener(this);
		_background.setBackground(_dbRed);

		_lableDist = (TextView) layout.findViewById(R.id.lable_dist);
		_lableDist.setText(_makeDistanceStr(_distance));
	}

	@Override
	public void onClick(View v) {
		_dataSource.onClick(this);
	}

	public PoiWrap getPoiWrap() {
		return _poiWrap;
	}

	public void setRedBackground() {
		_background.setBackground(_dbRed);
	}

	public void setBlueBackground() {
		_background.setBackground(_dbBlue);
	}

	public void updateDistance(double dist) {
		_distance = dist;
		_lableDist.setText(_makeDistanceStr(_distance));
	}

	/**
	 * Values over 1000 switch to kilometres with one decimal: 1500 gives 1.5千米, while 1000 itself
	 * gives 1000.0米.
	 */
	private String _makeDistanceStr(double dist) {
		return (dist > 1000d) ? String.format("%.01f千米", dist / 1000d) : String.format("%.01f米", dist);
	}
}
