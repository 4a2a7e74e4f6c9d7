/*
 * Turns a string ID into display text for a reward. It finds the template text, splits it at
 * braces into literal and parameter segments, then renders each parameter by asking the reward
 * and, failing that, its offer. format makes a fresh instance on each call because parsing fills
 * the segment lists that render later reads.
 */
package com.dallaza.gamecard.impl;

import android.content.Context;
import android.content.res.Resources;

import com.dallaza.gamecard.GameCardSdk;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public final class OfferTextFormatter {

    private List<TemplateSegment> segments = new LinkedList<TemplateSegment>();

    private Map<String, TemplateSegment> namedSegments = new HashMap<String, TemplateSegment>();

    private OfferTextFormatter() {
    }

    public static String format(Context context, String formatString, AbstractRewardBase rewardBase) {
        OfferTextFormatter formatter = new OfferTextFormatter();
        formatString = formatter.resolveString(context, formatString, rewardBase);
        formatter.parseTemplate(formatString);
        return formatter.render(rewardBase);
    }

    /**
     * Lookup order: the custom string for the layout-prefixed ID, the custom string for the plain
     * ID, the app string resource for the prefixed ID, then for the plain ID. getIdentifier
     * returns 0 when no resource exists, and if both resource lookups fail, an
     * IllegalArgumentException names both IDs.
     */
    private String resolveString(Context context, String formatStringId, AbstractRewardBase rewardBase) {
        GameCardSdkImpl.CardOptions options = (GameCardSdkImpl.CardOptions) GameCardSdk.getInstance().getOptions();
        Resources resources = context.getResources();

        String prefixedId = prefixedKey(formatStringId, rewardBase);
        String formatString = options.getStringResource(prefixedId);
        if (formatString == null) {
            // Check if a custom format has been set.
            formatString = options.getStringResource(formatStringId);
            if (formatString == null) {

                // look for the string format with a prefix specific to the layout
                int formatId = resources.getIdentifier(prefixedId, "string", context.getPackageName());
                if (formatId == 0) {
                    // look for the string format as specified by default
                    formatId = resources.getIdentifier(formatStringId, "string", context.getPackageName());
                }

                if (formatId == 0) {
                    throw new IllegalArgumentException("String resource not found. Expected resource IDs are "
                            + prefixedId + " or " + formatStringId);
                }

                formatString = resources.getString(formatId);
            }
        }

        return formatString;
    }

    /**
     * Prefix large with key card_title gives large_card_title; with no prefix, the key is returned
     * as is.
     */
    private String prefixedKey(String key, AbstractRewardBase rewardBase) {
        BaseRewardOffer offer = (BaseRewardOffer) rewardBase.getRewardOffer();
        StringBuilder sb = new StringBuilder();
        if (offer.getLayoutNamePrefix() != null) {
            sb.append(offer.getLayoutNamePrefix()).append('_');
        }
        sb.append(key);
        return sb.toString();
    }

    /**
     * Each brace closes the current segment: text before { is literal and text up to } is a
     * parameter name, so "Only {remainingTime} left" yields "Only ", remainingTime and " left".
     * Braces never nest, an empty {} adds nothing, and an unclosed { turns the trailing text into
     * a parameter.
     */
    private void parseTemplate(String template) {
        boolean isParam = false;
        StringBuilder assembler = new StringBuilder(template.length());
        for (int i = 0; i < template.length(); ++i) {
            char c = template.charAt(i);
            if (c == '{') {
                addSegment(assembler, isParam);
                isParam = true;
            } else if (c == '}') {
                addSegment(assembler, isParam);
                isParam = false;
            } else {
                assembler.append(c);
            }
        }
        addSegment(assembler, isParam);
    }

    private void addSegment(StringBuilder assembler, boolean isParam) {
        // Empty text is never stored, which keeps TemplateSegment.text non-empty. A repeated
        // parameter name is added to segments each time but keeps only its last segment in
        // namedSegments.
        if (assembler.length() != 0) {
            String text = assembler.toString();
            TemplateSegment templateSegment = new TemplateSegment(text, isParam);
            segments.add(templateSegment);
            if (isParam) {
                namedSegments.put(text, templateSegment);
            }
            assembler.setLength(0);
        }
    }

    private String resolveParameter(String name, AbstractRewardBase rewardBase) {
        String val = rewardBase.resolveParameter(name);
        // The reward is asked first, and only the INVALID_PARAMETER_NAME sentinel falls through to
        // the offer. If the offer returns it too, the sentinel text itself is rendered.
        if ("INVALID_PARAMETER_NAME".equals(val)) {
            BaseRewardOffer offer = (BaseRewardOffer) rewardBase.getRewardOffer();
            val = offer.resolveParameter(name);
        }
        return val;
    }

    private String render(AbstractRewardBase rewardBase) {
        StringBuilder assembler = new StringBuilder();
        for (TemplateSegment segment : segments) {
            if (segment.isParameter) {
                String val = resolveParameter(segment.text, rewardBase);
                assembler.append(val);
            } else {
                assembler.append(segment.text);
            }
        }
        return assembler.toString();
    }

    private final class TemplateSegment {

        String text;     // the raw text of the segment, never empty
        /**
         * True means text is a parameter name that is looked up at render time rather than copied.
         */
        boolean isParameter;

        TemplateSegment(String text, boolean parameter) {
            this.text = text;
            isParameter = parameter;
        }

    }

}
