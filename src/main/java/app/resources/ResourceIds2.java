/*
 * Holds int resource identifiers as public static final fields of two kinds: literal values under
 * letter-coded names, and values taken from string entries of the R class under readable names.
 * Nothing here computes anything or changes state. Callers read a field and pass the int on
 * wherever a resource id is expected. The literal fields are constant variables, so javac copies
 * their values into every class that reads them, and a changed literal reaches those classes only
 * after they are recompiled. The class is final, so no subclass can add to it.
 */
package app.resources;

/** Android resource identifiers. */
public final class ResourceIds2 {
  /**
   * The 320 literal values rise strictly when read rank by rank. The order is lowercase names with
   * no digit, then uppercase with no digit, then lowercase with 0, then uppercase with 0, and so
   * on through digit 4. Lowercase names with 5 come last. Here 2132017382 is one above
   * resourceLowerZ at 2132017381, the last lowercase value with no digit. Because the order is
   * strict, no two letter-coded fields share a value, and a value can be placed by comparing it
   * with its neighbours in this order.
   */
  public static final int resourceUpperA = 2132017382;
  
  /**
   * Uppercase digit-0 values run from 2132017957 here to 2132018101 at resourceUpperZ0. This one
   * is exactly one above resourceLowerZ0 (2132017956), which closes the lowercase digit-0 run.
   */
  public static final int resourceUpperA0 = 2132017957;
  
  /**
   * Rank 1 has the widest uppercase spread, from 2132019715 here to 2132020494 at resourceUpperZ1,
   * a span of 779. Its biggest jump is from resourceUpperN1 (2132019923) to resourceUpperO1
   * (2132020345).
   */
  public static final int resourceUpperA1 = 2132019715;
  
  /**
   * 2132020635 is four above resourceLowerZ2 (2132020631). Rank 2 is the only rank where the
   * uppercase run does not begin right after the lowercase run of the same rank, so no
   * letter-coded field holds 2132020632 to 2132020634.
   */
  public static final int resourceUpperA2 = 2132020635;
  
  /**
   * Rank 3 uppercase runs from 2132020735 to 2132021157 at resourceUpperZ3. The largest step
   * inside it is 201, from resourceUpperW3 (2132020954) to resourceUpperX3 (2132021155).
   */
  public static final int resourceUpperA3 = 2132020735;
  
  /**
   * Rank 4 uppercase starts one above resourceLowerZ4 (2132021292) and ends at resourceUpperZ4
   * (2132021470), directly below resourceLowerA5 (2132021471).
   */
  public static final int resourceUpperA4 = 2132021293;
  
  /**
   * Within each uppercase letter the six fields rise with the digit. For B they are 2132017383,
   * 2132017958, 2132019716, 2132020638, 2132020736 and 2132021294 for resourceUpperB through
   * resourceUpperB4.
   */
  public static final int resourceUpperB = 2132017383;
  
  public static final int resourceUpperB0 = 2132017958;
  
  public static final int resourceUpperB1 = 2132019716;
  
  public static final int resourceUpperB2 = 2132020638;
  
  public static final int resourceUpperB3 = 2132020736;
  
  public static final int resourceUpperB4 = 2132021294;
  
  public static final int resourceUpperC = 2132017384;
  
  public static final int resourceUpperC0 = 2132017959;
  
  public static final int resourceUpperC1 = 2132019717;
  
  public static final int resourceUpperC2 = 2132020640;
  
  public static final int resourceUpperC3 = 2132020737;
  
  public static final int resourceUpperC4 = 2132021295;
  
  /**
   * resourceUpperD0 at 2132017963 follows resourceUpperC0 at 2132017959, a step of 4, so
   * neighbouring names need not hold neighbouring values.
   */
  public static final int resourceUpperD = 2132017385;
  
  public static final int resourceUpperD0 = 2132017963;
  
  public static final int resourceUpperD1 = 2132019718;
  
  public static final int resourceUpperD2 = 2132020641;
  
  public static final int resourceUpperD3 = 2132020738;
  
  public static final int resourceUpperD4 = 2132021296;
  
  public static final int resourceUpperE = 2132017386;
  
  public static final int resourceUpperE0 = 2132017964;
  
  public static final int resourceUpperE1 = 2132019719;
  
  public static final int resourceUpperE2 = 2132020643;
  
  public static final int resourceUpperE3 = 2132020739;
  
  public static final int resourceUpperE4 = 2132021297;
  
  /**
   * 2132018000 is 36 above resourceUpperE0 (2132017964), the biggest step in the uppercase digit-0
   * run apart from the 66 between resourceUpperT0 and resourceUpperU0.
   */
  public static final int resourceUpperF = 2132017387;
  
  public static final int resourceUpperF0 = 2132018000;
  
  public static final int resourceUpperF1 = 2132019720;
  
  public static final int resourceUpperF2 = 2132020646;
  
  public static final int resourceUpperF3 = 2132020740;
  
  public static final int resourceUpperF4 = 2132021298;
  
  public static final int resourceUpperG = 2132017388;
  
  public static final int resourceUpperG0 = 2132018002;
  
  public static final int resourceUpperG1 = 2132019721;
  
  public static final int resourceUpperG2 = 2132020647;
  
  public static final int resourceUpperG3 = 2132020741;
  
  public static final int resourceUpperG4 = 2132021299;
  
  public static final int resourceUpperH = 2132017389;
  
  public static final int resourceUpperH0 = 2132018003;
  
  public static final int resourceUpperH1 = 2132019722;
  
  public static final int resourceUpperH2 = 2132020648;
  
  public static final int resourceUpperH3 = 2132020742;
  
  /**
   * resourceUpperH4 at 2132021364 sits 65 above resourceUpperG4 (2132021299), while A4 through G4
   * step by one each.
   */
  public static final int resourceUpperH4 = 2132021364;
  
  public static final int resourceUpperI = 2132017390;
  
  public static final int resourceUpperI0 = 2132018004;
  
  /**
   * 2132019821 is 99 above resourceUpperH1 (2132019722), ending the run of single steps from
   * resourceUpperA1.
   */
  public static final int resourceUpperI1 = 2132019821;
  
  public static final int resourceUpperI2 = 2132020649;
  
  public static final int resourceUpperI3 = 2132020743;
  
  public static final int resourceUpperI4 = 2132021365;
  
  public static final int resourceUpperJ = 2132017391;
  
  public static final int resourceUpperJ0 = 2132018005;
  
  public static final int resourceUpperJ1 = 2132019822;
  
  public static final int resourceUpperJ2 = 2132020650;
  
  public static final int resourceUpperJ3 = 2132020744;
  
  public static final int resourceUpperJ4 = 2132021366;
  
  public static final int resourceUpperK = 2132017392;
  
  public static final int resourceUpperK0 = 2132018006;
  
  public static final int resourceUpperK1 = 2132019823;
  
  public static final int resourceUpperK2 = 2132020652;
  
  public static final int resourceUpperK3 = 2132020745;
  
  public static final int resourceUpperK4 = 2132021367;
  
  public static final int resourceUpperL = 2132017393;
  
  public static final int resourceUpperL0 = 2132018007;
  
  public static final int resourceUpperL1 = 2132019855;
  
  public static final int resourceUpperL2 = 2132020653;
  
  public static final int resourceUpperL3 = 2132020746;
  
  public static final int resourceUpperL4 = 2132021368;
  
  public static final int resourceUpperM = 2132017394;
  
  public static final int resourceUpperM0 = 2132018008;
  
  public static final int resourceUpperM1 = 2132019857;
  
  public static final int resourceUpperM2 = 2132020654;
  
  public static final int resourceUpperM3 = 2132020747;
  
  public static final int resourceUpperM4 = 2132021369;
  
  public static final int resourceUpperN = 2132017395;
  
  public static final int resourceUpperN0 = 2132018009;
  
  public static final int resourceUpperN1 = 2132019923;
  
  public static final int resourceUpperN2 = 2132020655;
  
  public static final int resourceUpperN3 = 2132020749;
  
  public static final int resourceUpperN4 = 2132021370;
  
  public static final int resourceUpperO = 2132017396;
  
  public static final int resourceUpperO0 = 2132018010;
  
  /**
   * resourceUpperO1 at 2132020345 is 422 above resourceUpperN1 (2132019923), the largest step
   * among uppercase values.
   */
  public static final int resourceUpperO1 = 2132020345;
  
  public static final int resourceUpperO2 = 2132020656;
  
  public static final int resourceUpperO3 = 2132020752;
  
  public static final int resourceUpperO4 = 2132021371;
  
  public static final int resourceUpperP = 2132017397;
  
  public static final int resourceUpperP0 = 2132018011;
  
  public static final int resourceUpperP1 = 2132020349;
  
  public static final int resourceUpperP2 = 2132020657;
  
  public static final int resourceUpperP3 = 2132020758;
  
  public static final int resourceUpperP4 = 2132021372;
  
  /**
   * resourceUpperQ is 2132017401, four above resourceUpperP (2132017397), and resourceUpperR is 31
   * further on at 2132017432. The uppercase no-digit run is otherwise mostly single steps.
   */
  public static final int resourceUpperQ = 2132017401;
  
  public static final int resourceUpperQ0 = 2132018012;
  
  public static final int resourceUpperQ1 = 2132020350;
  
  public static final int resourceUpperQ2 = 2132020658;
  
  public static final int resourceUpperQ3 = 2132020759;
  
  public static final int resourceUpperQ4 = 2132021373;
  
  public static final int resourceUpperR = 2132017432;
  
  public static final int resourceUpperR0 = 2132018013;
  
  public static final int resourceUpperR1 = 2132020351;
  
  public static final int resourceUpperR2 = 2132020659;
  
  public static final int resourceUpperR3 = 2132020760;
  
  public static final int resourceUpperR4 = 2132021375;
  
  public static final int resourceUpperS = 2132017433;
  
  public static final int resourceUpperS0 = 2132018014;
  
  public static final int resourceUpperS1 = 2132020352;
  
  public static final int resourceUpperS2 = 2132020661;
  
  public static final int resourceUpperS3 = 2132020824;
  
  public static final int resourceUpperS4 = 2132021376;
  
  public static final int resourceUpperT = 2132017434;
  
  public static final int resourceUpperT0 = 2132018015;
  
  public static final int resourceUpperT1 = 2132020387;
  
  public static final int resourceUpperT2 = 2132020662;
  
  public static final int resourceUpperT3 = 2132020835;
  
  /**
   * resourceUpperT4 at 2132021451 is 75 above resourceUpperS4 (2132021376).
   */
  public static final int resourceUpperT4 = 2132021451;
  
  public static final int resourceUpperU = 2132017435;
  
  public static final int resourceUpperU0 = 2132018081;
  
  public static final int resourceUpperU1 = 2132020396;
  
  public static final int resourceUpperU2 = 2132020663;
  
  public static final int resourceUpperU3 = 2132020837;
  
  public static final int resourceUpperU4 = 2132021464;
  
  public static final int resourceUpperV = 2132017436;
  
  public static final int resourceUpperV0 = 2132018082;
  
  public static final int resourceUpperV1 = 2132020397;
  
  public static final int resourceUpperV2 = 2132020664;
  
  public static final int resourceUpperV3 = 2132020926;
  
  public static final int resourceUpperV4 = 2132021466;
  
  public static final int resourceUpperW = 2132017437;
  
  public static final int resourceUpperW0 = 2132018098;
  
  public static final int resourceUpperW1 = 2132020398;
  
  public static final int resourceUpperW2 = 2132020665;
  
  public static final int resourceUpperW3 = 2132020954;
  
  public static final int resourceUpperW4 = 2132021467;
  
  public static final int resourceUpperX = 2132017443;
  
  public static final int resourceUpperX0 = 2132018099;
  
  public static final int resourceUpperX1 = 2132020492;
  
  public static final int resourceUpperX2 = 2132020666;
  
  public static final int resourceUpperX3 = 2132021155;
  
  public static final int resourceUpperX4 = 2132021468;
  
  public static final int resourceUpperY = 2132017444;
  
  public static final int resourceUpperY0 = 2132018100;
  
  public static final int resourceUpperY1 = 2132020493;
  
  public static final int resourceUpperY2 = 2132020667;
  
  public static final int resourceUpperY3 = 2132021156;
  
  public static final int resourceUpperY4 = 2132021469;
  
  /**
   * 2132017502 is the last uppercase value with no digit. The next value in the order is
   * resourceLowerA0 at 2132017566, so no letter-coded field holds 2132017503 to 2132017565. This
   * is the only place where one rank does not follow the previous rank directly.
   */
  public static final int resourceUpperZ = 2132017502;
  
  /**
   * resourceUpperZ0 at 2132018101 is directly followed by resourceLowerA1 at 2132018102, which
   * starts rank 1.
   */
  public static final int resourceUpperZ0 = 2132018101;
  
  public static final int resourceUpperZ1 = 2132020494;
  
  public static final int resourceUpperZ2 = 2132020668;
  
  public static final int resourceUpperZ3 = 2132021157;
  
  /**
   * 2132021470 is one below resourceLowerA5, the first of the digit-5 fields.
   */
  public static final int resourceUpperZ4 = 2132021470;
  
  /**
   * 2132017230 is the smallest literal value here, and the largest is resourceLowerH5 at
   * 2132021478. All 320 letter-coded values therefore lie in a span of 4248, well below
   * Integer.MAX_VALUE (2147483647), and every one is positive.
   */
  public static final int resourceLowerA = 2132017230;
  
  public static final int resourceLowerA0 = 2132017566;
  
  public static final int resourceLowerA1 = 2132018102;
  
  public static final int resourceLowerA2 = 2132020495;
  
  public static final int resourceLowerA3 = 2132020669;
  
  public static final int resourceLowerA4 = 2132021158;
  
  /**
   * Only lowercase letters a through h carry a digit-5 field. From resourceLowerI on, each
   * lowercase letter has six fields, as each uppercase letter does. Lowercase makes up 8×7 + 18×6
   * = 164 fields and uppercase 26×6 = 156.
   */
  public static final int resourceLowerA5 = 2132021471;
  
  public static final int resourceLowerB = 2132017231;
  
  public static final int resourceLowerB0 = 2132017568;
  
  public static final int resourceLowerB1 = 2132018103;
  
  public static final int resourceLowerB2 = 2132020496;
  
  public static final int resourceLowerB3 = 2132020670;
  
  public static final int resourceLowerB4 = 2132021166;
  
  public static final int resourceLowerB5 = 2132021472;
  
  public static final int resourceLowerC = 2132017232;
  
  public static final int resourceLowerC0 = 2132017591;
  
  public static final int resourceLowerC1 = 2132018104;
  
  public static final int resourceLowerC2 = 2132020501;
  
  public static final int resourceLowerC3 = 2132020671;
  
  public static final int resourceLowerC4 = 2132021169;
  
  public static final int resourceLowerC5 = 2132021473;
  
  /**
   * resourceLowerD at 2132017234 is two above resourceLowerC (2132017232), so no field here holds
   * 2132017233.
   */
  public static final int resourceLowerD = 2132017234;
  
  public static final int resourceLowerD0 = 2132017592;
  
  public static final int resourceLowerD1 = 2132018105;
  
  public static final int resourceLowerD2 = 2132020502;
  
  public static final int resourceLowerD3 = 2132020672;
  
  public static final int resourceLowerD4 = 2132021186;
  
  public static final int resourceLowerD5 = 2132021474;
  
  public static final int resourceLowerE = 2132017235;
  
  public static final int resourceLowerE0 = 2132017593;
  
  public static final int resourceLowerE1 = 2132018106;
  
  public static final int resourceLowerE2 = 2132020503;
  
  public static final int resourceLowerE3 = 2132020673;
  
  public static final int resourceLowerE4 = 2132021188;
  
  public static final int resourceLowerE5 = 2132021475;
  
  public static final int resourceLowerF = 2132017236;
  
  public static final int resourceLowerF0 = 2132017594;
  
  /**
   * 2132018171 is 65 above resourceLowerE1 (2132018106), and resourceLowerG1 follows 630 further
   * on.
   */
  public static final int resourceLowerF1 = 2132018171;
  
  public static final int resourceLowerF2 = 2132020504;
  
  public static final int resourceLowerF3 = 2132020674;
  
  public static final int resourceLowerF4 = 2132021205;
  
  public static final int resourceLowerF5 = 2132021476;
  
  public static final int resourceLowerG = 2132017237;
  
  public static final int resourceLowerG0 = 2132017595;
  
  /**
   * resourceLowerG1 at 2132018801 opens a run of single steps that lasts through resourceLowerK1
   * at 2132018805.
   */
  public static final int resourceLowerG1 = 2132018801;
  
  public static final int resourceLowerG2 = 2132020505;
  
  public static final int resourceLowerG3 = 2132020675;
  
  public static final int resourceLowerG4 = 2132021206;
  
  public static final int resourceLowerG5 = 2132021477;
  
  public static final int resourceLowerH = 2132017238;
  
  public static final int resourceLowerH0 = 2132017599;
  
  public static final int resourceLowerH1 = 2132018802;
  
  public static final int resourceLowerH2 = 2132020506;
  
  public static final int resourceLowerH3 = 2132020676;
  
  public static final int resourceLowerH4 = 2132021228;
  
  /**
   * 2132021478 is the largest value among all the letter-coded fields and the last one in their
   * order.
   */
  public static final int resourceLowerH5 = 2132021478;
  
  public static final int resourceLowerI = 2132017239;
  
  public static final int resourceLowerI0 = 2132017600;
  
  public static final int resourceLowerI1 = 2132018803;
  
  public static final int resourceLowerI2 = 2132020507;
  
  public static final int resourceLowerI3 = 2132020677;
  
  /**
   * resourceLowerI4 at 2132021229 is one above resourceLowerH4. Lowercase i has no digit-5 field,
   * so it ends here.
   */
  public static final int resourceLowerI4 = 2132021229;
  
  /**
   * 2132017277 is 38 above resourceLowerI (2132017239). resourceLowerM later jumps 84 above
   * resourceLowerL, from 2132017284 to 2132017368.
   */
  public static final int resourceLowerJ = 2132017277;
  
  public static final int resourceLowerJ0 = 2132017601;
  
  public static final int resourceLowerJ1 = 2132018804;
  
  public static final int resourceLowerJ2 = 2132020508;
  
  public static final int resourceLowerJ3 = 2132020678;
  
  public static final int resourceLowerJ4 = 2132021251;
  
  public static final int resourceLowerK = 2132017278;
  
  public static final int resourceLowerK0 = 2132017602;
  
  public static final int resourceLowerK1 = 2132018805;
  
  public static final int resourceLowerK2 = 2132020509;
  
  public static final int resourceLowerK3 = 2132020679;
  
  public static final int resourceLowerK4 = 2132021269;
  
  public static final int resourceLowerL = 2132017284;
  
  public static final int resourceLowerL0 = 2132017603;
  
  /**
   * resourceLowerL1 at 2132019700 is 895 above resourceLowerK1 (2132018805). That is the largest
   * step between two successive values anywhere in the letter-coded order.
   */
  public static final int resourceLowerL1 = 2132019700;
  
  public static final int resourceLowerL2 = 2132020510;
  
  public static final int resourceLowerL3 = 2132020680;
  
  public static final int resourceLowerL4 = 2132021270;
  
  /**
   * From here through resourceLowerZ the lowercase no-digit values climb by one each, ending at
   * 2132017381.
   */
  public static final int resourceLowerM = 2132017368;
  
  public static final int resourceLowerM0 = 2132017604;
  
  public static final int resourceLowerM1 = 2132019701;
  
  public static final int resourceLowerM2 = 2132020511;
  
  public static final int resourceLowerM3 = 2132020682;
  
  public static final int resourceLowerM4 = 2132021271;
  
  public static final int resourceLowerN = 2132017369;
  
  public static final int resourceLowerN0 = 2132017605;
  
  public static final int resourceLowerN1 = 2132019702;
  
  public static final int resourceLowerN2 = 2132020512;
  
  public static final int resourceLowerN3 = 2132020683;
  
  public static final int resourceLowerN4 = 2132021272;
  
  public static final int resourceLowerO = 2132017370;
  
  public static final int resourceLowerO0 = 2132017609;
  
  public static final int resourceLowerO1 = 2132019703;
  
  public static final int resourceLowerO2 = 2132020513;
  
  public static final int resourceLowerO3 = 2132020684;
  
  public static final int resourceLowerO4 = 2132021273;
  
  public static final int resourceLowerP = 2132017371;
  
  public static final int resourceLowerP0 = 2132017610;
  
  public static final int resourceLowerP1 = 2132019704;
  
  public static final int resourceLowerP2 = 2132020514;
  
  public static final int resourceLowerP3 = 2132020688;
  
  public static final int resourceLowerP4 = 2132021274;
  
  public static final int resourceLowerQ = 2132017372;
  
  public static final int resourceLowerQ0 = 2132017616;
  
  public static final int resourceLowerQ1 = 2132019705;
  
  public static final int resourceLowerQ2 = 2132020516;
  
  public static final int resourceLowerQ3 = 2132020693;
  
  public static final int resourceLowerQ4 = 2132021275;
  
  public static final int resourceLowerR = 2132017373;
  
  public static final int resourceLowerR0 = 2132017617;
  
  public static final int resourceLowerR1 = 2132019706;
  
  public static final int resourceLowerR2 = 2132020517;
  
  public static final int resourceLowerR3 = 2132020694;
  
  public static final int resourceLowerR4 = 2132021276;
  
  public static final int resourceLowerS = 2132017374;
  
  public static final int resourceLowerS0 = 2132017618;
  
  public static final int resourceLowerS1 = 2132019707;
  
  public static final int resourceLowerS2 = 2132020518;
  
  public static final int resourceLowerS3 = 2132020701;
  
  public static final int resourceLowerS4 = 2132021277;
  
  public static final int resourceLowerT = 2132017375;
  
  public static final int resourceLowerT0 = 2132017626;
  
  public static final int resourceLowerT1 = 2132019708;
  
  public static final int resourceLowerT2 = 2132020527;
  
  public static final int resourceLowerT3 = 2132020702;
  
  public static final int resourceLowerT4 = 2132021278;
  
  public static final int resourceLowerU = 2132017376;
  
  /**
   * resourceLowerU0 at 2132017945 is 319 above resourceLowerT0 (2132017626).
   */
  public static final int resourceLowerU0 = 2132017945;
  
  public static final int resourceLowerU1 = 2132019709;
  
  /**
   * 2132020585 is 58 above resourceLowerT2 (2132020527).
   */
  public static final int resourceLowerU2 = 2132020585;
  
  public static final int resourceLowerU3 = 2132020703;
  
  public static final int resourceLowerU4 = 2132021279;
  
  public static final int resourceLowerV = 2132017377;
  
  public static final int resourceLowerV0 = 2132017952;
  
  public static final int resourceLowerV1 = 2132019710;
  
  public static final int resourceLowerV2 = 2132020586;
  
  public static final int resourceLowerV3 = 2132020730;
  
  public static final int resourceLowerV4 = 2132021280;
  
  public static final int resourceLowerW = 2132017378;
  
  public static final int resourceLowerW0 = 2132017953;
  
  public static final int resourceLowerW1 = 2132019711;
  
  public static final int resourceLowerW2 = 2132020608;
  
  public static final int resourceLowerW3 = 2132020731;
  
  public static final int resourceLowerW4 = 2132021281;
  
  public static final int resourceLowerX = 2132017379;
  
  public static final int resourceLowerX0 = 2132017954;
  
  public static final int resourceLowerX1 = 2132019712;
  
  public static final int resourceLowerX2 = 2132020609;
  
  public static final int resourceLowerX3 = 2132020732;
  
  public static final int resourceLowerX4 = 2132021282;
  
  public static final int resourceLowerY = 2132017380;
  
  public static final int resourceLowerY0 = 2132017955;
  
  public static final int resourceLowerY1 = 2132019713;
  
  public static final int resourceLowerY2 = 2132020619;
  
  public static final int resourceLowerY3 = 2132020733;
  
  /**
   * resourceLowerY4 at 2132021291 is 9 above resourceLowerX4 (2132021282).
   */
  public static final int resourceLowerY4 = 2132021291;
  
  public static final int resourceLowerZ = 2132017381;
  
  public static final int resourceLowerZ0 = 2132017956;
  
  public static final int resourceLowerZ1 = 2132019714;
  
  public static final int resourceLowerZ2 = 2132020631;
  
  public static final int resourceLowerZ3 = 2132020734;
  
  /**
   * 2132021292 closes lowercase rank 4, and resourceUpperA4 is one above it.
   */
  public static final int resourceLowerZ4 = 2132021292;

  // Strings of the story SDK's animation editor; R ids, so they keep no letter-coded name.
  public static final int EDITOR_ANIMATION_BITMAP_LOADING_FAILED_DIALOG_MESSAGE = com.ethiotelecom.androidsync.R.string.imp_editor_animation_bitmap_loading_failed_dialog_message;
  /**
   * Each value from here on is read from a field of the R class instead of being written out. If
   * that R field is a constant variable, javac inlines it just as it does the literals above.
   * Otherwise its value is fixed when ResourceIds2 is initialized. The Java name
   * EDITOR_ANIMATION_BITMAP_LOADING_FAILED_DIALOG_TITTLE maps to the R name
   * imp_editor_animation_bitmap_loading_failed_dialog_tittle, spelled the same way.
   */
  public static final int EDITOR_ANIMATION_BITMAP_LOADING_FAILED_DIALOG_TITTLE = com.ethiotelecom.androidsync.R.string.imp_editor_animation_bitmap_loading_failed_dialog_tittle;
  /**
   * The crop names keep their camel case after the imp_ prefix, as in imp_cropCustom. The names in
   * the next block use lower snake case instead, so audioErrorMessage points at
   * imp_audio_error_message.
   */
  public static final int cropCustom = com.ethiotelecom.androidsync.R.string.imp_cropCustom;
  public static final int cropOriginal = com.ethiotelecom.androidsync.R.string.imp_cropOriginal;
  public static final int cropSquare = com.ethiotelecom.androidsync.R.string.imp_cropSquare;
  /**
   * crop4x3, crop6x4 and crop16x9 keep their digits unchanged in the R names, for example
   * imp_crop16x9.
   */
  public static final int crop4x3 = com.ethiotelecom.androidsync.R.string.imp_crop4x3;
  public static final int crop6x4 = com.ethiotelecom.androidsync.R.string.imp_crop6x4;
  public static final int crop16x9 = com.ethiotelecom.androidsync.R.string.imp_crop16x9;

    // Names the story SDK reads by; each resource holds or shows its own name.
    public static final int Create_New = com.ethiotelecom.androidsync.R.string.imp_create_new;
    /**
     * From Create_New to the end, fields are listed in code-point order of their Java names. Names
     * that start with a capital come before lowercase ones, audioErrorMessage comes before
     * audio_start_time_hint because E sorts below the underscore, and hourUnit comes before
     * hoursUnit. Each R name is imp_ plus the Java name in lower snake case. Download_Error_STRING
     * becomes imp_download_error_string and FRAMERATE_TITLE becomes imp_framerate_title.
     */
    public static final int Download_Error_STRING = com.ethiotelecom.androidsync.R.string.imp_download_error_string;
    public static final int Duplicate_Title_Message = com.ethiotelecom.androidsync.R.string.imp_duplicate_title_message;
    public static final int Exact_Duplicate = com.ethiotelecom.androidsync.R.string.imp_exact_duplicate;
    public static final int FRAMERATE_TITLE = com.ethiotelecom.androidsync.R.string.imp_framerate_title;
    public static final int Missing_Original_STRING = com.ethiotelecom.androidsync.R.string.imp_missing_original_string;
    public static final int Playlist_Already_Exists = com.ethiotelecom.androidsync.R.string.imp_playlist_already_exists;
    /**
     * RP_Already_In_Library_CTRL_S maps to imp_rp_already_in_library_ctrl_s. The capitals are
     * lowered and the underscores kept.
     */
    public static final int RP_Already_In_Library_CTRL_S = com.ethiotelecom.androidsync.R.string.imp_rp_already_in_library_ctrl_s;
    public static final int RP_Cancel = com.ethiotelecom.androidsync.R.string.imp_rp_cancel;
    public static final int RP_Delete = com.ethiotelecom.androidsync.R.string.imp_rp_delete;
    public static final int RP_Delete_Item_QMARK = com.ethiotelecom.androidsync.R.string.imp_rp_delete_item_qmark;
    /**
     * RP_Delete_Item_QMARK and RP_Delete_Items_QMARK name two separate R entries,
     * imp_rp_delete_item_qmark and imp_rp_delete_items_qmark. Picking the wrong one points at the
     * other entry.
     */
    public static final int RP_Delete_Items_QMARK = com.ethiotelecom.androidsync.R.string.imp_rp_delete_items_qmark;
    public static final int RP_Delete_Title = com.ethiotelecom.androidsync.R.string.imp_rp_delete_title;
    public static final int RP_OK = com.ethiotelecom.androidsync.R.string.imp_rp_ok;
    public static final int RP_Save_Short_Film = com.ethiotelecom.androidsync.R.string.imp_rp_save_short_film;
    public static final int RP_Save_SmartMoments = com.ethiotelecom.androidsync.R.string.imp_rp_save_smart_moments;
    public static final int RP_Save_Story = com.ethiotelecom.androidsync.R.string.imp_rp_save_story;
    public static final int RP_Share = com.ethiotelecom.androidsync.R.string.imp_rp_share;
    public static final int RP_Show_Location = com.ethiotelecom.androidsync.R.string.imp_rp_show_location;
    public static final int Shared_Album_Media_Failed_Fix_Count_STRING = com.ethiotelecom.androidsync.R.string.imp_shared_album_media_failed_fix_count_string;
    public static final int Title_Use_Unique_Name = com.ethiotelecom.androidsync.R.string.imp_title_use_unique_name;
    /**
     * In camel-case names an underscore goes before each inner capital. So audioErrorMessage
     * becomes imp_audio_error_message, and coachMarkSubtitle further down becomes
     * imp_coach_mark_subtitle.
     */
    public static final int audioErrorMessage = com.ethiotelecom.androidsync.R.string.imp_audio_error_message;
    public static final int audio_start_time_hint = com.ethiotelecom.androidsync.R.string.imp_audio_start_time_hint;
    public static final int audio_start_time_title = com.ethiotelecom.androidsync.R.string.imp_audio_start_time_title;
    public static final int buttonLabel = com.ethiotelecom.androidsync.R.string.imp_button_label;
    public static final int cancelButton = com.ethiotelecom.androidsync.R.string.imp_cancel_button;
    /**
     * cancelButton, cancelButtonTitle, cancelChoiceLabel and cancelLabel point at four separately
     * named R entries, so editing one entry's text leaves the other three as they are.
     */
    public static final int cancelButtonTitle = com.ethiotelecom.androidsync.R.string.imp_cancel_button_title;
    public static final int cancelChoiceLabel = com.ethiotelecom.androidsync.R.string.imp_cancel_choice_label;
    public static final int cancelLabel = com.ethiotelecom.androidsync.R.string.imp_cancel_label;
    public static final int coachMarkButton = com.ethiotelecom.androidsync.R.string.imp_coach_mark_button;
    public static final int coachMarkMessage = com.ethiotelecom.androidsync.R.string.imp_coach_mark_message;
    public static final int coachMarkSubtitle = com.ethiotelecom.androidsync.R.string.imp_coach_mark_subtitle;
    public static final int compositionCheckButton = com.ethiotelecom.androidsync.R.string.imp_composition_check_button;
    public static final int compositionCheckMessage = com.ethiotelecom.androidsync.R.string.imp_composition_check_message;
    public static final int compositionCheckTitle = com.ethiotelecom.androidsync.R.string.imp_composition_check_title;
    public static final int dateLabelFormat = com.ethiotelecom.androidsync.R.string.imp_date_label_format;
    public static final int discardDialogCancelLabel = com.ethiotelecom.androidsync.R.string.imp_discard_dialog_cancel_label;
    public static final int discardDialogDiscardLabel = com.ethiotelecom.androidsync.R.string.imp_discard_dialog_discard_label;
    public static final int discardDialogMessage = com.ethiotelecom.androidsync.R.string.imp_discard_dialog_message;
    public static final int done = com.ethiotelecom.androidsync.R.string.imp_done;
    public static final int downgradeDialogButton = com.ethiotelecom.androidsync.R.string.imp_downgrade_dialog_button;
    public static final int downgradeDialogMessage = com.ethiotelecom.androidsync.R.string.imp_downgrade_dialog_message;
    public static final int downgradeDialogTitle = com.ethiotelecom.androidsync.R.string.imp_downgrade_dialog_title;
    public static final int encoderErrorCancel = com.ethiotelecom.androidsync.R.string.imp_encoder_error_cancel;
    public static final int encoderErrorMessage = com.ethiotelecom.androidsync.R.string.imp_encoder_error_message;
    public static final int encoderErrorRetry = com.ethiotelecom.androidsync.R.string.imp_encoder_error_retry;
    public static final int encoderErrorTitle = com.ethiotelecom.androidsync.R.string.imp_encoder_error_title;
    public static final int exitAlternateChoiceLabel = com.ethiotelecom.androidsync.R.string.imp_exit_alternate_choice_label;
    public static final int exitCancelLabel = com.ethiotelecom.androidsync.R.string.imp_exit_cancel_label;
    public static final int exitChoiceLabel = com.ethiotelecom.androidsync.R.string.imp_exit_choice_label;
    public static final int exitNarrationTitle = com.ethiotelecom.androidsync.R.string.imp_exit_narration_title;
    public static final int exitPromptTitle = com.ethiotelecom.androidsync.R.string.imp_exit_prompt_title;
    public static final int exitStoryChoiceLabel = com.ethiotelecom.androidsync.R.string.imp_exit_story_choice_label;
    public static final int exportErrorMessage = com.ethiotelecom.androidsync.R.string.imp_export_error_message;
    public static final int exportErrorTitle = com.ethiotelecom.androidsync.R.string.imp_export_error_title;
    public static final int exportProgressMessage = com.ethiotelecom.androidsync.R.string.imp_export_progress_message;
    public static final int exportRetryMessage = com.ethiotelecom.androidsync.R.string.imp_export_retry_message;
    public static final int exportRetryTitle = com.ethiotelecom.androidsync.R.string.imp_export_retry_title;
    public static final int externalAudioLoadingText = com.ethiotelecom.androidsync.R.string.imp_external_audio_loading_text;
    public static final int externalAudioProcessingText = com.ethiotelecom.androidsync.R.string.imp_external_audio_processing_text;
    public static final int featuredTracksTitle = com.ethiotelecom.androidsync.R.string.imp_featured_tracks_title;
    public static final int freeMemoryMessageFormat = com.ethiotelecom.androidsync.R.string.imp_free_memory_message_format;
    public static final int freeMemoryTitle = com.ethiotelecom.androidsync.R.string.imp_free_memory_title;
    public static final int genericErrorMessage = com.ethiotelecom.androidsync.R.string.imp_generic_error_message;
    public static final int genericErrorTitle = com.ethiotelecom.androidsync.R.string.imp_generic_error_title;
    public static final int gibLabel = com.ethiotelecom.androidsync.R.string.imp_gib_label;
    public static final int hourUnit = com.ethiotelecom.androidsync.R.string.imp_hour_unit;
    /**
     * hourUnit and hoursUnit map to imp_hour_unit and imp_hours_unit, two distinct entries.
     * minuteUnit and minutesUnit follow the same pattern.
     */
    public static final int hoursUnit = com.ethiotelecom.androidsync.R.string.imp_hours_unit;
    public static final int kibLabel = com.ethiotelecom.androidsync.R.string.imp_kib_label;
    public static final int layoutTitle = com.ethiotelecom.androidsync.R.string.imp_layout_title;
    public static final int locationFormat = com.ethiotelecom.androidsync.R.string.imp_location_format;
    public static final int locationPairFormat = com.ethiotelecom.androidsync.R.string.imp_location_pair_format;
    public static final int maxSelectionReached = com.ethiotelecom.androidsync.R.string.imp_max_selection_reached;
    public static final int mibLabel = com.ethiotelecom.androidsync.R.string.imp_mib_label;
    public static final int minuteUnit = com.ethiotelecom.androidsync.R.string.imp_minute_unit;
    public static final int minutesUnit = com.ethiotelecom.androidsync.R.string.imp_minutes_unit;
    public static final int narrationReplaceCancel = com.ethiotelecom.androidsync.R.string.imp_narration_replace_cancel;
    public static final int narrationReplaceConfirm = com.ethiotelecom.androidsync.R.string.imp_narration_replace_confirm;
    public static final int narrationReplaceMessage = com.ethiotelecom.androidsync.R.string.imp_narration_replace_message;
    public static final int narrationReplaceTitle = com.ethiotelecom.androidsync.R.string.imp_narration_replace_title;
    public static final int narrationTitle = com.ethiotelecom.androidsync.R.string.imp_narration_title;
    public static final int notConnectedButtonLabel = com.ethiotelecom.androidsync.R.string.imp_not_connected_button_label;
    public static final int notConnectedMessage = com.ethiotelecom.androidsync.R.string.imp_not_connected_message;
    public static final int notConnectedTitle = com.ethiotelecom.androidsync.R.string.imp_not_connected_title;
    public static final int okButton = com.ethiotelecom.androidsync.R.string.imp_ok_button;
    /**
     * okButton, okButtonLabel and okButtonTitle are three fields over three different R names, so
     * they are not aliases of one id.
     */
    public static final int okButtonLabel = com.ethiotelecom.androidsync.R.string.imp_ok_button_label;
    public static final int okButtonTitle = com.ethiotelecom.androidsync.R.string.imp_ok_button_title;
    public static final int optimisingVideoMessage = com.ethiotelecom.androidsync.R.string.imp_optimising_video_message;
    public static final int optimisingVideoTitle = com.ethiotelecom.androidsync.R.string.imp_optimising_video_title;
    public static final int phoneDeviceName = com.ethiotelecom.androidsync.R.string.imp_phone_device_name;
    public static final int phoneStorageName = com.ethiotelecom.androidsync.R.string.imp_phone_storage_name;
    public static final int playbackErrorMessage = com.ethiotelecom.androidsync.R.string.imp_playback_error_message;
    public static final int playbackErrorTitle = com.ethiotelecom.androidsync.R.string.imp_playback_error_title;
    public static final int playerErrorButton = com.ethiotelecom.androidsync.R.string.imp_player_error_button;
    public static final int playerErrorMessage = com.ethiotelecom.androidsync.R.string.imp_player_error_message;
    public static final int playerErrorTitle = com.ethiotelecom.androidsync.R.string.imp_player_error_title;
    public static final int previewAlertButton = com.ethiotelecom.androidsync.R.string.imp_preview_alert_button;
    public static final int previewAlertMessage = com.ethiotelecom.androidsync.R.string.imp_preview_alert_message;
    public static final int previewAlertTitle = com.ethiotelecom.androidsync.R.string.imp_preview_alert_title;
    public static final int progressInitialText = com.ethiotelecom.androidsync.R.string.imp_progress_initial_text;
    public static final int recordChoiceLabel = com.ethiotelecom.androidsync.R.string.imp_record_choice_label;
    public static final int removeWatermarkConfirmLabel = com.ethiotelecom.androidsync.R.string.imp_remove_watermark_confirm_label;
    public static final int removeWatermarkForeverLabel = com.ethiotelecom.androidsync.R.string.imp_remove_watermark_forever_label;
    public static final int removeWatermarkMessage = com.ethiotelecom.androidsync.R.string.imp_remove_watermark_message;
    public static final int removeWatermarkOnceLabel = com.ethiotelecom.androidsync.R.string.imp_remove_watermark_once_label;
    public static final int removeWatermarkTitle = com.ethiotelecom.androidsync.R.string.imp_remove_watermark_title;
    public static final int retryButton = com.ethiotelecom.androidsync.R.string.imp_retry_button;
    public static final int retryButtonTitle = com.ethiotelecom.androidsync.R.string.imp_retry_button_title;
    public static final int secondsUnit = com.ethiotelecom.androidsync.R.string.imp_seconds_unit;
    public static final int shareChooserTitle = com.ethiotelecom.androidsync.R.string.imp_share_chooser_title;
    public static final int singleUnitCount = com.ethiotelecom.androidsync.R.string.imp_single_unit_count;
    public static final int stickersTitle = com.ethiotelecom.androidsync.R.string.imp_stickers_title;
    public static final int storageErrorTitle = com.ethiotelecom.androidsync.R.string.imp_storage_error_title;
    public static final int storageFullMessage = com.ethiotelecom.androidsync.R.string.imp_storage_full_message;
    public static final int storageFullSaveMessage = com.ethiotelecom.androidsync.R.string.imp_storage_full_save_message;
    public static final int storageFullWithSizeMessage = com.ethiotelecom.androidsync.R.string.imp_storage_full_with_size_message;
    /**
     * story_editor_header_title is already in snake case, so its R name only gains the prefix,
     * giving imp_story_editor_header_title. audio_start_time_hint and audio_start_time_title work
     * the same way.
     */
    public static final int story_editor_header_title = com.ethiotelecom.androidsync.R.string.imp_story_editor_header_title;
    public static final int tabletDeviceName = com.ethiotelecom.androidsync.R.string.imp_tablet_device_name;
    public static final int tabletStorageName = com.ethiotelecom.androidsync.R.string.imp_tablet_storage_name;
    public static final int titleFormat = com.ethiotelecom.androidsync.R.string.imp_title_format;
    public static final int titleWithDateFormat = com.ethiotelecom.androidsync.R.string.imp_title_with_date_format;
    public static final int transferPaused = com.ethiotelecom.androidsync.R.string.imp_transfer_paused;
    public static final int transferPausedNoConnection = com.ethiotelecom.androidsync.R.string.imp_transfer_paused_no_connection;
    public static final int transferPausedStreamingLong = com.ethiotelecom.androidsync.R.string.imp_transfer_paused_streaming_long;
    public static final int transferPausedWifi = com.ethiotelecom.androidsync.R.string.imp_transfer_paused_wifi;
    public static final int transferPurposeDefault = com.ethiotelecom.androidsync.R.string.imp_transfer_purpose_default;
    /**
     * The transferPurpose fields come in base, Imperative and Long forms. For example,
     * transferPurposeSystemSaveLongImperative maps to
     * imp_transfer_purpose_system_save_long_imperative, and each form is its own R entry.
     */
    public static final int transferPurposeDefaultImperative = com.ethiotelecom.androidsync.R.string.imp_transfer_purpose_default_imperative;
    public static final int transferPurposeOther = com.ethiotelecom.androidsync.R.string.imp_transfer_purpose_other;
    public static final int transferPurposeOtherAll = com.ethiotelecom.androidsync.R.string.imp_transfer_purpose_other_all;
    public static final int transferPurposeOtherAllLong = com.ethiotelecom.androidsync.R.string.imp_transfer_purpose_other_all_long;
    public static final int transferPurposeOtherLong = com.ethiotelecom.androidsync.R.string.imp_transfer_purpose_other_long;
    public static final int transferPurposeProcessing = com.ethiotelecom.androidsync.R.string.imp_transfer_purpose_processing;
    public static final int transferPurposeSaveMedia = com.ethiotelecom.androidsync.R.string.imp_transfer_purpose_save_media;
    public static final int transferPurposeSaveMediaImperative = com.ethiotelecom.androidsync.R.string.imp_transfer_purpose_save_media_imperative;
    public static final int transferPurposeStandard = com.ethiotelecom.androidsync.R.string.imp_transfer_purpose_standard;
    public static final int transferPurposeStandardImperative = com.ethiotelecom.androidsync.R.string.imp_transfer_purpose_standard_imperative;
    public static final int transferPurposeSystemSave = com.ethiotelecom.androidsync.R.string.imp_transfer_purpose_system_save;
    public static final int transferPurposeSystemSaveImperative = com.ethiotelecom.androidsync.R.string.imp_transfer_purpose_system_save_imperative;
    public static final int transferPurposeSystemSaveLong = com.ethiotelecom.androidsync.R.string.imp_transfer_purpose_system_save_long;
    /**
     * transferPurposeSystemSaveLongImperative is the longest name in its group, and it sorts after
     * transferPurposeSystemSaveLong because that name is a prefix of it.
     */
    public static final int transferPurposeSystemSaveLongImperative = com.ethiotelecom.androidsync.R.string.imp_transfer_purpose_system_save_long_imperative;
    public static final int transferQueuedFormat = com.ethiotelecom.androidsync.R.string.imp_transfer_queued_format;
    public static final int transferSlow = com.ethiotelecom.androidsync.R.string.imp_transfer_slow;
    public static final int transferSlowLong = com.ethiotelecom.androidsync.R.string.imp_transfer_slow_long;
    public static final int transferWaiting = com.ethiotelecom.androidsync.R.string.imp_transfer_waiting;
    public static final int unknownErrorMessage = com.ethiotelecom.androidsync.R.string.imp_unknown_error_message;
    public static final int videoErrorDefault = com.ethiotelecom.androidsync.R.string.imp_video_error_default;
    /**
     * videoErrorForCodeFive, videoErrorForCodeFour and videoErrorForCodeTwo map to
     * imp_video_error_for_code_five and its siblings. The number word is kept as text in the R
     * name.
     */
    public static final int videoErrorForCodeFive = com.ethiotelecom.androidsync.R.string.imp_video_error_for_code_five;
    public static final int videoErrorForCodeFour = com.ethiotelecom.androidsync.R.string.imp_video_error_for_code_four;
    public static final int videoErrorForCodeTwo = com.ethiotelecom.androidsync.R.string.imp_video_error_for_code_two;
    public static final int videoErrorTitle = com.ethiotelecom.androidsync.R.string.imp_video_error_title;
    public static final int videoQualityEnhanced = com.ethiotelecom.androidsync.R.string.imp_video_quality_enhanced;
    /**
     * A digit run stays attached to the word before it without an underscore, so
     * videoQualityHd1080 maps to imp_video_quality_hd1080, not to a name with hd_1080. Code-point
     * order puts Hd1080 before Hd4k, Hd720 and Hd8k.
     */
    public static final int videoQualityHd1080 = com.ethiotelecom.androidsync.R.string.imp_video_quality_hd1080;
    public static final int videoQualityHd4k = com.ethiotelecom.androidsync.R.string.imp_video_quality_hd4k;
    public static final int videoQualityHd720 = com.ethiotelecom.androidsync.R.string.imp_video_quality_hd720;
    public static final int videoQualityHd8k = com.ethiotelecom.androidsync.R.string.imp_video_quality_hd8k;
    public static final int videoQualityLow = com.ethiotelecom.androidsync.R.string.imp_video_quality_low;
    /**
     * videoQualityStandard is the last field. It follows videoQualityLow in code-point order, and
     * its R name is imp_video_quality_standard.
     */
    public static final int videoQualityStandard = com.ethiotelecom.androidsync.R.string.imp_video_quality_standard;
}
