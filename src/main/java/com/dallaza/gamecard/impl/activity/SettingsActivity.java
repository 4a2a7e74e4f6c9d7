/*
 * Lets the player turn the daily and rescue reward types on or off and pick the daily time window,
 * writing each change straight to the SDK's CardOptions. Each type's panel appears only when that
 * type can be opted into. Turning off the last enabled switch asks for confirmation before the
 * overall opt-in status becomes unsubscribed, while any other switch change marks it subscribed.
 * The three radio buttons are checked from the stored window and are enabled only while the daily
 * switch is on.
 */
package com.dallaza.gamecard.impl.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.dallaza.gamecard.GameCardSdk;
import com.dallaza.gamecard.R;
import com.dallaza.gamecard.impl.GameCardSdkImpl;
import com.dallaza.gamecard.impl.GameCardUtils;

public class SettingsActivity extends AppCompatActivity{
    /**
     * Applied after setContentView, since these ids belong to the settings layout.
     */
    private static final DynamicDrawableApplier[] bindings = new DynamicDrawableApplier[]{
            new DynamicDrawableApplier(2, R.id.gameCardSettingsBackgroundView, "gamecard_settings_background"),
            new DynamicDrawableApplier(1, R.id.gameCardSettingsCloseImageView, "gamecard_back"),
            new DynamicDrawableApplier(2, R.id.gameCardSettingsTipImageView, "gamecard_settings_tip")
    };

    private ImageView closeButton;

    private GameCardSdkImpl.CardOptions options;
    /**
     * Holds the window loaded from options or last clicked here.
     */
    private int dailyTimeWindow;
    private SwitchCompat dailySwitch;
    private SwitchCompat rescueSwitch;
    private RadioButton morningRadio;
    private RadioButton afternoonRadio;
    private RadioButton eveningRadio;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // As in the reward screen, init runs here only when both credential extras are present.
        String clientId = getIntent().getStringExtra("com.dallaza.gamecard.gameCardClientId");
        String apiKey = getIntent().getStringExtra("com.dallaza.gamecard.gameCardApiKey");
        if (clientId != null && apiKey != null) {
            GameCardSdk.getInstance().init(this, clientId, apiKey);
        }

        setContentView(R.layout.gamecard_activity_settings);

        GameCardUtils.applyDynamicDrawables(this, bindings);

        options = (GameCardSdkImpl.CardOptions) GameCardSdk.getInstance().getOptions();
        View dailyPanel= findViewById(R.id.dailyRewardsSettingsPanel);
        // A panel hidden here still has its switch set from the stored status further down.
        dailyPanel.setVisibility(options.isOptInForGameCardTypeEnabled(GameCardSdk.Options.OPT_IN_GAMECARD_TYPE_DAILY)?View.VISIBLE:View.GONE);
        View rescuePanel = findViewById(R.id.rescueRewardsSettingsPanel);
        rescuePanel.setVisibility(options.isOptInForGameCardTypeEnabled(GameCardSdk.Options.OPT_IN_GAMECARD_TYPE_RESCUE)?View.VISIBLE:View.GONE);

        // Hides the status bar for this screen.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);

        closeButton = findViewById(R.id.gameCardSettingsCloseImageView);
        dailySwitch = findViewById(R.id.dailyRewardsSwitch);
        rescueSwitch = findViewById(R.id.rescueRewardsSwitch);
        morningRadio = findViewById(R.id.gameCardSettingsMorningRadioButton);
        afternoonRadio = findViewById(R.id.gameCardSettingsAfternoonRadioButton);
        eveningRadio = findViewById(R.id.gameCardSettingsEveningRadioButton);

        dailyTimeWindow = options.getDailyTimeWindow();
        // setChecked does not trigger the radios' click listeners, so showing the stored window
        // writes nothing back.
        selectTimeWindow(dailyTimeWindow);

        dailySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The radios follow the daily switch, so the window can only be changed while
                // daily rewards are on.
                morningRadio.setEnabled(isChecked);
                afternoonRadio.setEnabled(isChecked);
                eveningRadio.setEnabled(isChecked);
                // The type's status is written first, so turning off the last switch records that
                // type as off before the dialog; cancelling re-checks the switch, which runs this
                // listener again with true and restores it.
                options.setOptInStatusForGameCardType(GameCardSdk.Options.OPT_IN_GAMECARD_TYPE_DAILY, isChecked);
                // Confirmation is needed only when both switches end up off; any other change,
                // including turning one off while the other stays on, sets the overall status to
                // subscribed.
                if (!isChecked && !rescueSwitch.isChecked()) {
                    confirmTurnOff(dailySwitch);
                } else {
                    options.updateOptInStatus(GameCardSdk.Options.OPT_IN_STATUS_SUBSCRIBED, "Settings");
                }
            }
        });
        rescueSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                options.setOptInStatusForGameCardType(GameCardSdk.Options.OPT_IN_GAMECARD_TYPE_RESCUE, isChecked);
                if (!isChecked && !dailySwitch.isChecked()) {
                    confirmTurnOff(rescueSwitch);
                } else {
                    options.updateOptInStatus(GameCardSdk.Options.OPT_IN_STATUS_SUBSCRIBED, "Settings");
                }
            }
        });
        // Listeners are attached first, so these calls run them whenever a stored value differs
        // from the switch's current state, writing the type status back and updating the overall
        // status.
        dailySwitch.setChecked(options.getOptInStatusForGameCardType(GameCardSdk.Options.OPT_IN_GAMECARD_TYPE_DAILY));
        rescueSwitch.setChecked(options.getOptInStatusForGameCardType(GameCardSdk.Options.OPT_IN_GAMECARD_TYPE_RESCUE));
        // Set directly because the daily listener runs only when setChecked actually changes the
        // switch.
        morningRadio.setEnabled(dailySwitch.isChecked());
        afternoonRadio.setEnabled(dailySwitch.isChecked());
        eveningRadio.setEnabled(dailySwitch.isChecked());

        closeButton.setVisibility(View.VISIBLE);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeSettings();
            }
        });

        // Each radio click stores its window at once through options.setDailyTimeWindow, which
        // also receives this activity.
        morningRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                        dailyTimeWindow = GameCardSdk.Options.DAILY_TIME_WINDOW_MORNING;
                        options.setDailyTimeWindow(SettingsActivity.this, dailyTimeWindow);
                    }
                }
        );

        afternoonRadio.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                          dailyTimeWindow = GameCardSdk.Options.DAILY_TIME_WINDOW_AFTERNOON;
                          options.setDailyTimeWindow(SettingsActivity.this, dailyTimeWindow);
                      }
                  }
        );
        eveningRadio.setOnClickListener(new View.OnClickListener() {
                                              @Override
                                              public void onClick(View v) {
                                                  dailyTimeWindow = GameCardSdk.Options.DAILY_TIME_WINDOW_EVENING;
                                                  options.setDailyTimeWindow(SettingsActivity.this, dailyTimeWindow);
                                              }
                                          }
        );
    }

    /**
     * The dialog cannot be dismissed without a choice. Confirming leaves both switches off and
     * marks the overall status unsubscribed; cancelling re-checks the given switch, whose listener
     * then restores subscribed status.
     */
    private void confirmTurnOff(final SwitchCompat switchCompat) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Are you sure?")
                .setMessage("Are you sure you want to turn off all Rewards?")
                .setCancelable(false)
                .setPositiveButton("Turn Off",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                options.updateOptInStatus(GameCardSdk.Options.OPT_IN_STATUS_UNSUBSCRIBED, "Settings");
                            }
                        });
        builder.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        switchCompat.setChecked(true);
                        dialog.cancel();
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Checks exactly one radio for a known window constant and clears the other two; any other
     * value leaves all three as they are.
     */
    public void selectTimeWindow(int dailyTimeWindow){
        switch(dailyTimeWindow){
            case GameCardSdk.Options.DAILY_TIME_WINDOW_MORNING:
                morningRadio.setChecked(true);
                afternoonRadio.setChecked(false);
                eveningRadio.setChecked(false);
                break;
            case GameCardSdk.Options.DAILY_TIME_WINDOW_AFTERNOON:
                morningRadio.setChecked(false);
                afternoonRadio.setChecked(true);
                eveningRadio.setChecked(false);
                break;
            case GameCardSdk.Options.DAILY_TIME_WINDOW_EVENING:
                morningRadio.setChecked(false);
                afternoonRadio.setChecked(false);
                eveningRadio.setChecked(true);
                break;
        }
    }

    public void closeSettings(){
        finish();
    }
}
