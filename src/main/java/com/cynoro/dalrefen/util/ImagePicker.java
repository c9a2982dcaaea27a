/*
 * Shows a title-less dialog anchored to the bottom of the screen with three buttons, and passes
 * the chosen action to the fragment tagged "chat_listings". onCreateView styles the dialog window
 * before inflating the layout, stretches the root row to the full screen width in pixels, and
 * registers this fragment as the click listener of all three buttons. onClick dismisses the dialog
 * first. Then, for the photo or library button only, it looks up the fragment by tag and calls its
 * camera or library method.
 */
package com.cynoro.dalrefen.util;

import android.app.DialogFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import co.uk.DalreFen.Chat_Listings;
import co.uk.DalreFen.R;

public class ImagePicker extends DialogFragment implements View.OnClickListener {
    SharedPreferences my_pref;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Remove title bar
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // requestFeature has to run before the dialog's content view is set, which DialogFragment
        // does only after onCreateView returns, so calling it here is in time.
        this.getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        DisplayMetrics dm = getActivity().getResources().getDisplayMetrics();
        int width = dm.widthPixels;
        my_pref = getActivity().getSharedPreferences("app_data", Context.MODE_PRIVATE);
        // The animation style is written into the window attributes before the dialog is shown, so
        // it applies to both entering and leaving.
        getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        // Changing the attributes object alone is not enough; setAttributes on the next line
        // pushes the BOTTOM gravity to the window.
        wlp.gravity = Gravity.BOTTOM;
        window.setAttributes(wlp);
        View view = inflater.inflate(R.layout.image_picker, container);
        LinearLayout ll = (LinearLayout) view.findViewById(R.id.ll_parent);
        // The new params give the root the full display width, e.g. 1080 px on a 1080-pixel-wide
        // screen, with height following its content.
        ll.setLayoutParams(new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT));

        Button cancel = (Button) view.findViewById(R.id.bt_cancel);
        cancel.setOnClickListener(this);

        Button photo = (Button) view.findViewById(R.id.bt_photo);
        photo.setOnClickListener(this);

        Button lib = (Button) view.findViewById(R.id.bt_library);
        lib.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        dismiss(); // dismiss the DialogFragment after a item is selected
        switch (v.getId()) {
            case R.id.bt_photo:
                // findFragmentByTag returns null when no fragment with that tag is attached, and
                // the null check then makes the click do nothing beyond the dismiss.
                Chat_Listings chatForPhoto = (Chat_Listings) getActivity().getFragmentManager().findFragmentByTag("chat_listings");
                if (chatForPhoto != null) {
                    chatForPhoto.addChangeDPCam();
                }
                break;
            case R.id.bt_library:
                Chat_Listings chatForLibrary = (Chat_Listings) getActivity().getFragmentManager().findFragmentByTag("chat_listings");
                if (chatForLibrary != null) {
                    chatForLibrary.addChangeDPLib();
                }
                break;

            // The cancel button lands here, since the dismiss above already does all it needs.
            default:
                break;
        }
    }

}
