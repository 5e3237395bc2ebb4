package cn.qqtheme.framework.wheelpicker;

public final class R {
    public static final class attr {
        public static final int awv_centerTextColor = 0x7f010144;
        public static final int awv_dividerTextColor = 0x7f010146;
        public static final int awv_initialPosition = 0x7f010149;
        public static final int awv_isLoop = 0x7f010148;
        public static final int awv_itemsVisibleCount = 0x7f010147;
        public static final int awv_lineSpace = 0x7f010143;
        public static final int awv_outerTextColor = 0x7f010145;
        public static final int awv_scaleX = 0x7f01014a;
        public static final int awv_textsize = 0x7f010142;
    }

    public static final class styleable {
        public static final int[] androidWheelView = {
                0x7f010142, 0x7f010143, 0x7f010144, 0x7f010145, 0x7f010146, 0x7f010147, 0x7f010148, 0x7f010149, 0x7f01014a
        };
        public static final int androidWheelView_awv_centerTextColor = 2;
        public static final int androidWheelView_awv_dividerTextColor = 4;
        public static final int androidWheelView_awv_initialPosition = 7;
        public static final int androidWheelView_awv_isLoop = 6;
        public static final int androidWheelView_awv_itemsVisibleCount = 5;
        public static final int androidWheelView_awv_lineSpace = 1;
        public static final int androidWheelView_awv_outerTextColor = 3;
        public static final int androidWheelView_awv_scaleX = 8;
        public static final int androidWheelView_awv_textsize = 0;
    }
}
