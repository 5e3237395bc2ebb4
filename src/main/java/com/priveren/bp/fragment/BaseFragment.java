/*
 * Fragment base that logs each lifecycle callback under the concrete class's simple name and
 * otherwise leaves framework behaviour unchanged. Each override calls super first and then logs,
 * except onCreateView, which logs before delegating and returns the superclass result. A subclass
 * gets this trace only if its own overrides call super.
 */
package com.priveren.bp.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.priveren.bp.utils.BPLog;

public class BaseFragment extends Fragment {
    /**
     * The tag is taken per instance from getClass, so a subclass named ChartFragment logs as
     * ChartFragment, not as BaseFragment.
     */
    private final String TAG = this.getClass().getSimpleName();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        BPLog.d(TAG, "onAttach");
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BPLog.d(TAG, "onCreate");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        BPLog.d(TAG, "onCreateView");
        // The support Fragment default returns null, so a subclass must override this to supply a
        // layout.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        BPLog.d(TAG, "onActivityCreated");
    }

    @Override
    public void onStart() {
        super.onStart();
        BPLog.d(TAG, "onStart");
    }

    @Override
    public void onResume() {
        super.onResume();
        BPLog.d(TAG, "onResume");
    }

    @Override
    public void onPause() {
        super.onPause();
        BPLog.d(TAG, "onPause");
    }

    @Override
    public void onStop() {
        super.onStop();
        BPLog.d(TAG, "onStop");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        BPLog.d(TAG, "onDestroyView");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BPLog.d(TAG, "onDestroy");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        BPLog.d(TAG, "onDetach");
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Runs when show or hide toggles the fragment without a full lifecycle change; hidden is
        // true when the fragment has just become hidden.
        BPLog.d(TAG, "onHiddenChanged: " + hidden);
    }
}
