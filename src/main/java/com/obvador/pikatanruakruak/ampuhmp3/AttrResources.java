package com.obvador.pikatanruakruak.ampuhmp3;

/**
 * The custom views' attribute sets, as aapt builds them from res/values/attrs_views.xml.
 */
public final class AttrResources {
    public static final class styleable {
        /** adjust, referenceView, widthRatio, heightRatio: the indices AspectRatioImageView reads. */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
