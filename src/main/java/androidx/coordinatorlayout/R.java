package androidx.coordinatorlayout;

public final class R {
    private R() {
    }

    public static final class attr {
        public static int coordinatorLayoutStyle = 2130968898;
        public static int keylines = 2130969225;
        public static int layout_anchor = 2130969237;
        public static int layout_anchorGravity = 2130969238;
        public static int layout_behavior = 2130969239;
        public static int layout_dodgeInsetEdges = 2130969284;
        public static int layout_insetEdge = 2130969293;
        public static int layout_keyline = 2130969294;
        public static int statusBarBackground = 2130969637;

        private attr() {
        }
    }

    public static final class id {
        public static int bottom = 2131361899;
        public static int end = 2131361973;
        public static int left = 2131362094;
        public static int none = 2131362173;
        public static int right = 2131362229;
        public static int start = 2131362295;
        public static int top = 2131362343;

        private id() {
        }
    }

    public static final class style {
        public static int Widget_Support_CoordinatorLayout = 2132018352;

        private style() {
        }
    }

    public static final class styleable {
        public static int[] CoordinatorLayout = {2130969225, 2130969637};
        public static int CoordinatorLayout_keylines = 0;
        public static int CoordinatorLayout_statusBarBackground = 1;
        public static int[] CoordinatorLayout_Layout = {16842931, 2130969237, 2130969238, 2130969239, 2130969284, 2130969293, 2130969294};
        public static int CoordinatorLayout_Layout_android_layout_gravity = 0;
        public static int CoordinatorLayout_Layout_layout_anchor = 1;
        public static int CoordinatorLayout_Layout_layout_anchorGravity = 2;
        public static int CoordinatorLayout_Layout_layout_behavior = 3;
        public static int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;
        public static int CoordinatorLayout_Layout_layout_insetEdge = 5;
        public static int CoordinatorLayout_Layout_layout_keyline = 6;

        private styleable() {
        }
    }
}
