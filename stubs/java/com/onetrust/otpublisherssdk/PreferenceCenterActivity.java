// Stand-in for the OneTrust SDK's preference centre (see OTPublishersSDK): a plain page with one
// button that saves the consent and closes with RESULT_OK; Back closes it without saving.
package com.onetrust.otpublisherssdk;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PreferenceCenterActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        TextView title = new TextView(this);
        title.setText(getIntent().getBooleanExtra(OTPublishersSDK.EXTRA_FROM_BANNER, false)
                ? "We use cookies. Review your privacy choices." : "Privacy preference centre");
        layout.addView(title);

        Button save = new Button(this);
        save.setText("Confirm my choices");
        save.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Saves only the time of consent, unlike the OneTrust preference centre, which
                // records a choice for each consent category.
                OTPublishersSDK.preferences(PreferenceCenterActivity.this).edit()
                        .putLong(OTPublishersSDK.CONSENT_SAVED_KEY, System.currentTimeMillis())
                        .apply();
                setResult(RESULT_OK);
                finish();
            }
        });
        layout.addView(save);

        setContentView(layout);
    }
}
