package com.ixneren.slideshow.lib;

/**
 * Integer IDs of string resources. Each value is the hex in its field name read as an int. For
 * example, stringRes7f1000aa is 0x7F1000AA, which is 2131755178. In the Android resource ID layout
 * the top byte 0x7f is the application package. The next byte, 0x10, is the resource type, and
 * every field here shares it. The low 16 bits are the entry index within that type. A value must
 * match the generated resource table. Changing one silently points a caller at a different string,
 * or at no string at all.
 */
public final class R$string {
    /**
     * These are static final int constants, so Java copies their values into every class that
     * reads them at compile time. Editing a value here changes nothing in a caller until that
     * caller is recompiled too.
     */
    public static final int stringRes7f1000aa = 2131755178;
    public static final int stringRes7f1000ab = 2131755179;
    public static final int stringRes7f1000ac = 2131755180;
    public static final int stringRes7f1000ad = 2131755181;
    public static final int stringRes7f1000ae = 2131755182;
    public static final int stringRes7f1000af = 2131755183;
    public static final int stringRes7f1000b0 = 2131755184;
    public static final int stringRes7f1000b1 = 2131755185;
    public static final int stringRes7f1000b2 = 2131755186;
    public static final int stringRes7f1000b3 = 2131755187;
    public static final int stringRes7f1000b4 = 2131755188;
    public static final int stringRes7f1000b8 = 2131755192;
    public static final int stringRes7f1000b9 = 2131755193;
    public static final int stringRes7f1000ba = 2131755194;
    public static final int stringRes7f1000c0 = 2131755200;
    public static final int stringRes7f1000c2 = 2131755202;
    public static final int stringRes7f1000c3 = 2131755203;
    public static final int stringRes7f1000c4 = 2131755204;
    public static final int stringRes7f1000c5 = 2131755205;
    public static final int stringRes7f1000c6 = 2131755206;
    public static final int stringRes7f1000c7 = 2131755207;
    public static final int stringRes7f1000c8 = 2131755208;
    public static final int stringRes7f1000ca = 2131755210;
    public static final int stringRes7f1000cb = 2131755211;
    public static final int stringRes7f1000cd = 2131755213;
    public static final int stringRes7f1000ce = 2131755214;
    public static final int stringRes7f1000ef = 2131755247;
    public static final int stringRes7f1000f3 = 2131755251;
    public static final int stringRes7f1000f5 = 2131755253;
    public static final int stringRes7f1000f7 = 2131755255;
    public static final int stringRes7f1000f8 = 2131755256;
    public static final int stringRes7f100100 = 2131755264;
    public static final int stringRes7f100102 = 2131755266;
    public static final int stringRes7f100103 = 2131755267;
    public static final int stringRes7f100104 = 2131755268;
    public static final int stringRes7f100105 = 2131755269;
    public static final int stringRes7f10010a = 2131755274;
    public static final int stringRes7f10010d = 2131755277;
    public static final int stringRes7f10010e = 2131755278;
    public static final int stringRes7f10010f = 2131755279;
    public static final int stringRes7f100110 = 2131755280;
    public static final int stringRes7f100112 = 2131755282;
    public static final int stringRes7f100115 = 2131755285;
    public static final int stringRes7f100122 = 2131755298;
    public static final int stringRes7f100123 = 2131755299;
    public static final int stringRes7f100124 = 2131755300;
    public static final int stringRes7f100125 = 2131755301;
    public static final int stringRes7f100139 = 2131755321;
    public static final int stringRes7f10013b = 2131755323;
    public static final int stringRes7f100157 = 2131755351;
    public static final int stringRes7f100159 = 2131755353;
    public static final int stringRes7f10015a = 2131755354;
    /**
     * The entry index jumps from 0x15A to 0x26B here. Only the value matters to the lookup, so the
     * jump needs no matching field between them.
     */
    public static final int stringRes7f10026b = 2131755627;
    public static final int stringRes7f10026c = 2131755628;
    public static final int stringRes7f100270 = 2131755632;
    public static final int stringRes7f10029e = 2131755678;
    public static final int stringRes7f1002a4 = 2131755684;
    public static final int stringRes7f1002a5 = 2131755685;
    public static final int stringRes7f1002aa = 2131755690;
    public static final int stringRes7f1002ab = 2131755691;
    public static final int stringRes7f1002ac = 2131755692;
    public static final int stringRes7f1002ad = 2131755693;
    public static final int stringRes7f1002ae = 2131755694;
    public static final int stringRes7f1002bd = 2131755709;
    public static final int stringRes7f1002bf = 2131755711;
    public static final int stringRes7f10030b = 2131755787;
    public static final int stringRes7f10030c = 2131755788;
    public static final int stringRes7f10030e = 2131755790;
    public static final int stringRes7f10030f = 2131755791;
    public static final int stringRes7f100310 = 2131755792;
    public static final int stringRes7f100319 = 2131755801;
    public static final int stringRes7f10031a = 2131755802;
    public static final int stringRes7f10031b = 2131755803;
    public static final int stringRes7f10031c = 2131755804;
    public static final int stringRes7f10032b = 2131755819;
    public static final int stringRes7f10032d = 2131755821;
    public static final int stringRes7f10032f = 2131755823;
    public static final int stringRes7f100337 = 2131755831;
    public static final int stringRes7f1003ce = 2131755982;
    public static final int stringRes7f1003cf = 2131755983;
    public static final int stringRes7f1003d0 = 2131755984;
    public static final int stringRes7f1003f8 = 2131756024;
    public static final int stringRes7f10041a = 2131756058;
    public static final int stringRes7f100422 = 2131756066;
    public static final int stringRes7f10043c = 2131756092;
    public static final int stringRes7f10043e = 2131756094;
    public static final int stringRes7f100440 = 2131756096;
    public static final int stringRes7f100441 = 2131756097;
    public static final int stringRes7f100442 = 2131756098;
    public static final int stringRes7f100443 = 2131756099;
    public static final int stringRes7f100449 = 2131756105;
    public static final int stringRes7f10044a = 2131756106;
    public static final int stringRes7f10044b = 2131756107;
    public static final int stringRes7f10044f = 2131756111;
    public static final int stringRes7f100450 = 2131756112;
    public static final int stringRes7f100452 = 2131756114;
    public static final int stringRes7f100453 = 2131756115;
    public static final int stringRes7f100455 = 2131756117;
    public static final int stringRes7f100456 = 2131756118;
    public static final int stringRes7f100457 = 2131756119;
    public static final int stringRes7f100458 = 2131756120;
    public static final int stringRes7f10045a = 2131756122;
    public static final int stringRes7f10045b = 2131756123;
    public static final int stringRes7f10045e = 2131756126;
    /**
     * The declarations are not in numeric order: a second run restarts at 0x7F100020 after the
     * 0x7F10045E entry above. Order has no effect, because each field is independent. Names and
     * values must each stay unique, since two fields with one value would name the same string.
     * Gaps in the hex sequence are entry indices with no field declared in this class.
     */
    public static final int stringRes7f100020 = 2131755040;
    public static final int stringRes7f100022 = 2131755042;
    public static final int stringRes7f100023 = 2131755043;
    public static final int stringRes7f100025 = 2131755045;
    public static final int stringRes7f100026 = 2131755046;
    public static final int stringRes7f100028 = 2131755048;
    public static final int stringRes7f100029 = 2131755049;
    public static final int stringRes7f100030 = 2131755056;
    public static final int stringRes7f100038 = 2131755064;
    public static final int stringRes7f10003b = 2131755067;
    public static final int stringRes7f100041 = 2131755073;
    public static final int stringRes7f100042 = 2131755074;
    public static final int stringRes7f100046 = 2131755078;
    public static final int stringRes7f100049 = 2131755081;
    public static final int stringRes7f10004a = 2131755082;
    public static final int stringRes7f10004b = 2131755083;
    public static final int stringRes7f10004c = 2131755084;
    public static final int stringRes7f100054 = 2131755092;
    public static final int stringRes7f100059 = 2131755097;
    public static final int stringRes7f100086 = 2131755142;
    public static final int stringRes7f100087 = 2131755143;
    public static final int stringRes7f100098 = 2131755160;
    public static final int stringRes7f1000a0 = 2131755168;
    public static final int stringRes7f1000a1 = 2131755169;
    public static final int stringRes7f1000a2 = 2131755170;
    public static final int stringRes7f1000a8 = 2131755176;
    public static final int stringRes7f1000cf = 2131755215;
    public static final int stringRes7f1000d0 = 2131755216;
    public static final int stringRes7f1000d1 = 2131755217;
    public static final int stringRes7f1000d2 = 2131755218;
    public static final int stringRes7f1000d3 = 2131755219;
    public static final int stringRes7f1000d4 = 2131755220;
    public static final int stringRes7f1000d5 = 2131755221;
    public static final int stringRes7f1000d6 = 2131755222;
    public static final int stringRes7f1000d7 = 2131755223;
    public static final int stringRes7f1000d8 = 2131755224;
    public static final int stringRes7f1000d9 = 2131755225;
    public static final int stringRes7f1000da = 2131755226;
    public static final int stringRes7f1000db = 2131755227;
    public static final int stringRes7f1000dc = 2131755228;
    public static final int stringRes7f1000dd = 2131755229;
    public static final int stringRes7f1000de = 2131755230;
    public static final int stringRes7f1000df = 2131755231;
    public static final int stringRes7f1000e0 = 2131755232;
    public static final int stringRes7f1000e1 = 2131755233;
    public static final int stringRes7f1000e2 = 2131755234;
    public static final int stringRes7f1000e4 = 2131755236;
    public static final int stringRes7f1000e5 = 2131755237;
    public static final int stringRes7f1000e6 = 2131755238;
    public static final int stringRes7f1000e7 = 2131755239;
    public static final int stringRes7f1000e8 = 2131755240;
    public static final int stringRes7f1000ea = 2131755242;
    public static final int stringRes7f10015b = 2131755355;
    public static final int stringRes7f10015c = 2131755356;
    public static final int stringRes7f10015d = 2131755357;
    public static final int stringRes7f10015e = 2131755358;
    public static final int stringRes7f10015f = 2131755359;
    public static final int stringRes7f100160 = 2131755360;
    public static final int stringRes7f1001c3 = 2131755459;
    public static final int stringRes7f1001c4 = 2131755460;
    public static final int stringRes7f1001c7 = 2131755463;
    public static final int stringRes7f1001ce = 2131755470;
    public static final int stringRes7f1001cf = 2131755471;
    public static final int stringRes7f1001d1 = 2131755473;
    public static final int stringRes7f1001d3 = 2131755475;
    public static final int stringRes7f1001d4 = 2131755476;
    public static final int stringRes7f1001d5 = 2131755477;
    public static final int stringRes7f1001db = 2131755483;
    public static final int stringRes7f1001dd = 2131755485;
    public static final int stringRes7f10021d = 2131755549;
    public static final int stringRes7f10023d = 2131755581;
    public static final int stringRes7f100240 = 2131755584;
    public static final int stringRes7f100241 = 2131755585;
    public static final int stringRes7f10024a = 2131755594;
    public static final int stringRes7f100262 = 2131755618;
    public static final int stringRes7f100265 = 2131755621;
    public static final int stringRes7f100269 = 2131755625;
    public static final int stringRes7f10026a = 2131755626;
    public static final int stringRes7f10033f = 2131755839;
    public static final int stringRes7f100340 = 2131755840;
    public static final int stringRes7f100357 = 2131755863;
    public static final int stringRes7f10035c = 2131755868;
    public static final int stringRes7f10036d = 2131755885;
    public static final int stringRes7f10036e = 2131755886;
    public static final int stringRes7f10036f = 2131755887;
    public static final int stringRes7f100372 = 2131755890;
    public static final int stringRes7f100377 = 2131755895;
    public static final int stringRes7f10037d = 2131755901;
    public static final int stringRes7f10037e = 2131755902;
    public static final int stringRes7f100394 = 2131755924;
    public static final int stringRes7f100399 = 2131755929;
    public static final int stringRes7f1003a7 = 2131755943;
    public static final int stringRes7f1003ac = 2131755948;
    public static final int stringRes7f1003b1 = 2131755953;
    public static final int stringRes7f1003b7 = 2131755959;
    public static final int stringRes7f1003c1 = 2131755969;
    public static final int stringRes7f1003c2 = 2131755970;
    public static final int stringRes7f1003c4 = 2131755972;
    public static final int stringRes7f1003c6 = 2131755974;
    public static final int stringRes7f1003c7 = 2131755975;
    public static final int stringRes7f1003c9 = 2131755977;
    public static final int stringRes7f1003ca = 2131755978;
    public static final int stringRes7f1003cb = 2131755979;
    public static final int stringRes7f1003cd = 2131755981;
    public static final int stringRes7f100461 = 2131756129;
    public static final int stringRes7f100465 = 2131756133;
    public static final int stringRes7f100468 = 2131756136;
    public static final int stringRes7f100469 = 2131756137;
    public static final int stringRes7f10046a = 2131756138;
    public static final int stringRes7f10046c = 2131756140;
    public static final int stringRes7f10046e = 2131756142;
    public static final int stringRes7f100470 = 2131756144;
    public static final int stringRes7f100478 = 2131756152;
    public static final int stringRes7f100479 = 2131756153;
    public static final int stringRes7f10047b = 2131756155;
    public static final int stringRes7f10047d = 2131756157;
    public static final int stringRes7f10047e = 2131756158;
    public static final int stringRes7f100485 = 2131756165;
    public static final int stringRes7f1004b2 = 2131756210;
    public static final int stringRes7f1004bf = 2131756223;
}
