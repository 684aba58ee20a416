package com.sollevia.common;

public final class R {
    public static final class attr {
        public static final int capitalize = 0x7f01005d;

        public static final int customEllipsize = 0x7f01005e;

        public static final int customEllipsizeLink = 0x7f010060;

        public static final int customEllipsizeText = 0x7f01005f;

        public static final int defaultDimensionUnit = 0x7f010061;

        public static final int font = 0x7f01005b;

        public static final int height_ratio = 0x7f01003e;

        public static final int horizontalSpacing = 0x7f010059;

        public static final int uppercase = 0x7f01005c;

        public static final int verticalSpacing = 0x7f01005a;

        public static final int width_ratio = 0x7f01003d;
    }

    public static final class string {

        public static final int app_name = 0x7f070164;

        public static final int connectivity_cancel_button = 0x7f07016a;

        public static final int connectivity_message_dialog = 0x7f07016b;

        public static final int connectivity_message_dialog_no_retry = 0x7f07016c;

        public static final int connectivity_no_retry_ok_button = 0x7f07016d;

        public static final int connectivity_ok_button = 0x7f07016e;

        public static final int connectivity_title_dialog = 0x7f07016f;
    }


    public static final class id {
        public static final int unit_dp = 0x7f0e002e;
        public static final int unit_px = 0x7f0e002f;
        public static final int unit_sp = 0x7f0e0030;

    }

    public static final class styleable {


        public static final int[] AspectRatioFrameLayout = {
                0x7f01003d, 0x7f01003e
        };
        /**
         * <p>This symbol is the offset where the {@link com.sollevia.common.R.attr#width_ratio}
         * attribute's value can be found in the {@link #AspectRatioFrameLayout} array.
         *
         * @attr name com.sollevia.common:width_ratio
         */
        public static final int AspectRatioFrameLayout_width_ratio = 0;
        /**
         * <p>This symbol is the offset where the {@link com.sollevia.common.R.attr#height_ratio}
         * attribute's value can be found in the {@link #AspectRatioFrameLayout} array.
         *
         * @attr name com.sollevia.common:height_ratio
         */
        public static final int AspectRatioFrameLayout_height_ratio = 1;

        public static final int[] FlowLayout = {
                0x7f010059, 0x7f01005a
        };
        /**
         * <p>This symbol is the offset where the {@link com.sollevia.common.R.attr#horizontalSpacing}
         * attribute's value can be found in the {@link #FlowLayout} array.
         *
         * @attr name com.sollevia.common:horizontalSpacing
         */
        public static final int FlowLayout_horizontalSpacing = 0;
        /**
         * <p>This symbol is the offset where the {@link com.sollevia.common.R.attr#verticalSpacing}
         * attribute's value can be found in the {@link #FlowLayout} array.
         *
         * @attr name com.sollevia.common:verticalSpacing
         */
        public static final int FlowLayout_verticalSpacing = 1;
        public static final int[] FontTextView = {
                0x7f01005b, 0x7f01005c, 0x7f01005d, 0x7f01005e,
                0x7f01005f, 0x7f010060, 0x7f010061
        };
        /**
         * <p>This symbol is the offset where the {@link com.sollevia.common.R.attr#font}
         * attribute's value can be found in the {@link #FontTextView} array.
         *
         * @attr name com.sollevia.common:font
         */
        public static final int FontTextView_font = 0;
        /**
         * <p>This symbol is the offset where the {@link com.sollevia.common.R.attr#uppercase}
         * attribute's value can be found in the {@link #FontTextView} array.
         *
         * @attr name com.sollevia.common:uppercase
         */
        public static final int FontTextView_uppercase = 1;
        /**
         * <p>This symbol is the offset where the {@link com.sollevia.common.R.attr#capitalize}
         * attribute's value can be found in the {@link #FontTextView} array.
         *
         * @attr name com.sollevia.common:capitalize
         */
        public static final int FontTextView_capitalize = 2;
        /**
         * <p>This symbol is the offset where the {@link com.sollevia.common.R.attr#customEllipsize}
         * attribute's value can be found in the {@link #FontTextView} array.
         *
         * @attr name com.sollevia.common:customEllipsize
         */
        public static final int FontTextView_customEllipsize = 3;
        /**
         * <p>This symbol is the offset where the {@link com.sollevia.common.R.attr#customEllipsizeText}
         * attribute's value can be found in the {@link #FontTextView} array.
         *
         * @attr name com.sollevia.common:customEllipsizeText
         */
        public static final int FontTextView_customEllipsizeText = 4;
        /**
         * <p>This symbol is the offset where the {@link com.sollevia.common.R.attr#customEllipsizeLink}
         * attribute's value can be found in the {@link #FontTextView} array.
         *
         * @attr name com.sollevia.common:customEllipsizeLink
         */
        public static final int FontTextView_customEllipsizeLink = 5;
        /**
         * <p>This symbol is the offset where the {@link com.sollevia.common.R.attr#defaultDimensionUnit}
         * attribute's value can be found in the {@link #FontTextView} array.
         *
         * @attr name com.sollevia.common:defaultDimensionUnit
         */
        public static final int FontTextView_defaultDimensionUnit = 6;
    }
}
