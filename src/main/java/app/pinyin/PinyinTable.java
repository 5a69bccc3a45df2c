/*
 * Maps keypad digit strings to the pinyin spellings typed with them. The constructor fills a fixed
 * array in String.compareTo order of its keys. findIndex binary-searches that array, lookupCodes
 * turns a hit into a spelling array through splitCodes, and lookupPrefix walks the keys that
 * extend a digit prefix and collects the distinct leading letters of their spellings. Every lookup
 * depends on that sort order, and none of the methods write to entries.
 */
package app.pinyin;

public class PinyinTable {

    /**
     * Array length; it must equal the number of rows set in the constructor (indices 0 to 217),
     * since a larger value leaves null slots that the searches would dereference.
     */
    public final short size = 218;
    /**
     * Each key is the phone-keypad digit string for its spellings, one digit per letter, and codes
     * lists those spellings, each followed by '@'.
     */
    public PinyinEntry[] entries;

    public PinyinTable() {

        // Rows must stay in ascending String.compareTo order of key, with no duplicates, because
        // findIndex and lookupPrefix both rely on it; a new row has to be inserted in place and
        // size raised to match.
        this.entries = new PinyinEntry[this.size];
        // Keys compare as text, not numbers, so "2" < "22" < "224" < "226" < "2264" < "23"; for
        // example "chang" is c=2 h=4 a=2 n=6 g=4, giving key "24264".
        this.entries[0] = new PinyinEntry("2", "a@");
        this.entries[1] = new PinyinEntry("22", "ba@ca@");
        this.entries[2] = new PinyinEntry("224", "bai@cai@");
        this.entries[3] = new PinyinEntry("226", "ban@bao@can@cao@");
        this.entries[4] = new PinyinEntry("2264", "bang@cang@");
        this.entries[5] = new PinyinEntry("23", "ce@");
        this.entries[6] = new PinyinEntry("234", "bei@");
        this.entries[7] = new PinyinEntry("236", "ben@cen@");
        this.entries[8] = new PinyinEntry("2364", "beng@ceng@");
        this.entries[9] = new PinyinEntry("24", "ai@bi@ci@");
        this.entries[10] = new PinyinEntry("242", "cha@");
        this.entries[11] = new PinyinEntry("2424", "chai@");
        this.entries[12] = new PinyinEntry("2426", "bian@biao@chan@chao@");
        this.entries[13] = new PinyinEntry("24264", "chang@");
        this.entries[14] = new PinyinEntry("243", "bie@che@");
        this.entries[15] = new PinyinEntry("2436", "chen@");
        this.entries[16] = new PinyinEntry("24364", "cheng@");
        this.entries[17] = new PinyinEntry("244", "chi@");
        this.entries[18] = new PinyinEntry("246", "bin@");
        this.entries[19] = new PinyinEntry("2464", "bing@");
        this.entries[20] = new PinyinEntry("24664", "chong@");
        this.entries[21] = new PinyinEntry("2468", "chou@");
        this.entries[22] = new PinyinEntry("248", "chu@");
        this.entries[23] = new PinyinEntry("24824", "chuai@");
        this.entries[24] = new PinyinEntry("24826", "chuan@");
        this.entries[25] = new PinyinEntry("248264", "chuang@");
        this.entries[26] = new PinyinEntry("2484", "chui@");
        this.entries[27] = new PinyinEntry("2486", "chun@chuo@");
        this.entries[28] = new PinyinEntry("26", "an@ao@bo@");
        this.entries[29] = new PinyinEntry("264", "ang@");
        this.entries[30] = new PinyinEntry("2664", "cong@");
        this.entries[31] = new PinyinEntry("268", "cou@");
        this.entries[32] = new PinyinEntry("28", "bu@cu@");
        this.entries[33] = new PinyinEntry("2826", "cuan@");
        this.entries[34] = new PinyinEntry("284", "cui@");
        this.entries[35] = new PinyinEntry("286", "cun@cuo@");
        this.entries[36] = new PinyinEntry("3", "e@");
        this.entries[37] = new PinyinEntry("32", "fa@da@");
        this.entries[38] = new PinyinEntry("324", "dai@");
        this.entries[39] = new PinyinEntry("326", "fan@dan@dao@");
        this.entries[40] = new PinyinEntry("3264", "fang@dang@");
        this.entries[41] = new PinyinEntry("33", "de@");
        this.entries[42] = new PinyinEntry("334", "fei@dei@");
        this.entries[43] = new PinyinEntry("336", "fen@den@");
        this.entries[44] = new PinyinEntry("3364", "feng@deng@");
        this.entries[45] = new PinyinEntry("34", "di@ei@");
        this.entries[46] = new PinyinEntry("342", "dia@");
        this.entries[47] = new PinyinEntry("3426", "dian@diao@");
        this.entries[48] = new PinyinEntry("343", "die@");
        this.entries[49] = new PinyinEntry("3464", "ding@");
        this.entries[50] = new PinyinEntry("348", "diu@");
        this.entries[51] = new PinyinEntry("36", "fo@en@");
        this.entries[52] = new PinyinEntry("364", "eng@");
        this.entries[53] = new PinyinEntry("3664", "dong@");
        this.entries[54] = new PinyinEntry("368", "fou@dou@");
        this.entries[55] = new PinyinEntry("37", "er@");
        this.entries[56] = new PinyinEntry("38", "fu@du@");
        this.entries[57] = new PinyinEntry("3826", "duan@");
        this.entries[58] = new PinyinEntry("384", "dui@");
        this.entries[59] = new PinyinEntry("386", "dun@duo@");
        this.entries[60] = new PinyinEntry("42", "ga@ha@");
        this.entries[61] = new PinyinEntry("424", "gai@hai@");
        this.entries[62] = new PinyinEntry("426", "gan@gao@han@hao@");
        this.entries[63] = new PinyinEntry("4264", "gang@hang@");
        this.entries[64] = new PinyinEntry("43", "ge@he@");
        this.entries[65] = new PinyinEntry("434", "gei@hei@");
        this.entries[66] = new PinyinEntry("436", "gen@hen@");
        this.entries[67] = new PinyinEntry("4364", "geng@heng@");
        this.entries[68] = new PinyinEntry("4664", "gong@hong@");
        this.entries[69] = new PinyinEntry("468", "gou@hou@");
        this.entries[70] = new PinyinEntry("48", "gu@hu@");
        this.entries[71] = new PinyinEntry("482", "gua@hua@");
        this.entries[72] = new PinyinEntry("4824", "guai@huai@");
        this.entries[73] = new PinyinEntry("4826", "guan@huan@");
        this.entries[74] = new PinyinEntry("48264", "guang@huang@");
        this.entries[75] = new PinyinEntry("484", "gui@hui@");
        this.entries[76] = new PinyinEntry("486", "gun@guo@hun@huo@");
        this.entries[77] = new PinyinEntry("52", "la@ka@");
        this.entries[78] = new PinyinEntry("524", "lai@kai@");
        this.entries[79] = new PinyinEntry("526", "lan@lao@kan@kao@");
        this.entries[80] = new PinyinEntry("5264", "lang@kang@");
        this.entries[81] = new PinyinEntry("53", "le@ke@");
        this.entries[82] = new PinyinEntry("534", "lei@");
        this.entries[83] = new PinyinEntry("536", "ken@");
        this.entries[84] = new PinyinEntry("5364", "leng@keng@");
        this.entries[85] = new PinyinEntry("54", "li@ji@");
        this.entries[86] = new PinyinEntry("542", "lia@jia@");
        this.entries[87] = new PinyinEntry("5426", "lian@liao@jian@jiao@");
        this.entries[88] = new PinyinEntry("54264", "liang@jiang@");
        this.entries[89] = new PinyinEntry("543", "lie@jie@");
        this.entries[90] = new PinyinEntry("546", "lin@jin@");
        this.entries[91] = new PinyinEntry("5464", "ling@jing@");
        this.entries[92] = new PinyinEntry("54664", "jiong@");
        this.entries[93] = new PinyinEntry("548", "liu@jiu@");
        this.entries[94] = new PinyinEntry("56", "lo@");
        this.entries[95] = new PinyinEntry("5664", "long@kong@");
        this.entries[96] = new PinyinEntry("568", "lou@kou@");
        this.entries[97] = new PinyinEntry("58", "lu@lv@ku@ju@");
        this.entries[98] = new PinyinEntry("582", "kua@");
        this.entries[99] = new PinyinEntry("5824", "kuai@");
        this.entries[100] = new PinyinEntry("5826", "luan@kuan@juan@");
        this.entries[101] = new PinyinEntry("58264", "kuang@");
        this.entries[102] = new PinyinEntry("583", "lue@jue@");
        this.entries[103] = new PinyinEntry("584", "kui@");
        this.entries[104] = new PinyinEntry("586", "lun@luo@kun@kuo@jun@");
        this.entries[105] = new PinyinEntry("6", "o@");
        this.entries[106] = new PinyinEntry("62", "ma@na@");
        this.entries[107] = new PinyinEntry("624", "mai@nai@");
        this.entries[108] = new PinyinEntry("626", "man@mao@nan@nao@");
        this.entries[109] = new PinyinEntry("6264", "mang@nang@");
        this.entries[110] = new PinyinEntry("63", "me@ne@");
        this.entries[111] = new PinyinEntry("634", "mei@nei@");
        this.entries[112] = new PinyinEntry("636", "men@nen@");
        this.entries[113] = new PinyinEntry("6364", "meng@neng@");
        this.entries[114] = new PinyinEntry("64", "mi@ni@");
        this.entries[115] = new PinyinEntry("6426", "mian@miao@nian@niao@");
        this.entries[116] = new PinyinEntry("64264", "niang@");
        this.entries[117] = new PinyinEntry("643", "mie@nie@");
        this.entries[118] = new PinyinEntry("646", "min@nin@");
        this.entries[119] = new PinyinEntry("6464", "ming@ning@");
        this.entries[120] = new PinyinEntry("648", "miu@niu@");
        this.entries[121] = new PinyinEntry("66", "mo@");
        this.entries[122] = new PinyinEntry("6664", "nong@");
        this.entries[123] = new PinyinEntry("668", "mou@nou@");
        this.entries[124] = new PinyinEntry("68", "ou@mu@nu@nv@");
        this.entries[125] = new PinyinEntry("6826", "nuan@");
        this.entries[126] = new PinyinEntry("683", "nue@");
        this.entries[127] = new PinyinEntry("686", "nuo@");
        this.entries[128] = new PinyinEntry("72", "pa@sa@");
        this.entries[129] = new PinyinEntry("724", "pai@sai@");
        this.entries[130] = new PinyinEntry("726", "pan@pao@san@sao@ran@rao@");
        this.entries[131] = new PinyinEntry("7264", "pang@sang@rang@");
        this.entries[132] = new PinyinEntry("73", "se@re@");
        this.entries[133] = new PinyinEntry("734", "pei@");
        this.entries[134] = new PinyinEntry("736", "pen@sen@ren@");
        this.entries[135] = new PinyinEntry("7364", "peng@seng@reng@");
        this.entries[136] = new PinyinEntry("74", "pi@qi@si@ri@");
        this.entries[137] = new PinyinEntry("742", "qia@sha@");
        this.entries[138] = new PinyinEntry("7424", "shai@");
        this.entries[139] = new PinyinEntry("7426", "pian@piao@qian@qiao@shan@shao@");
        this.entries[140] = new PinyinEntry("74264", "qiang@shang@");
        this.entries[141] = new PinyinEntry("743", "pie@qie@she@");
        this.entries[142] = new PinyinEntry("7434", "shei@");
        this.entries[143] = new PinyinEntry("7436", "shen@");
        this.entries[144] = new PinyinEntry("74364", "sheng@");
        this.entries[145] = new PinyinEntry("744", "shi@");
        this.entries[146] = new PinyinEntry("746", "pin@qin@");
        this.entries[147] = new PinyinEntry("7464", "ping@qing@");
        this.entries[148] = new PinyinEntry("74664", "qiong@");
        this.entries[149] = new PinyinEntry("7468", "shou@");
        this.entries[150] = new PinyinEntry("748", "qiu@shu@");
        this.entries[151] = new PinyinEntry("7482", "shua@");
        this.entries[152] = new PinyinEntry("74824", "shuai@");
        this.entries[153] = new PinyinEntry("74826", "shuan@");
        this.entries[154] = new PinyinEntry("748264", "shuang@");
        this.entries[155] = new PinyinEntry("7484", "shui@");
        this.entries[156] = new PinyinEntry("7486", "shun@shuo@");
        this.entries[157] = new PinyinEntry("76", "po@");
        this.entries[158] = new PinyinEntry("7664", "song@rong@");
        this.entries[159] = new PinyinEntry("768", "pou@sou@rou@");
        this.entries[160] = new PinyinEntry("78", "pu@qu@su@ru@");
        this.entries[161] = new PinyinEntry("7826", "quan@suan@ruan@");
        this.entries[162] = new PinyinEntry("783", "que@");
        this.entries[163] = new PinyinEntry("784", "sui@rui@");
        this.entries[164] = new PinyinEntry("786", "qun@sun@suo@run@ruo@");
        this.entries[165] = new PinyinEntry("82", "ta@");
        this.entries[166] = new PinyinEntry("824", "tai@");
        this.entries[167] = new PinyinEntry("826", "tan@tao@");
        this.entries[168] = new PinyinEntry("8264", "tang@");
        this.entries[169] = new PinyinEntry("83", "te@");
        this.entries[170] = new PinyinEntry("8364", "teng@");
        this.entries[171] = new PinyinEntry("84", "ti@");
        this.entries[172] = new PinyinEntry("8426", "tian@tiao@");
        this.entries[173] = new PinyinEntry("843", "tie@");
        this.entries[174] = new PinyinEntry("8464", "ting@");
        this.entries[175] = new PinyinEntry("8664", "tong@");
        this.entries[176] = new PinyinEntry("868", "tou@");
        this.entries[177] = new PinyinEntry("88", "tu@");
        this.entries[178] = new PinyinEntry("8826", "tuan@");
        this.entries[179] = new PinyinEntry("884", "tui@");
        this.entries[180] = new PinyinEntry("886", "tun@tuo@");
        this.entries[181] = new PinyinEntry("92", "za@ya@wa@");
        this.entries[182] = new PinyinEntry("924", "zai@wai@");
        this.entries[183] = new PinyinEntry("926", "zan@zao@yan@yao@wan@");
        this.entries[184] = new PinyinEntry("9264", "zang@yang@wang@");
        this.entries[185] = new PinyinEntry("93", "ze@ye@");
        this.entries[186] = new PinyinEntry("934", "zei@wei@");
        this.entries[187] = new PinyinEntry("936", "zen@wen@");
        this.entries[188] = new PinyinEntry("9364", "zeng@weng@");
        this.entries[189] = new PinyinEntry("94", "xi@zi@yi@");
        this.entries[190] = new PinyinEntry("942", "xia@zha@");
        this.entries[191] = new PinyinEntry("9424", "zhai@");
        this.entries[192] = new PinyinEntry("9426", "xian@xiao@zhan@zhao@");
        this.entries[193] = new PinyinEntry("94264", "xiang@zhang@");
        this.entries[194] = new PinyinEntry("943", "xie@zhe@");
        this.entries[195] = new PinyinEntry("9434", "zhei@");
        this.entries[196] = new PinyinEntry("9436", "zhen@");
        this.entries[197] = new PinyinEntry("94364", "zheng@");
        this.entries[198] = new PinyinEntry("944", "zhi@");
        this.entries[199] = new PinyinEntry("946", "xin@yin@");
        this.entries[200] = new PinyinEntry("9464", "xing@ying@");
        this.entries[201] = new PinyinEntry("94664", "xiong@zhong@");
        this.entries[202] = new PinyinEntry("9468", "zhou@");
        this.entries[203] = new PinyinEntry("948", "xiu@zhu@");
        this.entries[204] = new PinyinEntry("9482", "zhua@");
        this.entries[205] = new PinyinEntry("94824", "zhuai@");
        this.entries[206] = new PinyinEntry("94826", "zhuan@");
        this.entries[207] = new PinyinEntry("948264", "zhuang@");
        this.entries[208] = new PinyinEntry("9484", "zhui@");
        this.entries[209] = new PinyinEntry("9486", "zhun@zhuo@");
        this.entries[210] = new PinyinEntry("96", "yo@wo@");
        this.entries[211] = new PinyinEntry("9664", "zong@yong@");
        this.entries[212] = new PinyinEntry("968", "zou@you@");
        this.entries[213] = new PinyinEntry("98", "yu@wu@xu@zu@");
        this.entries[214] = new PinyinEntry("9826", "xuan@zuan@yuan@");
        this.entries[215] = new PinyinEntry("983", "xue@yue@");
        this.entries[216] = new PinyinEntry("984", "zui@");
        this.entries[217] = new PinyinEntry("986", "xun@zuo@zun@yun@");
    }

    // binary search; returns the 1-based index of the entry, or 0 if absent
    public short findIndex(String key) {
        // short is wide enough because the largest index is 217.
        short min = 0;
        short max = (short) (this.entries.length - 1);

        while (min <= max) {
            // Example: a search for "226" starts at middle 108 ("626"), which is greater, so the
            // upper bound moves below it and the range keeps halving until middle 3 matches.
            short middle = (short) ((min + max) / 2);
            if (this.entries[middle].key.compareTo(key) == 0) {
                // Adding one lets 0 mean not found, so entries[3] comes back as 4.
                return (short) (middle + 1);
            }
            // The probed key sorts before the wanted one, so only the upper half can hold it.
            if (this.entries[middle].key.compareTo(key) < 0) {
                min = (short) (middle + 1);
                continue;
            }

            max = (short) (middle - 1);
        }

        // Reached once the bounds cross, which also covers an empty or unknown key.
        return 0;
    }

    public String[] lookupCodes(String key) {
        // The 1-based index from findIndex is turned back into an array position below.
        short idx = findIndex(key);
        if (idx == 0) {
            // null, not an empty array, tells the caller that no spelling uses this digit string.
            return null;
        }
        // Example: "226" gives {"ban", "bao", "can", "cao", null, null, null}; callers stop at the
        // first null.
        return splitCodes(entries[idx - 1].codes);
    }

    public String[] lookupPrefix(String prefix) {
        // Room for five distinct prefixes; slots left unused stay null.
        String[] prefixCodes = new String[5];
        int j = 0;
        int i = 0;

        // Every spelling has as many letters as its key has digits, so cutting a spelling to the
        // prefix length gives the letters typed for the prefix.
        int prefixLength = prefix.length();

        // skip entries not greater than the prefix
        for (i = 0; i < entries.length; i++) {
            // The loop stops at the first key strictly greater than the prefix, so a key equal to
            // the prefix is passed over and only longer keys add results.
            if (entries[i].key.compareTo(prefix) > 0) break;
        }

        // All keys that start with the prefix sort in one run right after it, so the walk ends at
        // the first key that does not. The length test comes before substring so a shorter key
        // cannot throw.
        while (i < entries.length && entries[i].key.length() >= prefix.length() && prefix.equals(entries[i].key.substring(0, prefixLength))) {

            // i moves on here, so each entry is read once.
            String[] codes = splitCodes(this.entries[i++].codes);

            //only unique prefix code
            for (int k = 0; codes[k] != null; k++) {
                boolean unique = true;
                // Only the j prefixes already stored are compared, so the first occurrence of each
                // prefix keeps its place.
                for (int m = 0; m < j; m++) {
                    if (prefixCodes[m].equals(codes[k].substring(0, prefixLength))) {
                        unique = false;
                        break;
                    }
                }
                if (unique) {
                    // Example: prefix "9" starts at "92" and runs to the end of the table, adding
                    // "z", "y", "w" from the first row and "x" from "94", so the result is {"z",
                    // "y", "w", "x", null}.
                    prefixCodes[j++] = codes[k].substring(0, prefixLength);
                }
            }


        }

        // If the first slot is empty, no key extended the prefix.
        if (prefixCodes[0] != null) {
            return prefixCodes;
        }

        return null;
    }

    public String[] splitCodes(String codes) {
        // Seven slots hold every codes string in the table; unused slots stay null and end a
        // caller's loop.
        String[] codeSet = new String[7];

        char buff = 0;
        int index = 0;
        int i = 0;

        StringBuffer sb = new StringBuffer();

        // Expects a non-empty string ending in '@'. Stopping one short of the end skips that final
        // '@', so the last spelling is still in sb when the loop ends and is stored below.
        while (i != codes.length() - 1) {
            buff = codes.charAt(i);
            if (buff == '@') {
                // Example: for "ban@bao@" the '@' at position 3 stores "ban" in slot 0, then "bao"
                // is collected up to position 6 and the loop stops at 7.
                codeSet[index] = sb.toString();
                index++;
                sb = new StringBuffer();
                i++;
            } else {
                sb.append(buff);
                i++;
            }
        }
        // Stores the last spelling, which the loop bound left unsaved.
        codeSet[index] = sb.toString();

        return codeSet;
    }

}
