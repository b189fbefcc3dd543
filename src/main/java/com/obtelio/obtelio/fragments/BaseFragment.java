/*
 * Wraps every subclass screen in a shared base layout: onCreateView, which subclasses cannot
 * override, inflates the frame and places the layout named by getContainerLayout inside its
 * container.
 */
package com.obtelio.obtelio.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.obtelio.obtelio.R;

abstract public class BaseFragment extends Fragment {


    protected abstract int getContainerLayout();

    @Nullable
    @Override
    public final View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View root = inflater.inflate(R.layout.fragment_base, container, false);
        FrameLayout containerView = (FrameLayout) root.findViewById(R.id.base_fragment_container);
        // Inflated with no parent, so the layout_ attributes on the subclass layout's root are not
        // applied.
        containerView.addView(inflater.inflate(getContainerLayout(), null));
        return root;
    }
}
