/*
 * Inflates fragment_step1 as this guide page's view after BaseFragment's onCreateView runs,
 * leaving it unattached so the fragment system adds it to the container.
 */
package com.priveren.bp.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.priveren.bp.R;

/**
 * Page 1 of the first-run guide: one instruction, with its picture.
 */
public class FragmentStep1 extends BaseFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_step1, container, false);
    }
}
