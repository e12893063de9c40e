/*
 * Builds a horizontal row of five buttons from the JSON in the "fragmentString" argument, which
 * must hold FragmentWidth and a Buttons array. Each button keeps its 1-based position and its
 * Name. A click hands both, together with the unchanged JSON text, to the hosting activity through
 * the matching FragmentButtonClickHandler method.
 */
package com.cx.albumxpressnewlib;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The bottom bar of the album grid: five buttons titled from the "fragmentString" argument, each
 * FragmentWidth/5 dp wide. Button N calls handler method N on the activity with its Name.
 */
public class ButtonsFragment extends Fragment {

    /**
     * Implemented by the host activity. The five methods share one signature and differ only in
     * which button was pressed.
     */
    public interface FragmentButtonClickHandler {
        void FragmentButtonClickOneComplete(String fragmentString, String parameterName, View v);
        void FragmentButtonClickTwoComplete(String fragmentString, String parameterName, View v);
        void FragmentButtonClickThreeComplete(String fragmentString, String parameterName, View v);
        void FragmentButtonClickFourComplete(String fragmentString, String parameterName, View v);
        void FragmentButtonClickFiveComplete(String fragmentString, String parameterName, View v);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The fragment must be created with arguments that hold fragmentString, or getArguments
        // gives null and this line throws.
        final String fragmentString = getArguments().getString("fragmentString");
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        try {
            JSONObject fragmentJson = new JSONObject(fragmentString);
            // FragmentWidth must be present and whole, because parseInt of the "" default throws
            // NumberFormatException, which is not a JSONException.
            int fragmentWidth = Integer.parseInt(CommonUtils.getStringFromJson(fragmentJson, "FragmentWidth", ""));
            // The width is divided in dp before scaling, and integer division truncates:
            // FragmentWidth 360 gives 72 dp per button, and 362 also gives 72.
            int buttonWidth = CommonUtils.dpsToPixal(getActivity(), fragmentWidth / 5);
            JSONArray buttons = fragmentJson.getJSONArray("Buttons");
            // Always five buttons; a Buttons array with fewer entries throws JSONException at
            // getJSONObject, leaving only the buttons added so far.
            for (int i = 0; i < 5; i++) {
                // Copied into final locals so that each listener keeps its own number and name.
                final int buttonNo = i + 1;
                final String name = CommonUtils.getStringFromJson(buttons.getJSONObject(i), "Name", "");
                Button button = new Button(getActivity());
                button.setText(name);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        buttonClick(buttonNo, fragmentString, name, v);
                    }
                });
                layout.addView(button, new LinearLayout.LayoutParams(buttonWidth, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return layout;
    }

    /**
     * Called from each button's listener with that button's fixed number, so the dispatch below
     * depends only on position, not on Name.
     */
    private void buttonClick(int theButtonNo, String theFragmentString, String theName, View theView) {
        // The activity must implement FragmentButtonClickHandler or this cast throws ClassCastException.
        FragmentButtonClickHandler handler = (FragmentButtonClickHandler) getActivity();
        // Any number other than 1 to 4 goes to button five; the listeners only ever pass 1 to 5.
        switch (theButtonNo) {
            case 1: handler.FragmentButtonClickOneComplete(theFragmentString, theName, theView); break;
            case 2: handler.FragmentButtonClickTwoComplete(theFragmentString, theName, theView); break;
            case 3: handler.FragmentButtonClickThreeComplete(theFragmentString, theName, theView); break;
            case 4: handler.FragmentButtonClickFourComplete(theFragmentString, theName, theView); break;
            default: handler.FragmentButtonClickFiveComplete(theFragmentString, theName, theView); break;
        }
    }
}
