/*
 * Base class for the map fragments. It holds the IMap passed to the constructor and the activity
 * from onAttach. Subclasses supply closeClean, and removeSelf removes the fragment through a
 * fragment transaction.
 */
package com.velverio.jcsr.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;

import com.velverio.jcsr.IMap;

public abstract class FragmentMapAbstract extends Fragment {
    protected Activity _parent;
    protected IMap _iMap;

    public FragmentMapAbstract(IMap iMap) {
        _iMap = iMap;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        _parent = activity;
    }

    public abstract void closeClean();

    public void removeSelf() {
        _removeFg(this);
    }

    /**
     * commit schedules the removal; the fragment is not gone when this method returns.
     */
    protected void _removeFg(Fragment fg) {
        FragmentManager fmg = getFragmentManager();
        FragmentTransaction ft = fmg.beginTransaction();
        ft.remove(fg).commit();
    }
}
