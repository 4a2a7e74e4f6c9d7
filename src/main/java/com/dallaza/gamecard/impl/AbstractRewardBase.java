/*
 * Holds the offer shared by every reward subclass and leaves lookup of named parameters to each
 * subclass.
 */
package com.dallaza.gamecard.impl;

import com.dallaza.gamecard.Reward;
import com.dallaza.gamecard.RewardOffer;

/**
 * Base implementation for {@link Reward}.
 */
public abstract class AbstractRewardBase implements Reward {

    protected RewardOffer offer;

    @Override
    public RewardOffer getRewardOffer() {
        return offer;
    }

    abstract String resolveParameter(String name);
}
