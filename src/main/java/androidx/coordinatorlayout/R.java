package androidx.coordinatorlayout;

public final class R {
  private R() {}

  public static final class attr {
    public static final int coordinatorLayoutStyle = 2130968923;
    
    public static final int keylines = 2130969246;
    
    public static final int layout_anchor = 2130969259;
    
    public static final int layout_anchorGravity = 2130969260;
    
    public static final int layout_behavior = 2130969261;
    
    public static final int layout_dodgeInsetEdges = 2130969310;
    
    public static final int layout_insetEdge = 2130969320;
    
    public static final int layout_keyline = 2130969321;
    
    public static final int statusBarBackground = 2130969695;

    private attr() {}
  }

  public static final class id {
    public static final int bottom = 2131296365;
    
    public static final int end = 2131296560;
    
    public static final int left = 2131296670;
    
    public static final int none = 2131296780;
    
    public static final int right = 2131296847;
    
    public static final int start = 2131296922;
    
    public static final int top = 2131296978;

    private id() {}
  }

  public static final class style {
    public static final int Widget_Support_CoordinatorLayout = 2131952788;

    private style() {}
  }

  public static final class styleable {
    public static final int[] CoordinatorLayout = new int[] { 2130969246, 2130969695 };
    
    public static final int[] CoordinatorLayout_Layout = new int[] { 16842931, 2130969259, 2130969260, 2130969261, 2130969310, 2130969320, 2130969321 };
    
    public static final int CoordinatorLayout_Layout_android_layout_gravity = 0;
    
    public static final int CoordinatorLayout_Layout_layout_anchor = 1;
    
    public static final int CoordinatorLayout_Layout_layout_anchorGravity = 2;
    
    public static final int CoordinatorLayout_Layout_layout_behavior = 3;
    
    public static final int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;
    
    public static final int CoordinatorLayout_Layout_layout_insetEdge = 5;
    
    public static final int CoordinatorLayout_Layout_layout_keyline = 6;
    
    public static final int CoordinatorLayout_keylines = 0;
    
    public static final int CoordinatorLayout_statusBarBackground = 1;

    private styleable() {}
  }
}
