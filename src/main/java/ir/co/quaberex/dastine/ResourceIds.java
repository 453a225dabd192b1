/*
 * Holds a set of named static int identifiers under one abstract class, so other code can refer to
 * each value by name rather than by its number. There is no behaviour here, only fields.
 */
package ir.co.quaberex.dastine;

/**
 * The class is abstract and declares no methods, so its fields are only ever reached statically.
 * None of the fields is final, so any code may reassign one, and every later reader sees the new
 * value.
 */
public abstract class ResourceIds {
    public static int AlertDialogCustom = 2131951618;
    public static int AppTheme = 2131951625;
    public static int AppTheme_AppBarOverlay = 2131951626;
    public static int AppTheme_Dark = 2131951627;
    public static int AppTheme_Dark_Dialog = 2131951628;
    public static int Dropdown = 2131951899;
    public static int GreenButtonThemeOverlay = 2131951901;
    public static int HelperTextAppearance = 2131951902;
    public static int LoginTextInputLayoutStyle = 2131951903;
    public static int LoginTextInputLayoutStyleFilled = 2131951904;
    public static int MyAnimation_Window = 2131951924;
    public static int MyCustomTheme_ForAnimation = 2131951925;
    public static int ProgressBarTheme = 2131951973;
    public static int RedButtonThemeOverlay = 2131951974;
    public static int SCBSwitch = 2131951996;
    public static int ShapeAppearance_MyApp_CircularButton = 2131952008;
    public static int TextInputLayoutTheme = 2131952148;
    public static int WhiteButtonThemeOverlay = 2131952353;
    public static int WhiteButtonThemeOverlay_with_alpha = 2131952354;
    public static int Widget_App_ButtonStyle_green = 2131952355;
    public static int Widget_App_ButtonStyle_red = 2131952356;
    public static int Widget_App_ButtonStyle_white = 2131952357;
    public static int Widget_App_ButtonStyle_white_with_alpha = 2131952358;
    public static int Widget_MyApp_CircularMaterialButton = 2131952705;
    public static int button = 2131952710;
    public static int customNumberPicker = 2131952711;
    public static int editbox = 2131952714;
    public static int myToast_Is_Error = 2131952727;
    public static int myToast_Is_Information = 2131952728;
    public static int myToast_Is_Successfull = 2131952729;
    public static int orangeButtonThemeOverlay = 2131952730;
    public static int theme_activity_dialog = 2131952735;
}
