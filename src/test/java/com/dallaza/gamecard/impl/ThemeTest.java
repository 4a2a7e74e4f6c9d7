/*
 * Checks how CardOptions overrides text templates, drawables and sounds, using the opt-in offer
 * and a reward of 7 built in setUp. A string override is looked up first under the offer's layout
 * prefix joined by an underscore, and then under the plain name. Drawables resolve from an assets
 * path, a file path or a bare asset name, and an unmapped or unreadable entry gives null instead
 * of an exception.
 */
package com.dallaza.gamecard.impl;

import static com.dallaza.gamecard.impl.SdkTestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** String templates, drawables and sounds set through the options. */
@RunWith(RobolectricTestRunner.class)
public class ThemeTest {

    private GameCardSdkImpl.CardOptions options;
    private OptInRewardOfferImpl offer;
    private OptInRewardImpl reward;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.initBehindLicenceCheck();
        options = SdkTestSupport.options();
        offer = (OptInRewardOfferImpl) options.getOptInRewardOffer();
        reward = new OptInRewardImpl(offer);
        // 7 is the value the {reward} placeholder renders below.
        reward.setRewardValue(7);
    }

    @Test
    public void optionStringsOverrideTheTemplatesInLayoutPrefixOrder() throws Exception {
        // With no overrides the built-in template renders the offer's default range of 1 to 99.
        assertEquals("Spin to win between 1 and 99 coins.",
                OfferTextFormatter.format(app(), "opt_in_card_intro_description", reward));

        Map<String, String> strings = new HashMap<>();
        strings.put("opt_in_card_intro_title", "Win {reward} of {maxReward} {unknown}");
        options.setStringResources(strings);
        // {reward} renders 7 and {maxReward} renders 99, while a placeholder the formatter does
        // not know becomes INVALID_PARAMETER_NAME.
        assertEquals("Win 7 of 99 INVALID_PARAMETER_NAME",
                OfferTextFormatter.format(app(), "opt_in_card_intro_title", reward));

        offer.setLayoutNamePrefix("big");
        // The JSONObject overload replaces the earlier map, so the keys set above no longer apply.
        options.setStringResources(new JSONObject()
                .put("big_opt_in_card_intro_title", "Big {minReward}")
                .put("opt_in_card_intro_title", "Plain"));
        // With prefix "big", the key "big_opt_in_card_intro_title" wins over the plain one, and
        // {minReward} renders 1.
        assertEquals("Big 1", OfferTextFormatter.format(app(), "opt_in_card_intro_title", reward));
        // Clearing the prefix falls back to the plain key.
        offer.setLayoutNamePrefix(null);
        assertEquals("Plain", OfferTextFormatter.format(app(), "opt_in_card_intro_title", reward));
    }

    @Test
    public void aMissingTemplateThrows() {
        // A name with neither an override nor a built-in template throws instead of returning
        // empty text.
        assertThrows(IllegalArgumentException.class, () -> OfferTextFormatter.format(app(), "no_such_text", reward));
    }

    @Test
    public void drawablesOpenFromAssetsFilesAndByNameAndNinePatchNeedsTheMark() throws Exception {
        // The ".9" in the file name is what hasNinePatch checks below; three bytes are enough
        // because only the first byte is read.
        File png = new File(app().getFilesDir(), "art.9.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            out.write(new byte[]{1, 2, 3});
        }
        // The sparkle path uses a backslash separator, and it still opens from assets below.
        options.setDrawableResources(new JSONObject()
                .put("sparkle", "assets\\gamecard_sparkle_animation.gif")
                .put("file", png.getPath())
                .put("missingRaw", "raw/no_such_raw")
                .put("missingAsset", "assets/none.png"));

        try (InputStream asset = options.openDrawable("sparkle");
             InputStream byName = options.openDrawable("gamecard_sparkle_animation");
             InputStream file = options.openDrawable("file")) {
            // A GIF file starts with the byte 'G', so reading 'G' shows the real asset was opened
            // both by path and by bare name.
            assertEquals('G', asset.read());
            assertEquals('G', byName.read());
            assertEquals(1, file.read());
        }
        // Mappings to a raw resource or an asset that does not exist give null instead of
        // throwing.
        assertNull(options.openDrawable("missingRaw"));
        assertNull(options.openDrawable("missingAsset"));
        assertNull(options.openDrawable("unmapped_and_absent"));

        // True only for the entry whose path carries the .9 mark; an unmapped name gives false.
        assertTrue(options.hasNinePatch("file"));
        assertFalse(options.hasNinePatch("sparkle"));
        assertFalse(options.hasNinePatch("unmapped_and_absent"));
    }

    @Test
    public void anUnknownSoundGivesNoPlayer() {
        // A sound mapped to an asset that does not exist gives no player, the same as an unmapped
        // name.
        options.setSoundResources(java.util.Collections.singletonMap("gamecard_chime", "assets/none.mp3"));
        assertNull(options.createSoundPlayer("gamecard_chime"));
        assertNull(options.createSoundPlayer("no_such_sound"));
        // Playing an unknown sound must not throw.
        GameCardUtils.playSound("no_such_sound");
    }
}
