/*
 * Shows the terms-and-conditions text in the secured settings frame. Links in three of the four
 * text views become clickable only when the browser package is not disabled.
 */
package com.sec.knox.containeragent.settings;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sec.knox.containeragent.R;

public class SettingsEulaActivity extends SecuredActivity {

    private TextView txt_eula;
    private TextView txt_eula1;
    private TextView txt_eula2;
    private TextView txt_eula3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

        SettingsMainActivity.addActivity(this);
        View layout = getLayoutInflater().inflate(R.layout.settings_eula_activity, null);
        txt_eula = (TextView) layout.findViewById(R.id.eula_text);
        txt_eula1 = (TextView) layout.findViewById(R.id.eula_text1);
        txt_eula2 = (TextView) layout.findViewById(R.id.eula_text2);
        txt_eula3 = (TextView) layout.findViewById(R.id.eula_text3);

        addContentView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        int isBrowserDisabled;
        try {
            // getApplicationEnabledSetting throws IllegalArgumentException for a package that is
            // not installed.
            isBrowserDisabled = getPackageManager().getApplicationEnabledSetting("com.sec.android.app.sbrowser");
        } catch (IllegalArgumentException e) {
            // An absent browser opens no link either.
            isBrowserDisabled = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        }
        // Any state other than COMPONENT_ENABLED_STATE_DISABLED turns links on, including the
        // default and enabled states. txt_eula2 never gets a movement method, so its links stay
        // inert in every case.
        if (isBrowserDisabled != PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
            txt_eula.setMovementMethod(LinkMovementMethod.getInstance());
            txt_eula1.setMovementMethod(LinkMovementMethod.getInstance());
            txt_eula3.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Title and target context are set on each resume, after SecuredActivity's lock check has
        // run in super.onResume.
        setActionBarTitle(getResources().getString(R.string.terms_and_conditions));
        setTargetContext(this);
    }
}
