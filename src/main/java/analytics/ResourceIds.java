/*
 * Holds only integer constants, one per named resource id, and declares no methods and no mutable
 * state, so nothing here depends on call order or shared data. Every field is a public static
 * final int set to a literal, so each is a compile-time constant that javac copies into every
 * class that reads it; after any value changes, all users must be recompiled or they keep the old
 * number. The fields start with 26 blank-line-separated rows of eight res_ ids, then single named
 * ids in repeating cycles whose values continue those eight columns. Being constant expressions,
 * they can serve as switch case labels, where two equal values in one switch would not compile.
 */
package analytics;

// Resource ids of the application package.
public final class ResourceIds {

  /**
   * First res_ row: within each row the eight values rise from left to right, here from 2132019270
   * to 2132019643. The gaps between columns differ, so no column can be derived from another by a
   * fixed offset.
   */
  public static final int res_7f140846 = 2132019270;
  /**
   * The step from the first column is 2132019327 - 2132019270 = 57, but the step to the next
   * column is 2132019379 - 2132019327 = 52. Column spacing is therefore uneven, even inside one
   * row.
   */
  public static final int res_7f14087f = 2132019327;
  public static final int res_7f1408b3 = 2132019379;
  public static final int res_7f1408e9 = 2132019433;
  public static final int res_7f14091d = 2132019485;
  public static final int res_7f140951 = 2132019537;
  public static final int res_7f140985 = 2132019589;
  /**
   * The last column starts at 2132019643 and rises by one per row up to 2132019661. After that it
   * jumps to 2132019669 and later to 2132020456, so its run is not contiguous.
   */
  public static final int res_7f1409bb = 2132019643;

  /**
   * Each column here is exactly the row above plus one, for example 2132019271 = 2132019270 + 1.
   * That step of one holds in all eight columns for the first eleven rows, up to the row that
   * begins 2132019280.
   */
  public static final int res_7f140847 = 2132019271;
  public static final int res_7f140880 = 2132019328;
  public static final int res_7f1408b4 = 2132019380;
  public static final int res_7f1408ea = 2132019434;
  public static final int res_7f14091e = 2132019486;
  public static final int res_7f140952 = 2132019538;
  public static final int res_7f140986 = 2132019590;
  public static final int res_7f1409bc = 2132019644;

  public static final int res_7f140848 = 2132019272;
  public static final int res_7f140881 = 2132019329;
  public static final int res_7f1408b5 = 2132019381;
  public static final int res_7f1408eb = 2132019435;
  public static final int res_7f14091f = 2132019487;
  public static final int res_7f140953 = 2132019539;
  public static final int res_7f140987 = 2132019591;
  public static final int res_7f1409bd = 2132019645;

  public static final int res_7f140849 = 2132019273;
  public static final int res_7f140882 = 2132019330;
  public static final int res_7f1408b6 = 2132019382;
  public static final int res_7f1408ec = 2132019436;
  public static final int res_7f140920 = 2132019488;
  public static final int res_7f140954 = 2132019540;
  public static final int res_7f140988 = 2132019592;
  public static final int res_7f1409be = 2132019646;

  public static final int res_7f14084a = 2132019274;
  public static final int res_7f140883 = 2132019331;
  public static final int res_7f1408b7 = 2132019383;
  public static final int res_7f1408ed = 2132019437;
  public static final int res_7f140921 = 2132019489;
  public static final int res_7f140955 = 2132019541;
  public static final int res_7f140989 = 2132019593;
  public static final int res_7f1409bf = 2132019647;

  public static final int res_7f14084b = 2132019275;
  public static final int res_7f140884 = 2132019332;
  public static final int res_7f1408b8 = 2132019384;
  public static final int res_7f1408ee = 2132019438;
  public static final int res_7f140922 = 2132019490;
  public static final int res_7f140956 = 2132019542;
  public static final int res_7f14098a = 2132019594;
  public static final int res_7f1409c0 = 2132019648;

  public static final int res_7f14084c = 2132019276;
  public static final int res_7f140885 = 2132019333;
  public static final int res_7f1408b9 = 2132019385;
  public static final int res_7f1408ef = 2132019439;
  public static final int res_7f140923 = 2132019491;
  public static final int res_7f140957 = 2132019543;
  public static final int res_7f14098b = 2132019595;
  public static final int res_7f1409c1 = 2132019649;

  public static final int res_7f14084d = 2132019277;
  public static final int res_7f140886 = 2132019334;
  public static final int res_7f1408ba = 2132019386;
  public static final int res_7f1408f0 = 2132019440;
  public static final int res_7f140924 = 2132019492;
  public static final int res_7f140958 = 2132019544;
  public static final int res_7f14098c = 2132019596;
  public static final int res_7f1409c2 = 2132019650;

  public static final int res_7f14084e = 2132019278;
  public static final int res_7f140887 = 2132019335;
  public static final int res_7f1408bb = 2132019387;
  public static final int res_7f1408f1 = 2132019441;
  public static final int res_7f140925 = 2132019493;
  public static final int res_7f140959 = 2132019545;
  public static final int res_7f14098d = 2132019597;
  public static final int res_7f1409c3 = 2132019651;

  public static final int res_7f14084f = 2132019279;
  public static final int res_7f140888 = 2132019336;
  public static final int res_7f1408bc = 2132019388;
  public static final int res_7f1408f2 = 2132019442;
  public static final int res_7f140926 = 2132019494;
  public static final int res_7f14095a = 2132019546;
  public static final int res_7f14098e = 2132019598;
  public static final int res_7f1409c4 = 2132019652;

  public static final int res_7f140850 = 2132019280;
  public static final int res_7f140889 = 2132019337;
  public static final int res_7f1408bd = 2132019389;
  public static final int res_7f1408f3 = 2132019443;
  public static final int res_7f140927 = 2132019495;
  public static final int res_7f14095b = 2132019547;
  public static final int res_7f14098f = 2132019599;
  public static final int res_7f1409c5 = 2132019653;

  /**
   * The first column goes from 2132019280 in the row above to 2132019283 here, skipping two
   * numbers, while the other seven columns still rise by one. Adding a row offset to a first-row
   * id therefore does not reliably land on a constant of this class.
   */
  public static final int res_7f140853 = 2132019283;
  public static final int res_7f14088a = 2132019338;
  public static final int res_7f1408be = 2132019390;
  public static final int res_7f1408f4 = 2132019444;
  public static final int res_7f140928 = 2132019496;
  public static final int res_7f14095c = 2132019548;
  public static final int res_7f140990 = 2132019600;
  public static final int res_7f1409c6 = 2132019654;

  public static final int res_7f140854 = 2132019284;
  public static final int res_7f14088b = 2132019339;
  public static final int res_7f1408bf = 2132019391;
  public static final int res_7f1408f5 = 2132019445;
  public static final int res_7f140929 = 2132019497;
  public static final int res_7f14095d = 2132019549;
  public static final int res_7f140991 = 2132019601;
  public static final int res_7f1409c7 = 2132019655;

  /**
   * Two columns skip here: the first goes from 2132019284 to 2132019287, and the seventh goes from
   * 2132019601 to 2132019603. Neither 2132019602 nor 2132019285 appears anywhere in the class.
   */
  public static final int res_7f140857 = 2132019287;
  public static final int res_7f14088c = 2132019340;
  public static final int res_7f1408c0 = 2132019392;
  public static final int res_7f1408f6 = 2132019446;
  public static final int res_7f14092a = 2132019498;
  public static final int res_7f14095e = 2132019550;
  public static final int res_7f140993 = 2132019603;
  public static final int res_7f1409c8 = 2132019656;

  public static final int res_7f140858 = 2132019288;
  public static final int res_7f14088d = 2132019341;
  public static final int res_7f1408c1 = 2132019393;
  public static final int res_7f1408f7 = 2132019447;
  public static final int res_7f14092b = 2132019499;
  public static final int res_7f14095f = 2132019551;
  public static final int res_7f140994 = 2132019604;
  public static final int res_7f1409c9 = 2132019657;

  public static final int res_7f140859 = 2132019289;
  public static final int res_7f14088e = 2132019342;
  public static final int res_7f1408c2 = 2132019394;
  public static final int res_7f1408f8 = 2132019448;
  public static final int res_7f14092c = 2132019500;
  public static final int res_7f140960 = 2132019552;
  public static final int res_7f140995 = 2132019605;
  public static final int res_7f1409ca = 2132019658;

  public static final int res_7f14085a = 2132019290;
  public static final int res_7f14088f = 2132019343;
  public static final int res_7f1408c3 = 2132019395;
  public static final int res_7f1408f9 = 2132019449;
  public static final int res_7f14092d = 2132019501;
  public static final int res_7f140961 = 2132019553;
  public static final int res_7f140996 = 2132019606;
  public static final int res_7f1409cb = 2132019659;

  public static final int res_7f14085b = 2132019291;
  public static final int res_7f140890 = 2132019344;
  public static final int res_7f1408c4 = 2132019396;
  public static final int res_7f1408fa = 2132019450;
  public static final int res_7f14092e = 2132019502;
  public static final int res_7f140962 = 2132019554;
  public static final int res_7f140997 = 2132019607;
  public static final int res_7f1409cc = 2132019660;

  /**
   * The first column skips again, from 2132019291 to 2132019293, while the other columns keep
   * their step of one.
   */
  public static final int res_7f14085d = 2132019293;
  public static final int res_7f140891 = 2132019345;
  public static final int res_7f1408c5 = 2132019397;
  public static final int res_7f1408fb = 2132019451;
  public static final int res_7f14092f = 2132019503;
  public static final int res_7f140963 = 2132019555;
  public static final int res_7f140998 = 2132019608;
  public static final int res_7f1409cd = 2132019661;

  public static final int res_7f14085e = 2132019294;
  public static final int res_7f140892 = 2132019346;
  public static final int res_7f1408c6 = 2132019398;
  public static final int res_7f1408fc = 2132019452;
  public static final int res_7f140930 = 2132019504;
  public static final int res_7f140964 = 2132019556;
  public static final int res_7f140999 = 2132019609;
  /**
   * The last column leaps from 2132019661 in the row above to 2132019669, a gap of 8. It then
   * resumes stepping by one for the next three rows, reaching 2132019672.
   */
  public static final int res_7f1409d5 = 2132019669;

  public static final int res_7f14085f = 2132019295;
  public static final int res_7f140893 = 2132019347;
  public static final int res_7f1408c7 = 2132019399;
  public static final int res_7f1408fd = 2132019453;
  public static final int res_7f140931 = 2132019505;
  public static final int res_7f140965 = 2132019557;
  public static final int res_7f14099a = 2132019610;
  public static final int res_7f1409d6 = 2132019670;

  public static final int res_7f140860 = 2132019296;
  public static final int res_7f140894 = 2132019348;
  public static final int res_7f1408c8 = 2132019400;
  public static final int res_7f1408fe = 2132019454;
  public static final int res_7f140932 = 2132019506;
  public static final int res_7f140966 = 2132019558;
  public static final int res_7f14099b = 2132019611;
  public static final int res_7f1409d7 = 2132019671;

  public static final int res_7f140861 = 2132019297;
  public static final int res_7f140895 = 2132019349;
  public static final int res_7f1408c9 = 2132019401;
  public static final int res_7f1408ff = 2132019455;
  public static final int res_7f140933 = 2132019507;
  public static final int res_7f140967 = 2132019559;
  public static final int res_7f14099c = 2132019612;
  public static final int res_7f1409d8 = 2132019672;

  public static final int res_7f140862 = 2132019298;
  public static final int res_7f140896 = 2132019350;
  public static final int res_7f1408ca = 2132019402;
  public static final int res_7f140900 = 2132019456;
  public static final int res_7f140934 = 2132019508;
  public static final int res_7f140968 = 2132019560;
  public static final int res_7f14099d = 2132019613;
  /**
   * The last column jumps from 2132019672 to 2132020456, a gap of 784. The final three rows' last
   * ids therefore sit far above every other res_ value, although each row still rises from left to
   * right.
   */
  public static final int res_7f140ce8 = 2132020456;

  public static final int res_7f140863 = 2132019299;
  public static final int res_7f140897 = 2132019351;
  public static final int res_7f1408cb = 2132019403;
  public static final int res_7f140901 = 2132019457;
  public static final int res_7f140935 = 2132019509;
  public static final int res_7f140969 = 2132019561;
  public static final int res_7f14099e = 2132019614;
  public static final int res_7f140ce9 = 2132020457;

  public static final int res_7f140864 = 2132019300;
  public static final int res_7f140898 = 2132019352;
  public static final int res_7f1408cc = 2132019404;
  public static final int res_7f140902 = 2132019458;
  public static final int res_7f140936 = 2132019510;
  public static final int res_7f14096a = 2132019562;
  public static final int res_7f14099f = 2132019615;
  /**
   * The last res_ value rises by 5 from 2132020457 to 2132020462, not by one. The named constant
   * com_google_firebase_crashlytics_mapping_file_id continues this column at 2132020463.
   */
  public static final int res_7f140cee = 2132020462;

  /**
   * At 2132018413 this is the lowest value in the class. It is 831 below the next lowest,
   * app_measurement_uninstall_receiver at 2132019244, and falls outside every column run.
   */
  public static final int analytics$tracker$ga_trackingId = 2132018413;

  /**
   * From here the named fields repeat a cycle of nine whose values extend the res_ columns. This
   * one is 2132019301, one past the last res_ row's first column value of 2132019300. The next six
   * keeper fields extend columns two to seven in the same way, for example 2132019352 + 1 =
   * 2132019353.
   */
  public static final int analytics$tracker$load_30$keeper = 2132019301;

  /**
   * Continues the second column: 2132019352 + 1 = 2132019353. Each later cycle adds one more, so
   * load_78$keeper is 2132019354, and the column runs without gaps up to 2132019378.
   */
  public static final int analytics$tracker$load_76$keeper = 2132019353;

  public static final int analytics$tracker$load_122$keeper = 2132019405;

  public static final int analytics$tracker$load_168$keeper = 2132019459;

  public static final int analytics$tracker$load_214$keeper = 2132019511;

  public static final int analytics$tracker$load_260$keeper = 2132019563;

  public static final int analytics$tracker$load_306$keeper = 2132019616;

  /**
   * Eighth slot of the cycle; it continues the last res_ column as 2132020462 + 1. The next
   * cycle's com_google_firebase_crashlytics_mapping_file_platform is 2132020464. After that the
   * slot jumps to 2132020941, a gap of 477.
   */
  public static final int com_google_firebase_crashlytics_mapping_file_id = 2132020463;

  /**
   * Ninth slot of the cycle. The four app_measurement_uninstall fields hold the consecutive values
   * 2132019244 to 2132019247, in alphabetical order of their suffixes (receiver, timestamp,
   * version, version_name). The load_N fields then continue the same run at 2132019248.
   */
  public static final int analytics$measurement$app_measurement_uninstall_receiver = 2132019244;

  public static final int analytics$tracker$load_32$keeper = 2132019302;

  public static final int analytics$tracker$load_78$keeper = 2132019354;

  public static final int analytics$tracker$load_124$keeper = 2132019406;

  public static final int analytics$tracker$load_170$keeper = 2132019460;

  public static final int analytics$tracker$load_216$keeper = 2132019512;

  public static final int analytics$tracker$load_262$keeper = 2132019564;

  public static final int analytics$tracker$load_308$keeper = 2132019617;

  public static final int com_google_firebase_crashlytics_mapping_file_platform = 2132020464;

  public static final int analytics$measurement$app_measurement_uninstall_timestamp = 2132019245;

  public static final int analytics$tracker$load_34$keeper = 2132019303;

  public static final int analytics$tracker$load_80$keeper = 2132019355;

  public static final int analytics$tracker$load_126$keeper = 2132019407;

  public static final int analytics$tracker$load_172$keeper = 2132019461;

  public static final int analytics$tracker$load_218$keeper = 2132019513;

  public static final int analytics$tracker$load_264$keeper = 2132019565;

  public static final int analytics$tracker$load_310$keeper = 2132019618;

  /**
   * Breaks the step of one in the eighth slot: 2132020941 is 477 above the previous cycle's
   * 2132020464. The following values are 2132020956, 2132020958, 2132020960, 2132020961 and
   * 2132020993.
   */
  public static final int com_google_firebase_crashlytics_mapping_file_round = 2132020941;

  public static final int analytics$measurement$app_measurement_uninstall_version = 2132019246;

  public static final int analytics$tracker$load_36$keeper = 2132019304;

  public static final int analytics$tracker$load_82$keeper = 2132019356;

  public static final int analytics$tracker$load_128$keeper = 2132019408;

  public static final int analytics$tracker$load_174$keeper = 2132019462;

  public static final int analytics$tracker$load_220$keeper = 2132019514;

  public static final int analytics$tracker$load_266$keeper = 2132019566;

  public static final int analytics$tracker$load_312$keeper = 2132019619;

  /**
   * Its value, 2132020956, is 15 above the round field. The version_name field after it is
   * 2132020958, which leaves 2132020957 unused by this class.
   */
  public static final int com_google_firebase_crashlytics_mapping_file_version_code = 2132020956;

  public static final int analytics$measurement$app_measurement_uninstall_version_name = 2132019247;

  public static final int analytics$tracker$load_38$keeper = 2132019305;

  public static final int analytics$tracker$load_84$keeper = 2132019357;

  public static final int analytics$tracker$load_130$keeper = 2132019409;

  public static final int analytics$tracker$load_176$keeper = 2132019463;

  public static final int analytics$tracker$load_222$keeper = 2132019515;

  public static final int analytics$tracker$load_268$keeper = 2132019567;

  public static final int analytics$tracker$load_314$keeper = 2132019620;

  public static final int com_google_firebase_crashlytics_mapping_file_version_name = 2132020958;

  /**
   * The load_N fields run from 2132019248 to 2132019265 in text order of their suffixes, not
   * numeric order. For example, load_1 is 2132019249 and load_10 is 2132019250, so comparing these
   * ids does not match comparing the suffix numbers.
   */
  public static final int analytics$tracker$load_0 = 2132019248;

  public static final int analytics$tracker$load_40$keeper = 2132019306;

  public static final int analytics$tracker$load_86$keeper = 2132019358;

  public static final int analytics$tracker$load_132$keeper = 2132019410;

  public static final int analytics$tracker$load_178$keeper = 2132019464;

  public static final int analytics$tracker$load_224$keeper = 2132019516;

  public static final int analytics$tracker$load_270$keeper = 2132019568;

  public static final int analytics$tracker$load_316$keeper = 2132019622;

  /**
   * At 2132020960 it sits between com_google_firebase_crashlytics_mapping_file_version_name
   * (2132020958) and firebase_crashlytics_mapping_file_id (2132020961) in the eighth slot.
   */
  public static final int firebase_common_keep = 2132020960;

  public static final int analytics$tracker$load_1 = 2132019249;

  public static final int analytics$tracker$load_42$keeper = 2132019307;

  public static final int analytics$tracker$load_88$keeper = 2132019359;

  public static final int analytics$tracker$load_134$keeper = 2132019411;

  public static final int analytics$tracker$load_180$keeper = 2132019465;

  public static final int analytics$tracker$load_226$keeper = 2132019517;

  public static final int analytics$tracker$load_272$keeper = 2132019569;

  public static final int analytics$tracker$load_318$keeper = 2132019623;

  /**
   * This is a different field from com_google_firebase_crashlytics_mapping_file_id, with its own
   * value: 2132020961 here against 2132020463 there. The com_google_ prefix decides which id is
   * read, so the two names must not be swapped.
   */
  public static final int firebase_crashlytics_mapping_file_id = 2132020961;

  public static final int analytics$tracker$load_10 = 2132019250;

  public static final int analytics$tracker$load_44$keeper = 2132019308;

  public static final int analytics$tracker$load_90$keeper = 2132019360;

  public static final int analytics$tracker$load_136$keeper = 2132019412;

  public static final int analytics$tracker$load_182$keeper = 2132019466;

  public static final int analytics$tracker$load_228$keeper = 2132019518;

  public static final int analytics$tracker$load_274$keeper = 2132019570;

  public static final int analytics$tracker$load_320$keeper = 2132019624;

  /**
   * At 2132020993 this is the highest value in the class, 15462654 below Integer.MAX_VALUE
   * (2147483647), so every constant here is a positive int. It is also 529 above the similarly
   * named com_google_firebase_crashlytics_mapping_file_platform.
   */
  public static final int firebase_crashlytics_mapping_file_platform = 2132020993;

  public static final int analytics$tracker$load_11 = 2132019251;

  public static final int analytics$tracker$load_46$keeper = 2132019309;

  public static final int analytics$tracker$load_92$keeper = 2132019361;

  public static final int analytics$tracker$load_138$keeper = 2132019413;

  public static final int analytics$tracker$load_184$keeper = 2132019467;

  public static final int analytics$tracker$load_230$keeper = 2132019519;

  public static final int analytics$tracker$load_276$keeper = 2132019571;

  public static final int analytics$tracker$load_322$keeper = 2132019625;

  public static final int analytics$tracker$load_12 = 2132019252;

  public static final int analytics$tracker$load_48$keeper = 2132019310;

  public static final int analytics$tracker$load_94$keeper = 2132019362;

  public static final int analytics$tracker$load_140$keeper = 2132019414;

  public static final int analytics$tracker$load_186$keeper = 2132019468;

  public static final int analytics$tracker$load_232$keeper = 2132019520;

  public static final int analytics$tracker$load_278$keeper = 2132019572;

  public static final int analytics$tracker$load_324$keeper = 2132019626;

  public static final int analytics$tracker$load_13 = 2132019253;

  /**
   * At 2132019311 this keeper falls between load_48$keeper (2132019310) and load_50$keeper
   * (2132019312) in the first column. The order of keeper values therefore does not follow the
   * numeric order of their suffixes either.
   */
  public static final int analytics$tracker$load_4$keeper = 2132019311;

  public static final int analytics$tracker$load_96$keeper = 2132019363;

  public static final int analytics$tracker$load_142$keeper = 2132019415;

  public static final int analytics$tracker$load_188$keeper = 2132019469;

  public static final int analytics$tracker$load_234$keeper = 2132019521;

  public static final int analytics$tracker$load_280$keeper = 2132019573;

  public static final int analytics$tracker$load_326$keeper = 2132019627;

  public static final int analytics$tracker$load_14 = 2132019254;

  public static final int analytics$tracker$load_50$keeper = 2132019312;

  public static final int analytics$tracker$load_98$keeper = 2132019364;

  public static final int analytics$tracker$load_144$keeper = 2132019416;

  public static final int analytics$tracker$load_190$keeper = 2132019470;

  public static final int analytics$tracker$load_236$keeper = 2132019522;

  public static final int analytics$tracker$load_282$keeper = 2132019574;

  public static final int analytics$tracker$load_328$keeper = 2132019628;

  public static final int analytics$tracker$load_15 = 2132019255;

  public static final int analytics$tracker$load_52$keeper = 2132019313;

  public static final int analytics$tracker$load_100$keeper = 2132019365;

  public static final int analytics$tracker$load_146$keeper = 2132019417;

  public static final int analytics$tracker$load_192$keeper = 2132019471;

  public static final int analytics$tracker$load_238$keeper = 2132019523;

  public static final int analytics$tracker$load_284$keeper = 2132019575;

  public static final int analytics$tracker$load_330$keeper = 2132019629;

  public static final int analytics$tracker$load_16 = 2132019256;

  public static final int analytics$tracker$load_54$keeper = 2132019314;

  public static final int analytics$tracker$load_102$keeper = 2132019366;

  public static final int analytics$tracker$load_148$keeper = 2132019418;

  public static final int analytics$tracker$load_194$keeper = 2132019472;

  public static final int analytics$tracker$load_240$keeper = 2132019524;

  public static final int analytics$tracker$load_286$keeper = 2132019576;

  public static final int analytics$tracker$load_332$keeper = 2132019630;

  public static final int analytics$tracker$load_17 = 2132019257;

  public static final int analytics$tracker$load_56$keeper = 2132019315;

  public static final int analytics$tracker$load_104$keeper = 2132019367;

  public static final int analytics$tracker$load_150$keeper = 2132019419;

  public static final int analytics$tracker$load_196$keeper = 2132019473;

  public static final int analytics$tracker$load_242$keeper = 2132019525;

  public static final int analytics$tracker$load_288$keeper = 2132019577;

  public static final int analytics$tracker$load_334$keeper = 2132019631;

  public static final int analytics$tracker$load_18 = 2132019258;

  public static final int analytics$tracker$load_58$keeper = 2132019316;

  public static final int analytics$tracker$load_106$keeper = 2132019368;

  public static final int analytics$tracker$load_152$keeper = 2132019420;

  public static final int analytics$tracker$load_198$keeper = 2132019474;

  public static final int analytics$tracker$load_244$keeper = 2132019526;

  public static final int analytics$tracker$load_290$keeper = 2132019578;

  public static final int analytics$tracker$load_336$keeper = 2132019632;

  public static final int analytics$tracker$load_19 = 2132019259;

  /**
   * Takes 2132019317 in the first column, right after load_58$keeper (2132019316) and before
   * load_60$keeper (2132019318).
   */
  public static final int analytics$tracker$load_6$keeper = 2132019317;

  public static final int analytics$tracker$load_108$keeper = 2132019369;

  public static final int analytics$tracker$load_154$keeper = 2132019421;

  public static final int analytics$tracker$load_200$keeper = 2132019475;

  public static final int analytics$tracker$load_246$keeper = 2132019527;

  public static final int analytics$tracker$load_292$keeper = 2132019579;

  public static final int analytics$tracker$load_338$keeper = 2132019633;

  /**
   * At 2132019260 this comes after load_19 (2132019259) and before load_20 (2132019261), which
   * confirms that the load_N values follow text order of the suffixes.
   */
  public static final int analytics$tracker$load_2 = 2132019260;

  public static final int analytics$tracker$load_60$keeper = 2132019318;

  public static final int analytics$tracker$load_110$keeper = 2132019370;

  public static final int analytics$tracker$load_156$keeper = 2132019422;

  public static final int analytics$tracker$load_202$keeper = 2132019476;

  public static final int analytics$tracker$load_248$keeper = 2132019528;

  public static final int analytics$tracker$load_294$keeper = 2132019580;

  public static final int analytics$tracker$load_340$keeper = 2132019634;

  public static final int analytics$tracker$load_20 = 2132019261;

  public static final int analytics$tracker$load_62$keeper = 2132019319;

  public static final int analytics$tracker$load_112$keeper = 2132019371;

  public static final int analytics$tracker$load_158$keeper = 2132019423;

  public static final int analytics$tracker$load_204$keeper = 2132019477;

  public static final int analytics$tracker$load_250$keeper = 2132019529;

  public static final int analytics$tracker$load_296$keeper = 2132019581;

  public static final int analytics$tracker$load_342$keeper = 2132019635;

  public static final int analytics$tracker$load_21 = 2132019262;

  public static final int analytics$tracker$load_64$keeper = 2132019320;

  public static final int analytics$tracker$load_114$keeper = 2132019372;

  public static final int analytics$tracker$load_160$keeper = 2132019424;

  public static final int analytics$tracker$load_206$keeper = 2132019478;

  public static final int analytics$tracker$load_252$keeper = 2132019530;

  public static final int analytics$tracker$load_298$keeper = 2132019582;

  public static final int analytics$tracker$load_344$keeper = 2132019636;

  public static final int analytics$tracker$load_22 = 2132019263;

  public static final int analytics$tracker$load_66$keeper = 2132019321;

  public static final int analytics$tracker$load_116$keeper = 2132019373;

  public static final int analytics$tracker$load_162$keeper = 2132019425;

  public static final int analytics$tracker$load_208$keeper = 2132019479;

  public static final int analytics$tracker$load_254$keeper = 2132019531;

  public static final int analytics$tracker$load_300$keeper = 2132019583;

  public static final int analytics$tracker$load_346$keeper = 2132019637;

  public static final int analytics$tracker$load_23 = 2132019264;

  public static final int analytics$tracker$load_68$keeper = 2132019322;

  public static final int analytics$tracker$load_118$keeper = 2132019374;

  public static final int analytics$tracker$load_164$keeper = 2132019426;

  public static final int analytics$tracker$load_210$keeper = 2132019480;

  public static final int analytics$tracker$load_256$keeper = 2132019532;

  public static final int analytics$tracker$load_302$keeper = 2132019584;

  public static final int analytics$tracker$load_348$keeper = 2132019638;

  public static final int analytics$tracker$load_24 = 2132019265;

  /**
   * Its value, 2132019323, follows load_68$keeper (2132019322). The first column continues to
   * 2132019326 through the later cycles' keepers.
   */
  public static final int analytics$tracker$load_7$keeper = 2132019323;

  public static final int analytics$tracker$load_120$keeper = 2132019375;

  public static final int analytics$tracker$load_166$keeper = 2132019427;

  public static final int analytics$tracker$load_212$keeper = 2132019481;

  public static final int analytics$tracker$load_258$keeper = 2132019533;

  public static final int analytics$tracker$load_304$keeper = 2132019585;

  public static final int analytics$tracker$load_350$keeper = 2132019639;

  /**
   * From here the cycle is shifted: its first field extends the load_N run (load_24 is 2132019265,
   * this is 2132019266), and the next seven extend columns one to seven. For example,
   * load_294_1$keeper is 2132019324, one past load_7$keeper.
   */
  public static final int analytics$tracker$load_245$keeper = 2132019266;

  /**
   * This field is separate from load_294$keeper (2132019580) and has its own value, 2132019324.
   * The same is true of the other _1 names, such as load_86_1$keeper (2132019376) against
   * load_86$keeper (2132019358).
   */
  public static final int analytics$tracker$load_294_1$keeper = 2132019324;

  public static final int analytics$tracker$load_86_1$keeper = 2132019376;

  public static final int analytics$tracker$load_157$keeper = 2132019428;

  public static final int analytics$tracker$load_102_1$keeper = 2132019482;

  public static final int analytics$tracker$load_288_1$keeper = 2132019534;

  public static final int analytics$tracker$load_223$keeper = 2132019586;

  public static final int analytics$tracker$load_115_1$keeper = 2132019640;

  public static final int analytics$tracker$load_325$keeper = 2132019267;

  public static final int analytics$tracker$load_201$keeper = 2132019325;

  public static final int analytics$tracker$load_79$keeper = 2132019377;

  /**
   * At 2132019430 this is two above load_157$keeper (2132019428) in the third column. The value
   * 2132019429 does not appear in the class.
   */
  public static final int analytics$tracker$load_27$keeper = 2132019430;

  public static final int analytics$tracker$load_162_1$keeper = 2132019483;

  public static final int analytics$tracker$load_148_1$keeper = 2132019535;

  public static final int analytics$tracker$load_17_1$keeper = 2132019587;

  public static final int analytics$tracker$load_339$keeper = 2132019641;

  /**
   * At 2132019269 this skips 2132019268, which no field here uses, after load_325$keeper
   * (2132019267). It is the last of the values extending the run that began at 2132019244.
   */
  public static final int analytics$tracker$load_374$keeper = 2132019269;

  public static final int analytics$tracker$load_146_1$keeper = 2132019326;

  public static final int analytics$tracker$load_34_1$keeper = 2132019378;

  public static final int analytics$tracker$load_113$keeper = 2132019431;

  public static final int analytics$tracker$load_48_1$keeper = 2132019484;

  public static final int analytics$tracker$load_29_1$keeper = 2132019536;

  public static final int analytics$tracker$load_349$keeper = 2132019588;

  /**
   * Last field of the class. It ends the seventh-column run that began at 2132019616 with
   * load_306$keeper, giving that run 26 values from 2132019616 to 2132019642 with 2132019621
   * absent.
   */
  public static final int analytics$tracker$load_25_1$keeper = 2132019642;
}
