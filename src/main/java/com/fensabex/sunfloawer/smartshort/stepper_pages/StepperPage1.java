/*
 * Fragment showing one stepper page. onCreateView inflates stepper_layout_1 into the container
 * without attaching it, and the fragment manager then adds the view.
 */
package com.fensabex.sunfloawer.smartshort.stepper_pages;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fensabex.sunfloawer.smartshort.R;

public class StepperPage1 extends Fragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.stepper_layout_1, container, false);
    }
}
