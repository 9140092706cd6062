package com.pridario.CallLog.Dialer;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pridario.CallLog.R;

/**
 * The keypad tab: 0-9, * and # append to the typed number, delete removes its last character and
 * the call button opens the phone's dialer with the number. With no number nothing is dialled.
 */
public class DialpadFragment extends Fragment implements View.OnClickListener {

    private static final int[] DIAL_BUTTONS = {R.id.one, R.id.two, R.id.three, R.id.four, R.id.five,
            R.id.six, R.id.seven, R.id.eight, R.id.nine, R.id.star, R.id.zero, R.id.pound};

    private TextView digits;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dialpad, container, false);
        digits = (TextView) view.findViewById(R.id.digits);
        for (int id : DIAL_BUTTONS) {
            view.findViewById(id).setOnClickListener(this);
        }
        view.findViewById(R.id.deleteButton).setOnClickListener(this);
        view.findViewById(R.id.dialButton).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.deleteButton) {
            CharSequence number = digits.getText();
            if (number.length() > 0) {
                digits.setText(number.subSequence(0, number.length() - 1));
            }
        } else if (v.getId() == R.id.dialButton) {
            buttonPhone_click(v);
        } else {
            dialButtonClick(v);
        }
    }

    /**
     * Appends the text of the pressed key (0-9, * or #) to the number.
     */
    public void dialButtonClick(View v) {
        digits.append(((TextView) v).getText());
    }

    /**
     * Opens the dialer with the typed number. fromParts encodes '#', which Uri.parse would take
     * for the start of a fragment.
     */
    public void buttonPhone_click(View v) {
        String number = digits.getText().toString();
        if (number.length() > 0) {
            startActivity(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null)));
        }
    }
}
