package androidx.coordinatorlayout;

public final class R {
  private R() {}

  public static final class attr {
    public static int coordinatorLayoutStyle = 0x7f040146;
    public static int keylines = 0x7f040267;
    public static int layout_anchor = 0x7f040273;
    public static int layout_anchorGravity = 0x7f040274;
    public static int layout_behavior = 0x7f040275;
    public static int layout_dodgeInsetEdges = 0x7f0402a2;
    public static int layout_insetEdge = 0x7f0402ab;
    public static int layout_keyline = 0x7f0402ac;
    public static int statusBarBackground = 0x7f04040f;

    private attr() {}
  }

  public static final class id {
    public static int bottom = 0x7f0a006a;
    public static int end = 0x7f0a00b3;
    public static int left = 0x7f0a012d;
    public static int none = 0x7f0a017d;
    public static int right = 0x7f0a01b0;
    public static int start = 0x7f0a01ef;
    public static int top = 0x7f0a021f;

    private id() {}
  }

  public static final class style {
    public static int Widget_Support_CoordinatorLayout = 0x7f1304b0;

    private style() {}
  }

  public static final class styleable {
    public static int[] CoordinatorLayout = { 0x7f040267, 0x7f04040f };
    public static int CoordinatorLayout_keylines = 0;
    public static int CoordinatorLayout_statusBarBackground = 1;
    public static int[] CoordinatorLayout_Layout = { 0x010100b3, 0x7f040273, 0x7f040274, 0x7f040275, 0x7f0402a2, 0x7f0402ab, 0x7f0402ac };
    public static int CoordinatorLayout_Layout_android_layout_gravity = 0;
    public static int CoordinatorLayout_Layout_layout_anchor = 1;
    public static int CoordinatorLayout_Layout_layout_anchorGravity = 2;
    public static int CoordinatorLayout_Layout_layout_behavior = 3;
    public static int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;
    public static int CoordinatorLayout_Layout_layout_insetEdge = 5;
    public static int CoordinatorLayout_Layout_layout_keyline = 6;

    private styleable() {}
  }
}
