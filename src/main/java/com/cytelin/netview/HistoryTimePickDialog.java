/*
 * Dialog fragment whose content is the R.layout.station_list layout, inflated without attaching it
 * to the container.
 */
package com.cytelin.netview;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class HistoryTimePickDialog extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.station_list, container, false);
    }
}
