/*
 * Lists the device's launcher activities in a dialog, sorted by display name, and reports the one
 * the user taps. onCreateView queries the package manager each time the view is built and keeps
 * the result in mActivities, which both the row adapter and the click listener read by position. A
 * tap writes the chosen activity's ComponentName into the fragment arguments, sends
 * MSG_ACTIVITY_PICKED, then dismisses the dialog, so a receiver finds the pick in the arguments
 * when the message arrives. The two-argument constructor sets a task ID and adds a messenger
 * provider before the dialog is shown.
 */
package com.pririrex.libs.commons.fragments;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pririrex.libs.commons.R;

import java.util.Collections;
import java.util.List;

import bratania.android.fad7.Fad7;
import bratania.android.fad7.MessengerProvider;

/**
 * A dialog to pick one of the launcher activities. When an activity is picked, its
 * {@link ComponentName} is put into the arguments, under {@link #EXTRA_ACTIVITY_COMPONENT_NAME}, and
 * {@link #MSG_ACTIVITY_PICKED} is sent to the messenger providers.
 *
 */
public class FragmentActivityPicker extends Fad7 {

    private static final String CLASSNAME = FragmentActivityPicker.class.getName();

    /**
     * Argument: the picked activity ({@link ComponentName}).
     */
    public static final String EXTRA_ACTIVITY_COMPONENT_NAME = CLASSNAME + ".ACTIVITY_COMPONENT_NAME";

    /**
     * Message: an activity is picked.
     */
    public static final int MSG_ACTIVITY_PICKED = 0;

    /**
     * Set in onCreateView before the adapter is attached, so getCount and the click listener
     * always see a list.
     */
    private List<ResolveInfo> mActivities;

    /**
     * The system re-creates fragments through a public no-argument constructor.
     */
    public FragmentActivityPicker() {
    }

    /**
     * @param messengerProvider the messenger provider.
     * @param taskId            the task ID.
     */
    public FragmentActivityPicker(@NonNull MessengerProvider<Fad7> messengerProvider, int taskId) {
        setTaskId(taskId);
        addMessengerProviders(messengerProvider);
    }//constructor()

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog result = super.onCreateDialog(savedInstanceState);
        result.setTitle(R.string.nw_commons__text__pick_activity);
        return result;
    }//onCreateDialog()

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        final PackageManager packageManager = getContext().getPackageManager();
        mActivities = packageManager.queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0);
        // The sorted order is what list positions mean, both when rows are drawn and when a row is
        // tapped.
        Collections.sort(mActivities, new ResolveInfo.DisplayNameComparator(packageManager));

        ListView result = (ListView) inflater.inflate(R.layout.nw_commons__fragment__activity_picker, container, false);
        result.setAdapter(new BaseAdapter() {

            @Override
            public int getCount() {
                return mActivities.size();
            }//getCount()

            @Override
            public Object getItem(int position) {
                return mActivities.get(position);
            }//getItem()

            @Override
            public long getItemId(int position) {
                return position;
            }//getItemId()

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses a recycled row when the list offers one. The icon and label are set again
                // on every call, so a reused row never shows an earlier entry.
                View view = convertView != null ? convertView : LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.nw_commons__list_item__activity, parent, false);
                ResolveInfo activity = mActivities.get(position);
                ((ImageView) view.findViewById(R.id.nw_commons__image__icon))
                        .setImageDrawable(activity.loadIcon(packageManager));
                ((TextView) view.findViewById(R.id.nw_commons__text__label))
                        .setText(activity.loadLabel(packageManager));
                return view;
            }//getView()

        });
        result.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ActivityInfo activityInfo = mActivities.get(position).activityInfo;
                // Written before the message is sent, so a receiver handling MSG_ACTIVITY_PICKED
                // reads the new pick and not an earlier one. The component is built from the
                // activity's package and class name, which is enough to start it later.
                getArguments().putParcelable(EXTRA_ACTIVITY_COMPONENT_NAME,
                        new ComponentName(activityInfo.packageName, activityInfo.name));
                sendMessage(MSG_ACTIVITY_PICKED);
                // Closing after sending means a single tap both reports the pick and ends the
                // dialog.
                dismiss();
            }
        });

        return result;
    }//onCreateView()

}//class FragmentActivityPicker
