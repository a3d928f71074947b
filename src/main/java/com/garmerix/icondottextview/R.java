package com.garmerix.icondottextview;

public final class R {
    public static final class attr {
        public static final int direction = 2130968745;
        public static final int dot_alignTo = 2130968751;
        public static final int dot_alignToIcon = 2130968752;
        public static final int dot_color = 2130968753;
        public static final int dot_marginBottom = 2130968754;
        public static final int dot_marginLeft = 2130968755;
        public static final int dot_marginRight = 2130968756;
        public static final int dot_marginTop = 2130968757;
        public static final int dot_size = 2130968758;
        public static final int dot_text = 2130968759;
        public static final int dot_textColor = 2130968760;
        public static final int dot_textSize = 2130968761;
        public static final int dot_visible = 2130968762;
        public static final int icon = 2130968830;
        public static final int icon_height = 2130968833;
        public static final int icon_size = 2130968834;
        public static final int icon_width = 2130968835;
        public static final int spacing = 2130969067;
        public static final int text = 2130969113;
        public static final int textColor = 2130969123;
        public static final int textSize = 2130969127;
    }
    public static final class dimen {
        public static final int default_dot_size = 2131165286;
        public static final int default_dot_text_size = 2131165287;
        public static final int default_icon_size = 2131165289;
        public static final int default_text_size = 2131165293;
    }
    public static final class id {
        public static final int bottom = 2131296339;
        public static final int column = 2131296455;
        public static final int column_reverse = 2131296457;
        public static final int left = 2131296732;
        public static final int right = 2131296909;
        public static final int row = 2131296925;
        public static final int row_reverse = 2131296926;
        public static final int top = 2131297059;
    }
    public static final class styleable {
        public static final int[] IconDotTextView = { R.attr.direction, R.attr.dot_alignTo, R.attr.dot_alignToIcon, R.attr.dot_color, R.attr.dot_marginBottom, R.attr.dot_marginLeft, R.attr.dot_marginRight, R.attr.dot_marginTop, R.attr.dot_size, R.attr.dot_text, R.attr.dot_textColor, R.attr.dot_textSize, R.attr.dot_visible, R.attr.icon, R.attr.icon_height, R.attr.icon_size, R.attr.icon_width, R.attr.spacing, R.attr.text, R.attr.textColor, R.attr.textSize };
        public static final int IconDotTextView_direction = 0;
        public static final int IconDotTextView_dot_alignTo = 1;
        public static final int IconDotTextView_dot_alignToIcon = 2;
        public static final int IconDotTextView_dot_color = 3;
        public static final int IconDotTextView_dot_marginBottom = 4;
        public static final int IconDotTextView_dot_marginLeft = 5;
        public static final int IconDotTextView_dot_marginRight = 6;
        public static final int IconDotTextView_dot_marginTop = 7;
        public static final int IconDotTextView_dot_size = 8;
        public static final int IconDotTextView_dot_text = 9;
        public static final int IconDotTextView_dot_textColor = 10;
        public static final int IconDotTextView_dot_textSize = 11;
        public static final int IconDotTextView_dot_visible = 12;
        public static final int IconDotTextView_icon = 13;
        public static final int IconDotTextView_icon_height = 14;
        public static final int IconDotTextView_icon_size = 15;
        public static final int IconDotTextView_icon_width = 16;
        public static final int IconDotTextView_spacing = 17;
        public static final int IconDotTextView_text = 18;
        public static final int IconDotTextView_textColor = 19;
        public static final int IconDotTextView_textSize = 20;
    }
}
