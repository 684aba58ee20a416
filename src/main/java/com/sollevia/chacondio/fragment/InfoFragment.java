/*
 * Inflates the info layout and, when the provider holds a box, writes that box's info text into it
 * once, at view creation; nothing in this fragment refreshes the text later.
 */
package com.sollevia.chacondio.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sollevia.chacondio.R;
import com.sollevia.chacondio.api.model.Easylink;
import com.sollevia.chacondio.api.provider.EasylinkProvider;

/**
 * Shows the connected box's information.
 */
public class InfoFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_info, container, false);
        Easylink easylink = EasylinkProvider.getEasylink();
        // With no box from the provider, the TextView keeps whatever text the layout gives it.
        if (easylink != null) {
            ((TextView) view.findViewById(R.id.info)).setText(easylink.getInfo());
        }
        return view;
    }
}
