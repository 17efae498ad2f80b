/*
 * Gathers integer view identifiers as static fields so other code can name them. There are two
 * kinds of entry. The first block sets each field to an int literal, and the field's name is that
 * literal written in hexadecimal. The later fields copy their value from the matching field of the
 * generated R.id class and are named after a view. No field is computed from another field here or
 * changed after initialization. Several names point at the same R.id entry, so callers using
 * either spelling get the same int.
 */
package app.resources;

/**
 * Final and stateless: it has only static fields and no methods. It holds no mutable state, so
 * reading any field from any thread gives the value fixed at class initialization.
 */
public final class ResourceIds {
  /**
   * The name is the value in hexadecimal. 0x7f0a0000 is 2131361792, and 0x4b adds 75, giving
   * 2131361867. Editing only the name or only the number breaks that match, and no code here
   * checks it.
   */
  public static final int id7f0a004b = 2131361867;

  /**
   * 0x7a is 122, so 2131361792 + 122 = 2131361914. The literal block runs in rising order with
   * gaps, here from 0x4b straight to 0x7a. No field in this class holds any value in between.
   */
  public static final int id7f0a007a = 2131361914;

  /**
   * Each literal field is a compile-time constant, so javac copies the number into every class
   * that reads it. Changing a value here only reaches those classes once they are recompiled too.
   */
  public static final int id7f0a008e = 2131361934;

  /**
   * The leading hex digit 7 keeps the sign bit clear, so every value in this block is a positive
   * int below 0x80000000. A decimal literal of 2147483648 or more would not compile as an int.
   */
  public static final int id7f0a0090 = 2131361936;

  /**
   * Being int constant expressions, these fields can serve as case labels in a switch over an id.
   * Two labels with the same value would be a compile error, which the rising, distinct values
   * here avoid.
   */
  public static final int id7f0a0093 = 2131361939;

  /**
   * 0x9b is 155, giving 2131361947. The next field, 0x9c, is one higher, so neighbouring names
   * that differ by one in hex also differ by one in value.
   */
  public static final int id7f0a009b = 2131361947;

  public static final int id7f0a009c = 2131361948;

  public static final int id7f0a009e = 2131361950;

  public static final int id7f0a009f = 2131361951;

  /**
   * 0xa8 is 168, giving 2131361960. Decimal and hex spellings must be kept in step by hand when an
   * entry is added.
   */
  public static final int id7f0a00a8 = 2131361960;

  public static final int id7f0a00b0 = 2131361968;

  public static final int id7f0a00b2 = 2131361970;

  public static final int id7f0a00cd = 2131361997;

  public static final int id7f0a00cf = 2131361999;

  public static final int id7f0a00d5 = 2131362005;

  public static final int id7f0a00ea = 2131362026;

  public static final int id7f0a00eb = 2131362027;

  public static final int id7f0a00ee = 2131362030;

  public static final int id7f0a00ef = 2131362031;

  public static final int id7f0a00f5 = 2131362037;

  public static final int id7f0a00f7 = 2131362039;

  public static final int id7f0a00f9 = 2131362041;

  /**
   * First entry past 0xff: 0x102 is 258, so 2131361792 + 258 = 2131362050. The name keeps four hex
   * digits after 7f0a, padding with zeros.
   */
  public static final int id7f0a0102 = 2131362050;

  public static final int id7f0a0111 = 2131362065;

  public static final int id7f0a0114 = 2131362068;

  public static final int id7f0a0127 = 2131362087;

  /**
   * Fields 0x140, 0x141 and 0x142 form a run of three consecutive values, 2131362112 to
   * 2131362114.
   */
  public static final int id7f0a0140 = 2131362112;

  public static final int id7f0a0141 = 2131362113;

  public static final int id7f0a0142 = 2131362114;

  public static final int id7f0a014b = 2131362123;

  public static final int id7f0a0151 = 2131362129;

  public static final int id7f0a0161 = 2131362145;

  public static final int id7f0a0162 = 2131362146;

  public static final int id7f0a016a = 2131362154;

  public static final int id7f0a016d = 2131362157;

  public static final int id7f0a0178 = 2131362168;

  /**
   * From 0x17a to 0x180 the names run without a gap, seven values from 2131362170 to 2131362176.
   * 0x181 and 0x182 are skipped before 0x183.
   */
  public static final int id7f0a017a = 2131362170;

  public static final int id7f0a017b = 2131362171;

  public static final int id7f0a017c = 2131362172;

  public static final int id7f0a017d = 2131362173;

  public static final int id7f0a017e = 2131362174;

  public static final int id7f0a017f = 2131362175;

  public static final int id7f0a0180 = 2131362176;

  public static final int id7f0a0183 = 2131362179;

  public static final int id7f0a0188 = 2131362184;

  public static final int id7f0a018f = 2131362191;

  public static final int id7f0a0193 = 2131362195;

  public static final int id7f0a019e = 2131362206;

  public static final int id7f0a019f = 2131362207;

  public static final int id7f0a01a1 = 2131362209;

  public static final int id7f0a01ab = 2131362219;

  public static final int id7f0a01b5 = 2131362229;

  public static final int id7f0a01d0 = 2131362256;

  public static final int id7f0a01d1 = 2131362257;

  public static final int id7f0a01dd = 2131362269;

  public static final int id7f0a01de = 2131362270;

  public static final int id7f0a01e1 = 2131362273;

  public static final int id7f0a01e3 = 2131362275;

  public static final int id7f0a01e8 = 2131362280;

  public static final int id7f0a0205 = 2131362309;

  public static final int id7f0a020c = 2131362316;

  public static final int id7f0a022b = 2131362347;

  public static final int id7f0a0266 = 2131362406;

  public static final int id7f0a026e = 2131362414;

  public static final int id7f0a028e = 2131362446;

  public static final int id7f0a028f = 2131362447;

  public static final int id7f0a029c = 2131362460;

  public static final int id7f0a02ad = 2131362477;

  public static final int id7f0a02c3 = 2131362499;

  /**
   * The run 0x2f6 to 0x2fc covers 2131362550 to 2131362556. Each step adds one to both name and
   * value.
   */
  public static final int id7f0a02f6 = 2131362550;

  public static final int id7f0a02f7 = 2131362551;

  public static final int id7f0a02f8 = 2131362552;

  public static final int id7f0a02f9 = 2131362553;

  public static final int id7f0a02fa = 2131362554;

  public static final int id7f0a02fb = 2131362555;

  public static final int id7f0a02fc = 2131362556;

  public static final int id7f0a02ff = 2131362559;

  public static final int id7f0a0303 = 2131362563;

  public static final int id7f0a0310 = 2131362576;

  public static final int id7f0a0315 = 2131362581;

  public static final int id7f0a0326 = 2131362598;

  public static final int id7f0a032e = 2131362606;

  public static final int id7f0a0346 = 2131362630;

  public static final int id7f0a034d = 2131362637;

  public static final int id7f0a035a = 2131362650;

  public static final int id7f0a0365 = 2131362661;

  public static final int id7f0a0378 = 2131362680;

  public static final int id7f0a03a6 = 2131362726;

  public static final int id7f0a03aa = 2131362730;

  public static final int id7f0a03ac = 2131362732;

  public static final int id7f0a03b1 = 2131362737;

  public static final int id7f0a03bb = 2131362747;

  /**
   * 0x447 is 1095, giving 2131362887. That is a jump of 140 from the previous entry, 0x3bb, the
   * widest gap near here.
   */
  public static final int id7f0a0447 = 2131362887;

  public static final int id7f0a04aa = 2131362986;

  public static final int id7f0a04c4 = 2131363012;

  public static final int id7f0a04c7 = 2131363015;

  public static final int id7f0a04d7 = 2131363031;

  public static final int id7f0a0531 = 2131363121;

  public static final int id7f0a0534 = 2131363124;

  public static final int id7f0a0535 = 2131363125;

  public static final int id7f0a053b = 2131363131;

  public static final int id7f0a0548 = 2131363144;

  public static final int id7f0a0549 = 2131363145;

  public static final int id7f0a054c = 2131363148;

  public static final int id7f0a054d = 2131363149;

  public static final int id7f0a054e = 2131363150;

  public static final int id7f0a0550 = 2131363152;

  public static final int id7f0a0554 = 2131363156;

  public static final int id7f0a0555 = 2131363157;

  public static final int id7f0a0556 = 2131363158;

  public static final int id7f0a0563 = 2131363171;

  public static final int id7f0a0564 = 2131363172;

  public static final int id7f0a0565 = 2131363173;

  public static final int id7f0a0566 = 2131363174;

  public static final int id7f0a0567 = 2131363175;

  public static final int id7f0a056a = 2131363178;

  public static final int id7f0a056d = 2131363181;

  public static final int id7f0a057a = 2131363194;

  public static final int id7f0a0584 = 2131363204;

  public static final int id7f0a0585 = 2131363205;

  public static final int id7f0a0587 = 2131363207;

  public static final int id7f0a058c = 2131363212;

  public static final int id7f0a058e = 2131363214;

  /**
   * The run from 0x5ae to 0x5b7 begins two past this entry. 0x5ad has no field, so 2131363245
   * appears nowhere in the block.
   */
  public static final int id7f0a05ac = 2131363244;

  public static final int id7f0a05ae = 2131363246;

  public static final int id7f0a05af = 2131363247;

  public static final int id7f0a05b0 = 2131363248;

  public static final int id7f0a05b1 = 2131363249;

  public static final int id7f0a05b2 = 2131363250;

  public static final int id7f0a05b3 = 2131363251;

  public static final int id7f0a05b4 = 2131363252;

  public static final int id7f0a05b5 = 2131363253;

  public static final int id7f0a05b6 = 2131363254;

  public static final int id7f0a05b7 = 2131363255;

  public static final int id7f0a05b9 = 2131363257;

  public static final int id7f0a05ba = 2131363258;

  public static final int id7f0a05bb = 2131363259;

  public static final int id7f0a05c1 = 2131363265;

  public static final int id7f0a05c2 = 2131363266;

  public static final int id7f0a05c6 = 2131363270;

  public static final int id7f0a05c7 = 2131363271;

  public static final int id7f0a05cb = 2131363275;

  public static final int id7f0a05cc = 2131363276;

  /**
   * 0x5da to 0x5dd are four consecutive values, 2131363290 to 2131363293. 0x5de is skipped before
   * 0x5df to 0x5e2 continue.
   */
  public static final int id7f0a05da = 2131363290;

  public static final int id7f0a05db = 2131363291;

  public static final int id7f0a05dc = 2131363292;

  public static final int id7f0a05dd = 2131363293;

  public static final int id7f0a05df = 2131363295;

  public static final int id7f0a05e0 = 2131363296;

  public static final int id7f0a05e1 = 2131363297;

  public static final int id7f0a05e2 = 2131363298;

  public static final int id7f0a05e7 = 2131363303;

  public static final int id7f0a05e8 = 2131363304;

  public static final int id7f0a05e9 = 2131363305;

  public static final int id7f0a05ea = 2131363306;

  public static final int id7f0a05ec = 2131363308;

  public static final int id7f0a05ed = 2131363309;

  public static final int id7f0a05ee = 2131363310;

  public static final int id7f0a05ef = 2131363311;

  public static final int id7f0a05f0 = 2131363312;

  public static final int id7f0a05f3 = 2131363315;

  public static final int id7f0a05f4 = 2131363316;

  public static final int id7f0a05f5 = 2131363317;

  public static final int id7f0a05f8 = 2131363320;

  public static final int id7f0a0603 = 2131363331;

  public static final int id7f0a0604 = 2131363332;

  public static final int id7f0a0605 = 2131363333;

  public static final int id7f0a0610 = 2131363344;

  public static final int id7f0a0611 = 2131363345;

  public static final int id7f0a0632 = 2131363378;

  public static final int id7f0a063c = 2131363388;

  public static final int id7f0a063d = 2131363389;

  public static final int id7f0a063f = 2131363391;

  public static final int id7f0a0640 = 2131363392;

  public static final int id7f0a0641 = 2131363393;

  public static final int id7f0a066b = 2131363435;

  public static final int id7f0a066d = 2131363437;

  public static final int id7f0a0677 = 2131363447;

  public static final int id7f0a0690 = 2131363472;

  public static final int id7f0a06a2 = 2131363490;

  /**
   * 0x6df is 1759, giving 2131363551. The next field, 0x6e5, leaves a gap of six.
   */
  public static final int id7f0a06df = 2131363551;

  public static final int id7f0a06e5 = 2131363557;

  public static final int id7f0a06e6 = 2131363558;

  /**
   * 0x6e8 to 0x6f2 form the longest unbroken run in the block, eleven values from 2131363560 to
   * 2131363570.
   */
  public static final int id7f0a06e8 = 2131363560;

  public static final int id7f0a06e9 = 2131363561;

  public static final int id7f0a06ea = 2131363562;

  public static final int id7f0a06eb = 2131363563;

  public static final int id7f0a06ec = 2131363564;

  public static final int id7f0a06ed = 2131363565;

  public static final int id7f0a06ee = 2131363566;

  public static final int id7f0a06ef = 2131363567;

  public static final int id7f0a06f0 = 2131363568;

  public static final int id7f0a06f1 = 2131363569;

  public static final int id7f0a06f2 = 2131363570;

  public static final int id7f0a06f5 = 2131363573;

  public static final int id7f0a06fa = 2131363578;

  public static final int id7f0a0706 = 2131363590;

  public static final int id7f0a0716 = 2131363606;

  public static final int id7f0a0729 = 2131363625;

  public static final int id7f0a072e = 2131363630;

  public static final int id7f0a073a = 2131363642;

  public static final int id7f0a073b = 2131363643;

  public static final int id7f0a0743 = 2131363651;

  public static final int id7f0a0744 = 2131363652;

  public static final int id7f0a0746 = 2131363654;

  public static final int id7f0a0749 = 2131363657;

  public static final int id7f0a074d = 2131363661;

  public static final int id7f0a074f = 2131363663;

  public static final int id7f0a0753 = 2131363667;

  public static final int id7f0a0754 = 2131363668;

  public static final int id7f0a075e = 2131363678;

  public static final int id7f0a075f = 2131363679;

  public static final int id7f0a0763 = 2131363683;

  public static final int id7f0a0764 = 2131363684;

  public static final int id7f0a0765 = 2131363685;

  public static final int id7f0a077b = 2131363707;

  public static final int id7f0a077f = 2131363711;

  public static final int id7f0a0789 = 2131363721;

  public static final int id7f0a0795 = 2131363733;

  public static final int id7f0a0798 = 2131363736;

  public static final int id7f0a0799 = 2131363737;

  public static final int id7f0a079a = 2131363738;

  public static final int id7f0a07ad = 2131363757;

  public static final int id7f0a07ae = 2131363758;

  public static final int id7f0a07b1 = 2131363761;

  public static final int id7f0a07b7 = 2131363767;

  /**
   * Last and largest literal: 0x7b8 is 1976, giving 2131363768. New literal entries placed after
   * it keep the rising order only if their value is higher.
   */
  public static final int id7f0a07b8 = 2131363768;

  /**
   * The story SDK's toast text view; an R id, so it keeps no hexadecimal name.
   */
  public static final int toastText = com.ethiotelecom.androidsync.R.id.imp_toast_text;

  // The story SDK's dialog views; R ids, so they keep no hexadecimal name.
  public static final int title = com.ethiotelecom.androidsync.R.id.imp_title;
  /**
   * The R-backed fields take whatever value the named R.id field holds. Each initializer reads
   * only R.id and never another field of this class, so reordering these lines changes no value.
   */
  public static final int subtitle = com.ethiotelecom.androidsync.R.id.imp_subtitle;
  public static final int message = com.ethiotelecom.androidsync.R.id.imp_message;
  public static final int percent = com.ethiotelecom.androidsync.R.id.imp_percent;
  /**
   * Aliases the same R.id entry as progressBar further down, so the two names always hold equal
   * ints. It does not alias idProgressBar, which reads a separate entry.
   */
  public static final int progress_bar = com.ethiotelecom.androidsync.R.id.imp_progress_bar;
  /**
   * cancel_button, cancelButton and idCancelButton read three different R.id entries. They are
   * distinct ids despite the similar names, and one cannot stand in for another.
   */
  public static final int cancel_button = com.ethiotelecom.androidsync.R.id.imp_cancel_button;
  public static final int choiceContainer = com.ethiotelecom.androidsync.R.id.imp_choice_container;
  public static final int choiceIcon = com.ethiotelecom.androidsync.R.id.imp_choice_icon;
  public static final int checkIcon = com.ethiotelecom.androidsync.R.id.imp_check_icon;
  public static final int checkmark = com.ethiotelecom.androidsync.R.id.imp_checkmark;
  public static final int icon = com.ethiotelecom.androidsync.R.id.imp_icon;
  public static final int titleContainer = com.ethiotelecom.androidsync.R.id.imp_title_container;
  public static final int button0 = com.ethiotelecom.androidsync.R.id.imp_button0;
  public static final int button1 = com.ethiotelecom.androidsync.R.id.imp_button1;
  public static final int button2 = com.ethiotelecom.androidsync.R.id.imp_button2;
  public static final int itemContainer = com.ethiotelecom.androidsync.R.id.imp_item_container;
  public static final int topScrollIndicator = com.ethiotelecom.androidsync.R.id.imp_top_scroll_indicator;
  public static final int bottomScrollIndicator = com.ethiotelecom.androidsync.R.id.imp_bottom_scroll_indicator;
  public static final int scrollView = com.ethiotelecom.androidsync.R.id.imp_scroll_view;
  public static final int scrollContent = com.ethiotelecom.androidsync.R.id.imp_scroll_content;
  /**
   * The R.id name here is not the snake-case form of the Java name: cancelButton reads imp_cancel,
   * and confirmButton likewise reads imp_confirm. So the R field name cannot be derived
   * mechanically from the constant's name.
   */
  public static final int cancelButton = com.ethiotelecom.androidsync.R.id.imp_cancel;
  public static final int confirmButton = com.ethiotelecom.androidsync.R.id.imp_confirm;
  public static final int inputField = com.ethiotelecom.androidsync.R.id.imp_input_field;
  /**
   * fontName and idFontName read different R.id entries, as do titleText and idTitleText. The id
   * prefix on the Java side matches an id segment in the R name, not a shared value.
   */
  public static final int fontName = com.ethiotelecom.androidsync.R.id.imp_font_name;
  public static final int swatch = com.ethiotelecom.androidsync.R.id.imp_swatch;
  public static final int cropLabel = com.ethiotelecom.androidsync.R.id.imp_crop_label;
  public static final int cropPreview = com.ethiotelecom.androidsync.R.id.imp_crop_preview;
  public static final int rotation_option_button = com.ethiotelecom.androidsync.R.id.imp_rotation_option_button;

    // Names the story SDK reads by; each resource holds or shows its own name.
    public static final int ASPECT_RATIO_LAYOUT = com.ethiotelecom.androidsync.R.id.imp_aspect_ratio_layout;
    public static final int ATOMIC_MENU_BODY = com.ethiotelecom.androidsync.R.id.imp_atomic_menu_body;
    public static final int ATOMIC_MENU_IMAGE = com.ethiotelecom.androidsync.R.id.imp_atomic_menu_image;
    public static final int ATOMIC_TEXT_1 = com.ethiotelecom.androidsync.R.id.imp_atomic_text_1;
    public static final int BOUNCE_BUTTON = com.ethiotelecom.androidsync.R.id.imp_bounce_button;
    public static final int CONTROL_SEEK_BAR = com.ethiotelecom.androidsync.R.id.imp_control_seek_bar;
    public static final int CONTROL_TITLE = com.ethiotelecom.androidsync.R.id.imp_control_title;
    public static final int DOWNLOADING_TEXT = com.ethiotelecom.androidsync.R.id.imp_downloading_text;
    /**
     * FILTER_LIST, idFilterList and colorFilterList each read their own R.id entry, so three
     * separate ids exist for filter lists.
     */
    public static final int FILTER_LIST = com.ethiotelecom.androidsync.R.id.imp_filter_list;
    public static final int FRAMERATE_CONTROLS = com.ethiotelecom.androidsync.R.id.imp_framerate_controls;
    public static final int LOOP_BUTTON = com.ethiotelecom.androidsync.R.id.imp_loop_button;
    /**
     * Same R.id entry as overlayEditorView. It differs from overlayEditor and overlay_editor,
     * which both read the editor entry without the view suffix.
     */
    public static final int OVERLAY_EDITOR_VIEW = com.ethiotelecom.androidsync.R.id.imp_overlay_editor_view;
    public static final int PREPARING_TEXT = com.ethiotelecom.androidsync.R.id.imp_preparing_text;
    /**
     * Same R.id entry as previewImage, and separate from scenePreviewImage.
     */
    public static final int PREVIEW_IMAGE = com.ethiotelecom.androidsync.R.id.imp_preview_image;
    public static final int addPhotosButton = com.ethiotelecom.androidsync.R.id.imp_add_photos_button;
    /**
     * addStickerButton and add_sticker_button both read the same R.id entry. Either name finds the
     * same view, and dropping one breaks only the callers that used that spelling.
     */
    public static final int addStickerButton = com.ethiotelecom.androidsync.R.id.imp_add_sticker_button;
    public static final int add_sticker_button = com.ethiotelecom.androidsync.R.id.imp_add_sticker_button;
    public static final int alignCenterButton = com.ethiotelecom.androidsync.R.id.imp_align_center_button;
    public static final int alignLeftButton = com.ethiotelecom.androidsync.R.id.imp_align_left_button;
    public static final int alignRightButton = com.ethiotelecom.androidsync.R.id.imp_align_right_button;
    public static final int animation_image = com.ethiotelecom.androidsync.R.id.imp_animation_image;
    public static final int applyButton = com.ethiotelecom.androidsync.R.id.imp_apply_button;
    public static final int artworkImage = com.ethiotelecom.androidsync.R.id.imp_artwork_image;
    public static final int aspect_ratio_layout = com.ethiotelecom.androidsync.R.id.imp_aspect_ratio_layout;
    public static final int audioRecorderButton = com.ethiotelecom.androidsync.R.id.imp_audio_recorder_button;
    public static final int audioRecorderCurrentPosition = com.ethiotelecom.androidsync.R.id.imp_audio_recorder_current_position;
    public static final int audioRecorderDuration = com.ethiotelecom.androidsync.R.id.imp_audio_recorder_duration;
    public static final int audioRecorderFrame = com.ethiotelecom.androidsync.R.id.imp_audio_recorder_frame;
    public static final int audioRecorderProgressBar = com.ethiotelecom.androidsync.R.id.imp_audio_recorder_progress_bar;
    public static final int backButton = com.ethiotelecom.androidsync.R.id.imp_back_button;
    public static final int bordersButton = com.ethiotelecom.androidsync.R.id.imp_borders_button;
    public static final int bottomNavigation = com.ethiotelecom.androidsync.R.id.imp_bottom_navigation;
    public static final int canvasFrame = com.ethiotelecom.androidsync.R.id.imp_canvas_frame;
    public static final int clickTarget = com.ethiotelecom.androidsync.R.id.imp_click_target;
    public static final int closeButton = com.ethiotelecom.androidsync.R.id.imp_close_button;
    public static final int coachMarkButton = com.ethiotelecom.androidsync.R.id.imp_coach_mark_button;
    public static final int coachMarkMessage = com.ethiotelecom.androidsync.R.id.imp_coach_mark_message;
    public static final int coachMarkSubtitle = com.ethiotelecom.androidsync.R.id.imp_coach_mark_subtitle;
    public static final int collageContainer = com.ethiotelecom.androidsync.R.id.imp_collage_container;
    public static final int collageView = com.ethiotelecom.androidsync.R.id.imp_collage_view;
    public static final int colorFilterList = com.ethiotelecom.androidsync.R.id.imp_color_filter_list;
    public static final int colorOverlay = com.ethiotelecom.androidsync.R.id.imp_color_overlay;
    public static final int colorPicker = com.ethiotelecom.androidsync.R.id.imp_color_picker;
    public static final int content_root = com.ethiotelecom.androidsync.R.id.imp_content_root;
    public static final int controls = com.ethiotelecom.androidsync.R.id.imp_controls;
    public static final int cropImageView = com.ethiotelecom.androidsync.R.id.imp_crop_image_view;
    public static final int cropRatioList = com.ethiotelecom.androidsync.R.id.imp_crop_ratio_list;
    public static final int currentFontText = com.ethiotelecom.androidsync.R.id.imp_current_font_text;
    public static final int customActionButton = com.ethiotelecom.androidsync.R.id.imp_custom_action_button;
    public static final int descriptionText = com.ethiotelecom.androidsync.R.id.imp_description_text;
    public static final int doneButton = com.ethiotelecom.androidsync.R.id.imp_done_button;
    public static final int editPhotoButton = com.ethiotelecom.androidsync.R.id.imp_edit_photo_button;
    /**
     * empty_segment_view, first_segment_view, second_segment_view and segment_view each read their
     * own R.id entry, so four distinct segment ids exist.
     */
    public static final int empty_segment_view = com.ethiotelecom.androidsync.R.id.imp_empty_segment_view;
    public static final int fadingProgressBar = com.ethiotelecom.androidsync.R.id.imp_fading_progress_bar;
    public static final int fallbackImage = com.ethiotelecom.androidsync.R.id.imp_fallback_image;
    public static final int featuredTrackTile = com.ethiotelecom.androidsync.R.id.imp_featured_track_tile;
    public static final int filterContainer = com.ethiotelecom.androidsync.R.id.imp_filter_container;
    public static final int filterSelection = com.ethiotelecom.androidsync.R.id.imp_filter_selection;
    public static final int filterThumbnail = com.ethiotelecom.androidsync.R.id.imp_filter_thumbnail;
    public static final int filterTitle = com.ethiotelecom.androidsync.R.id.imp_filter_title;
    public static final int first_segment_view = com.ethiotelecom.androidsync.R.id.imp_first_segment_view;
    public static final int fontList = com.ethiotelecom.androidsync.R.id.imp_font_list;
    public static final int fragmentContainer = com.ethiotelecom.androidsync.R.id.imp_fragment_container;
    public static final int galleryContainer = com.ethiotelecom.androidsync.R.id.imp_gallery_container;
    public static final int groupList = com.ethiotelecom.androidsync.R.id.imp_group_list;
    public static final int headerTitle = com.ethiotelecom.androidsync.R.id.imp_header_title;
    public static final int idAudioArtwork = com.ethiotelecom.androidsync.R.id.imp_id_audio_artwork;
    public static final int idAudioBackground = com.ethiotelecom.androidsync.R.id.imp_id_audio_background;
    public static final int idCancelButton = com.ethiotelecom.androidsync.R.id.imp_id_cancel_button;
    public static final int idDoneButton = com.ethiotelecom.androidsync.R.id.imp_id_done_button;
    public static final int idDragHandle = com.ethiotelecom.androidsync.R.id.imp_id_drag_handle;
    public static final int idEditAudio = com.ethiotelecom.androidsync.R.id.imp_id_edit_audio;
    public static final int idFilterList = com.ethiotelecom.androidsync.R.id.imp_id_filter_list;
    public static final int idFontList = com.ethiotelecom.androidsync.R.id.imp_id_font_list;
    public static final int idFontName = com.ethiotelecom.androidsync.R.id.imp_id_font_name;
    /**
     * The four guide ids, bottom, left, right and top, are separate entries, one per side.
     */
    public static final int idGuideBottom = com.ethiotelecom.androidsync.R.id.imp_id_guide_bottom;
    public static final int idGuideLeft = com.ethiotelecom.androidsync.R.id.imp_id_guide_left;
    public static final int idGuideRight = com.ethiotelecom.androidsync.R.id.imp_id_guide_right;
    public static final int idGuideTop = com.ethiotelecom.androidsync.R.id.imp_id_guide_top;
    public static final int idImageView = com.ethiotelecom.androidsync.R.id.imp_id_image_view;
    public static final int idItemImage = com.ethiotelecom.androidsync.R.id.imp_id_item_image;
    public static final int idLoadingContainer = com.ethiotelecom.androidsync.R.id.imp_id_loading_container;
    public static final int idProgressBar = com.ethiotelecom.androidsync.R.id.imp_id_progress_bar;
    public static final int idRemoveAudio = com.ethiotelecom.androidsync.R.id.imp_id_remove_audio;
    public static final int idSelectedOverlay = com.ethiotelecom.androidsync.R.id.imp_id_selected_overlay;
    public static final int idTextBox = com.ethiotelecom.androidsync.R.id.imp_id_text_box;
    public static final int idTextContainer = com.ethiotelecom.androidsync.R.id.imp_id_text_container;
    public static final int idTextInput = com.ethiotelecom.androidsync.R.id.imp_id_text_input;
    public static final int idTextPanel = com.ethiotelecom.androidsync.R.id.imp_id_text_panel;
    public static final int idTitle = com.ethiotelecom.androidsync.R.id.imp_id_title;
    public static final int idTitleText = com.ethiotelecom.androidsync.R.id.imp_id_title_text;
    public static final int image = com.ethiotelecom.androidsync.R.id.imp_image;
    public static final int insetsView = com.ethiotelecom.androidsync.R.id.imp_insets_view;
    public static final int loadingOverlay = com.ethiotelecom.androidsync.R.id.imp_loading_overlay;
    public static final int markupView = com.ethiotelecom.androidsync.R.id.imp_markup_view;
    public static final int mediaTile = com.ethiotelecom.androidsync.R.id.imp_media_tile;
    public static final int menuButton = com.ethiotelecom.androidsync.R.id.imp_menu_button;
    public static final int messageLabel = com.ethiotelecom.androidsync.R.id.imp_message_label;
    public static final int navHostFragment = com.ethiotelecom.androidsync.R.id.imp_nav_host_fragment;
    /**
     * negative_button and positive_button read different entries. They are unrelated to button0,
     * button1 and button2 above, which have their own ids.
     */
    public static final int negative_button = com.ethiotelecom.androidsync.R.id.imp_negative_button;
    public static final int nextButton = com.ethiotelecom.androidsync.R.id.imp_next_button;
    public static final int optionsPager = com.ethiotelecom.androidsync.R.id.imp_options_pager;
    public static final int originalIndicator = com.ethiotelecom.androidsync.R.id.imp_original_indicator;
    public static final int overlayEditor = com.ethiotelecom.androidsync.R.id.imp_overlay_editor;
    public static final int overlayEditorView = com.ethiotelecom.androidsync.R.id.imp_overlay_editor_view;
    /**
     * Aliases overlayEditor, so a lookup by either spelling targets the same view id.
     */
    public static final int overlay_editor = com.ethiotelecom.androidsync.R.id.imp_overlay_editor;
    public static final int pageFrame = com.ethiotelecom.androidsync.R.id.imp_page_frame;
    public static final int pageIndicator = com.ethiotelecom.androidsync.R.id.imp_page_indicator;
    /**
     * pause_button and play_button read different entries from playerPauseButton and
     * playerPlayButton, so the two pairs are not interchangeable.
     */
    public static final int pause_button = com.ethiotelecom.androidsync.R.id.imp_pause_button;
    public static final int penBlurButton = com.ethiotelecom.androidsync.R.id.imp_pen_blur_button;
    public static final int penSolidButton = com.ethiotelecom.androidsync.R.id.imp_pen_solid_button;
    public static final int penTransparentButton = com.ethiotelecom.androidsync.R.id.imp_pen_transparent_button;
    public static final int photoTile = com.ethiotelecom.androidsync.R.id.imp_photo_tile;
    public static final int photoView = com.ethiotelecom.androidsync.R.id.imp_photo_view;
    public static final int play_button = com.ethiotelecom.androidsync.R.id.imp_play_button;
    public static final int playerBackButton = com.ethiotelecom.androidsync.R.id.imp_player_back_button;
    public static final int playerCurrentPosition = com.ethiotelecom.androidsync.R.id.imp_player_current_position;
    public static final int playerDuration = com.ethiotelecom.androidsync.R.id.imp_player_duration;
    public static final int playerFrame = com.ethiotelecom.androidsync.R.id.imp_player_frame;
    public static final int playerHeaderFrame = com.ethiotelecom.androidsync.R.id.imp_player_header_frame;
    public static final int playerMenuButton = com.ethiotelecom.androidsync.R.id.imp_player_menu_button;
    public static final int playerPauseButton = com.ethiotelecom.androidsync.R.id.imp_player_pause_button;
    public static final int playerPlayButton = com.ethiotelecom.androidsync.R.id.imp_player_play_button;
    public static final int playerSaveButton = com.ethiotelecom.androidsync.R.id.imp_player_save_button;
    public static final int playerSeekBar = com.ethiotelecom.androidsync.R.id.imp_player_seek_bar;
    public static final int playerShareButton = com.ethiotelecom.androidsync.R.id.imp_player_share_button;
    public static final int playerSurfaceView = com.ethiotelecom.androidsync.R.id.imp_player_surface_view;
    public static final int playerTitleView = com.ethiotelecom.androidsync.R.id.imp_player_title_view;
    public static final int playerVolumeButton = com.ethiotelecom.androidsync.R.id.imp_player_volume_button;
    public static final int positive_button = com.ethiotelecom.androidsync.R.id.imp_positive_button;
    public static final int previewImage = com.ethiotelecom.androidsync.R.id.imp_preview_image;
    public static final int previousButton = com.ethiotelecom.androidsync.R.id.imp_previous_button;
    /**
     * Same R.id entry as progress_bar; progressBarOverlay and fadingProgressBar are different
     * entries.
     */
    public static final int progressBar = com.ethiotelecom.androidsync.R.id.imp_progress_bar;
    public static final int progressBarOverlay = com.ethiotelecom.androidsync.R.id.imp_progress_bar_overlay;
    public static final int progressContainer = com.ethiotelecom.androidsync.R.id.imp_progress_container;
    public static final int progressText = com.ethiotelecom.androidsync.R.id.imp_progress_text;
    public static final int realTimesVideoTile = com.ethiotelecom.androidsync.R.id.imp_real_times_video_tile;
    public static final int recorderCloseButton = com.ethiotelecom.androidsync.R.id.imp_recorder_close_button;
    public static final int recorderSaveButton = com.ethiotelecom.androidsync.R.id.imp_recorder_save_button;
    public static final int recordingFrame = com.ethiotelecom.androidsync.R.id.imp_recording_frame;
    public static final int redoButton = com.ethiotelecom.androidsync.R.id.imp_redo_button;
    public static final int resetButton = com.ethiotelecom.androidsync.R.id.imp_reset_button;
    public static final int reset_position_button = com.ethiotelecom.androidsync.R.id.imp_reset_position_button;
    public static final int rootLayout = com.ethiotelecom.androidsync.R.id.imp_root_layout;
    public static final int scenePicker = com.ethiotelecom.androidsync.R.id.imp_scene_picker;
    public static final int scenePreviewImage = com.ethiotelecom.androidsync.R.id.imp_scene_preview_image;
    public static final int second_segment_view = com.ethiotelecom.androidsync.R.id.imp_second_segment_view;
    public static final int segment_view = com.ethiotelecom.androidsync.R.id.imp_segment_view;
    public static final int selectArea = com.ethiotelecom.androidsync.R.id.imp_select_area;
    public static final int selectButton = com.ethiotelecom.androidsync.R.id.imp_select_button;
    public static final int selectedBadge = com.ethiotelecom.androidsync.R.id.imp_selected_badge;
    public static final int shapeCircleButton = com.ethiotelecom.androidsync.R.id.imp_shape_circle_button;
    public static final int shapeSquareButton = com.ethiotelecom.androidsync.R.id.imp_shape_square_button;
    public static final int shareButton = com.ethiotelecom.androidsync.R.id.imp_share_button;
    public static final int slider = com.ethiotelecom.androidsync.R.id.imp_slider;
    public static final int sliderLabel = com.ethiotelecom.androidsync.R.id.imp_slider_label;
    public static final int sliderPanel = com.ethiotelecom.androidsync.R.id.imp_slider_panel;
    public static final int sliderSeekBar = com.ethiotelecom.androidsync.R.id.imp_slider_seek_bar;
    public static final int sliderTitle = com.ethiotelecom.androidsync.R.id.imp_slider_title;
    public static final int sliderTray = com.ethiotelecom.androidsync.R.id.imp_slider_tray;
    public static final int statusText = com.ethiotelecom.androidsync.R.id.imp_status_text;
    public static final int stickerList = com.ethiotelecom.androidsync.R.id.imp_sticker_list;
    public static final int sticker_panel = com.ethiotelecom.androidsync.R.id.imp_sticker_panel;
    public static final int stickersButton = com.ethiotelecom.androidsync.R.id.imp_stickers_button;
    public static final int storyEditorConfig = com.ethiotelecom.androidsync.R.id.imp_story_editor_config;
    public static final int storyEditorControls = com.ethiotelecom.androidsync.R.id.imp_story_editor_controls;
    public static final int storyEditorHeader = com.ethiotelecom.androidsync.R.id.imp_story_editor_header;
    public static final int storyEditorOverlay = com.ethiotelecom.androidsync.R.id.imp_story_editor_overlay;
    public static final int story_editor_config_frame_holder = com.ethiotelecom.androidsync.R.id.imp_story_editor_config_frame_holder;
    /**
     * Each config option entry has a sibling entry ending in _text: audio, edit_preroll,
     * edit_scenes, effects, filters and styles.
     */
    public static final int story_editor_config_option_audio = com.ethiotelecom.androidsync.R.id.imp_story_editor_config_option_audio;
    public static final int story_editor_config_option_audio_text = com.ethiotelecom.androidsync.R.id.imp_story_editor_config_option_audio_text;
    public static final int story_editor_config_option_edit_preroll = com.ethiotelecom.androidsync.R.id.imp_story_editor_config_option_edit_preroll;
    public static final int story_editor_config_option_edit_preroll_text = com.ethiotelecom.androidsync.R.id.imp_story_editor_config_option_edit_preroll_text;
    public static final int story_editor_config_option_edit_scenes = com.ethiotelecom.androidsync.R.id.imp_story_editor_config_option_edit_scenes;
    public static final int story_editor_config_option_edit_scenes_text = com.ethiotelecom.androidsync.R.id.imp_story_editor_config_option_edit_scenes_text;
    public static final int story_editor_config_option_effects = com.ethiotelecom.androidsync.R.id.imp_story_editor_config_option_effects;
    public static final int story_editor_config_option_effects_text = com.ethiotelecom.androidsync.R.id.imp_story_editor_config_option_effects_text;
    public static final int story_editor_config_option_filters = com.ethiotelecom.androidsync.R.id.imp_story_editor_config_option_filters;
    public static final int story_editor_config_option_filters_text = com.ethiotelecom.androidsync.R.id.imp_story_editor_config_option_filters_text;
    public static final int story_editor_config_option_styles = com.ethiotelecom.androidsync.R.id.imp_story_editor_config_option_styles;
    public static final int story_editor_config_option_styles_text = com.ethiotelecom.androidsync.R.id.imp_story_editor_config_option_styles_text;
    public static final int story_editor_config_options = com.ethiotelecom.androidsync.R.id.imp_story_editor_config_options;
    /**
     * Result entries exist for audio, effects, filters and styles, each with a list entry. The
     * effects list is named transition_list. The two edit options have no result entry here.
     */
    public static final int story_editor_config_result_audio = com.ethiotelecom.androidsync.R.id.imp_story_editor_config_result_audio;
    public static final int story_editor_config_result_audio_list = com.ethiotelecom.androidsync.R.id.imp_story_editor_config_result_audio_list;
    public static final int story_editor_config_result_effects = com.ethiotelecom.androidsync.R.id.imp_story_editor_config_result_effects;
    public static final int story_editor_config_result_effects_transition_list = com.ethiotelecom.androidsync.R.id.imp_story_editor_config_result_effects_transition_list;
    public static final int story_editor_config_result_filters = com.ethiotelecom.androidsync.R.id.imp_story_editor_config_result_filters;
    public static final int story_editor_config_result_filters_list = com.ethiotelecom.androidsync.R.id.imp_story_editor_config_result_filters_list;
    public static final int story_editor_config_result_styles = com.ethiotelecom.androidsync.R.id.imp_story_editor_config_result_styles;
    public static final int story_editor_config_result_styles_list = com.ethiotelecom.androidsync.R.id.imp_story_editor_config_result_styles_list;
    public static final int submitButton = com.ethiotelecom.androidsync.R.id.imp_submit_button;
    public static final int subtitleLabel = com.ethiotelecom.androidsync.R.id.imp_subtitle_label;
    public static final int tabBar = com.ethiotelecom.androidsync.R.id.imp_tab_bar;
    public static final int tableView = com.ethiotelecom.androidsync.R.id.imp_table_view;
    public static final int thumbnailGrid = com.ethiotelecom.androidsync.R.id.imp_thumbnail_grid;
    public static final int thumbnailImage = com.ethiotelecom.androidsync.R.id.imp_thumbnail_image;
    public static final int titleLabel = com.ethiotelecom.androidsync.R.id.imp_title_label;
    public static final int titleText = com.ethiotelecom.androidsync.R.id.imp_title_text;
    /**
     * Same R.id entry as toastText near the top of the R-backed fields, so both names always give
     * the same int.
     */
    public static final int toast_text = com.ethiotelecom.androidsync.R.id.imp_toast_text;
    public static final int toolbar = com.ethiotelecom.androidsync.R.id.imp_toolbar;
    public static final int toolbarButtons = com.ethiotelecom.androidsync.R.id.imp_toolbar_buttons;
    public static final int track_name = com.ethiotelecom.androidsync.R.id.imp_track_name;
    public static final int transferProgress = com.ethiotelecom.androidsync.R.id.imp_transfer_progress;
    public static final int transferProgressBarView = com.ethiotelecom.androidsync.R.id.imp_transfer_progress_bar_view;
    public static final int undoButton = com.ethiotelecom.androidsync.R.id.imp_undo_button;
    public static final int videoTile = com.ethiotelecom.androidsync.R.id.imp_video_tile;
    public static final int viewPager = com.ethiotelecom.androidsync.R.id.imp_view_pager;
    public static final int watermarkImage = com.ethiotelecom.androidsync.R.id.imp_watermark_image;
    public static final int watermarkOverlay = com.ethiotelecom.androidsync.R.id.imp_watermark_overlay;
    public static final int waveform_view = com.ethiotelecom.androidsync.R.id.imp_waveform_view;

    // Names the story SDK reads by; each resource holds or shows its own name.
    public static final int selectedImageHighlight = com.ethiotelecom.androidsync.R.id.imp_selected_image_highlight;
    public static final int styleImage = com.ethiotelecom.androidsync.R.id.imp_style_image;
    public static final int styleName = com.ethiotelecom.androidsync.R.id.imp_style_name;
    /**
     * The first, second and third hidden controls and visibleControl read four separate R.id
     * entries.
     */
    public static final int firstHiddenControl = com.ethiotelecom.androidsync.R.id.imp_first_hidden_control;
    public static final int secondHiddenControl = com.ethiotelecom.androidsync.R.id.imp_second_hidden_control;
    public static final int thirdHiddenControl = com.ethiotelecom.androidsync.R.id.imp_third_hidden_control;
    public static final int visibleControl = com.ethiotelecom.androidsync.R.id.imp_visible_control;
}
