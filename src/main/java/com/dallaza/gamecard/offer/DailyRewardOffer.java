/*
 * Defines a reward offer with integer minimum bonus, bonus, reward and spinner-mode values;
 * spinner mode takes one of the three constants declared below.
 */
package com.dallaza.gamecard.offer;

import com.dallaza.gamecard.RewardOffer;

public interface DailyRewardOffer extends RewardOffer {
    int SPINNER_MODE_NO_SPINNER = 0;
    int SPINNER_MODE_BEFORE_VIDEO = 1;
    int SPINNER_MODE_AFTER_VIDEO = 2;

    void setMinBonusValue(int minBonus);

    int getMinBonusValue();

    void setBonusValue(int bonus);

    int getBonusValue();

    void setRewardValue(int reward);

    int getRewardValue();

    void setSpinnerMode(int spinner);

    int getSpinnerMode();
}
