/*
 * Title bar fragment with a back button that calls IMap.mapExit. setTitle may run before the view
 * exists, so the title is kept in a field and applied when onCreateView inflates the label.
 */
package com.velverio.jcsr.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velverio.jcsr.IMap;
import com.velverio.jcsr.R;

public class FragmentBarPOI extends FragmentMapAbstract implements View.OnClickListener {
    private TextView _lableTitle;

    private String _title;

    public FragmentBarPOI(IMap iMap) {
        super(iMap);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_action_navigate_bar, container, false);

        v.findViewById(R.id.btn_back).setOnClickListener(this);
        _lableTitle = (TextView)v.findViewById(R.id.lable_title);
        // Applies a title set before the view was created.
        if (_title != null) {
            _lableTitle.setText(_title);
        }

        return v;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_back:
                _iMap.mapExit();
                break;
        }
    }

    @Override
    public void closeClean() {

    }

    /**
     * Updates the label at once if the view exists, and always stores the title so that a later
     * onCreateView shows it.
     */
    public void setTitle(String title) {
        if (_lableTitle != null) {
            _lableTitle.setText(title);
        }
        _title = title;
    }

    interface MenuCommand {
        void fun();
    }

}
