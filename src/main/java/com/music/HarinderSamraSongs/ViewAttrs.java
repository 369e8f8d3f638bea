package com.music.HarinderSamraSongs;

/**
 * The styleables that the app's own views read.
 */
final class ViewAttrs {

    private ViewAttrs() {
    }

    static final class AspectRatioStyleable {
        /**
         * Indices as AspectRatioImageView reads them: 0 flags, 1 heightRatio, 2 ratioTarget,
         * 3 widthRatio.
         */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
