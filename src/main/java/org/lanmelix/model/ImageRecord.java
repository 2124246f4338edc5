/*
 * Holds one image record as a flat set of string values on top of RawChunk, in a form that Jackson
 * can fill and read through bean accessors. Each numbered value sits in a private fieldNNN that is
 * reached only by a getItemNNN/setItemNNN pair. With default Jackson settings, that value's JSON
 * key therefore comes from the accessor name, such as item042, and not from the field. The image
 * designation character is the one value whose key is fixed by annotation, as
 * image_designation_character. Unknown keys in incoming JSON are skipped instead of failing the
 * read. No accessor checks, converts or cross-links values.
 */
package org.lanmelix.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import org.lanmelix.core.base.RawChunk;

/**
 * Image record with plain string fields; only the image designation character
 * is bound to a JSON property.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ImageRecord extends RawChunk {
    /**
     * One private String per numbered item, 144 in all: 98 numbered 003 to 100, 30 numbered 901 to
     * 930 and 16 numbered 941 to 956. Each starts as null and stays null until its setter runs, so
     * a record read from JSON without a given key keeps null there, not an empty string. The
     * fields carry no annotation and their names differ from the accessors, so under default
     * visibility Jackson reaches them only through the accessors. Renaming a getter changes the
     * key written out, and renaming a setter changes the key accepted on read.
     */
    private String field003,
            field004,
            field005,
            field006,
            field007,
            field008,
            field009,
            field010,
            field011,
            field012,
            field013,
            field014,
            field015,
            field016,
            field017,
            field018,
            field019,
            field020,
            field021,
            field022,
            field023,
            field024,
            field025,
            field026,
            field027,
            field028,
            field029,
            field030,
            field031,
            field032,
            field033,
            field034,
            field035,
            field036,
            field037,
            field038,
            field039,
            field040,
            field041,
            field042,
            field043,
            field044,
            field045,
            field046,
            field047,
            field048,
            field049,
            field050,
            field051,
            field052,
            field053,
            field054,
            field055,
            field056,
            field057,
            field058,
            field059,
            field060,
            field061,
            field062,
            field063,
            field064,
            field065,
            field066,
            field067,
            field068,
            field069,
            field070,
            field071,
            field072,
            field073,
            field074,
            field075,
            field076,
            field077,
            field078,
            field079,
            field080,
            field081,
            field082,
            field083,
            field084,
            field085,
            field086,
            field087,
            field088,
            field089,
            field090,
            field091,
            field092,
            field093,
            field094,
            field095,
            field096,
            field097,
            field098,
            field099,
            field100,
            field901,
            field902,
            field903,
            field904,
            field905,
            field906,
            field907,
            field908,
            field909,
            field910,
            field911,
            field912,
            field913,
            field914,
            field915,
            field916,
            field917,
            field918,
            field919,
            field920,
            field921,
            field922,
            field923,
            field924,
            field925,
            field926,
            field927,
            field928,
            field929,
            field930,
            field941,
            field942,
            field943,
            field944,
            field945,
            field946,
            field947,
            field948,
            field949,
            field950,
            field951,
            field952,
            field953,
            field954,
            field955,
            field956;

    /**
     * Returns the value bound to the JSON key image_designation_character, or null until one is
     * set or read in. Jackson joins this getter, the setter below and the annotated field at the
     * end of the class into one property, because they share the implicit name
     * imageDesignationCharacter. The annotation's key therefore applies in both directions, and an
     * incoming key spelled imageDesignationCharacter counts as unknown and is skipped under
     * ignoreUnknown.
     */
    public String getImageDesignationCharacter() {
        return imageDesignationCharacter;
    }

    /**
     * Stores the string as given, replacing any earlier value, and null clears it. No length or
     * content check is made, so an empty string or a string of several characters is kept
     * unchanged and returned by the getter above.
     */
    public void setImageDesignationCharacter(String imageDesignationCharacter) {
        this.imageDesignationCharacter = imageDesignationCharacter;
    }

    /**
     * Returns field003 exactly as last stored, or null if it was never set. Under default Jackson
     * naming this getter defines the output key item003: the get prefix is dropped and the leading
     * capital lowered, so getItem003 becomes item003. Every getItemNNN below gets its key by the
     * same rule.
     */
    public String getItem003() {
        return field003;
    }

    /**
     * Receives the value for key item003 when JSON is read, by the same naming rule, and is also
     * the plain Java way to set it. For input {"item003":"A"} the mapper calls setItem003("A"),
     * after which getItem003() returns "A". A later call overwrites that value with no merge, trim
     * or validation.
     */
    public void setItem003(String field003) {
        this.field003 = field003;
    }


    /**
     * From here on, each numbered item repeats the same pair: a getter that returns its field
     * unchanged and a setter that replaces it. Each pair reads and writes only its own field, so
     * items never affect one another and may be set in any order.
     */
    public String getItem004() {
        return field004;
    }

    public void setItem004(String field004) {
        this.field004 = field004;
    }

    /**
     * The class declares no constructor, so instances come from the implicit no-argument one with
     * every item null. Reading JSON then applies one setter per matching key, such as setItem005
     * for item005, on that fresh instance.
     */
    public String getItem005() {
        return field005;
    }

    public void setItem005(String field005) {
        this.field005 = field005;
    }

    public String getItem006() {
        return field006;
    }

    public void setItem006(String field006) {
        this.field006 = field006;
    }

    public String getItem007() {
        return field007;
    }

    public void setItem007(String field007) {
        this.field007 = field007;
    }

    public String getItem008() {
        return field008;
    }

    public void setItem008(String field008) {
        this.field008 = field008;
    }

    public String getItem009() {
        return field009;
    }

    public void setItem009(String field009) {
        this.field009 = field009;
    }

    public String getItem010() {
        return field010;
    }

    public void setItem010(String field010) {
        this.field010 = field010;
    }

    public String getItem011() {
        return field011;
    }

    public void setItem011(String field011) {
        this.field011 = field011;
    }

    /**
     * The getter hands back the same String reference the setter received. Because String is
     * immutable, a caller cannot alter field012 through the returned value, only by calling
     * setItem012 again.
     */
    public String getItem012() {
        return field012;
    }

    public void setItem012(String field012) {
        this.field012 = field012;
    }

    public String getItem013() {
        return field013;
    }

    public void setItem013(String field013) {
        this.field013 = field013;
    }

    public String getItem014() {
        return field014;
    }

    public void setItem014(String field014) {
        this.field014 = field014;
    }

    public String getItem015() {
        return field015;
    }

    public void setItem015(String field015) {
        this.field015 = field015;
    }

    public String getItem016() {
        return field016;
    }

    public void setItem016(String field016) {
        this.field016 = field016;
    }

    public String getItem017() {
        return field017;
    }

    public void setItem017(String field017) {
        this.field017 = field017;
    }

    public String getItem018() {
        return field018;
    }

    public void setItem018(String field018) {
        this.field018 = field018;
    }

    public String getItem019() {
        return field019;
    }

    public void setItem019(String field019) {
        this.field019 = field019;
    }

    /**
     * With Jackson's default inclusion setting, an unset item is still written out: a fresh record
     * serializes this one as "item020":null instead of leaving the key out. Output therefore
     * carries all 144 item keys plus image_designation_character, whichever of them were set.
     */
    public String getItem020() {
        return field020;
    }

    /**
     * By default, a JSON null for item020 reaches this setter as a Java null and clears any
     * earlier value. Leaving the key out skips the call and keeps what was there.
     */
    public void setItem020(String field020) {
        this.field020 = field020;
    }

    public String getItem021() {
        return field021;
    }

    public void setItem021(String field021) {
        this.field021 = field021;
    }

    public String getItem022() {
        return field022;
    }

    public void setItem022(String field022) {
        this.field022 = field022;
    }

    public String getItem023() {
        return field023;
    }

    public void setItem023(String field023) {
        this.field023 = field023;
    }

    public String getItem024() {
        return field024;
    }

    public void setItem024(String field024) {
        this.field024 = field024;
    }

    public String getItem025() {
        return field025;
    }

    public void setItem025(String field025) {
        this.field025 = field025;
    }

    public String getItem026() {
        return field026;
    }

    public void setItem026(String field026) {
        this.field026 = field026;
    }

    public String getItem027() {
        return field027;
    }

    public void setItem027(String field027) {
        this.field027 = field027;
    }

    public String getItem028() {
        return field028;
    }

    public void setItem028(String field028) {
        this.field028 = field028;
    }

    public String getItem029() {
        return field029;
    }

    public void setItem029(String field029) {
        this.field029 = field029;
    }

    public String getItem030() {
        return field030;
    }

    public void setItem030(String field030) {
        this.field030 = field030;
    }

    public String getItem031() {
        return field031;
    }

    public void setItem031(String field031) {
        this.field031 = field031;
    }

    public String getItem032() {
        return field032;
    }

    public void setItem032(String field032) {
        this.field032 = field032;
    }

    public String getItem033() {
        return field033;
    }

    public void setItem033(String field033) {
        this.field033 = field033;
    }

    public String getItem034() {
        return field034;
    }

    public void setItem034(String field034) {
        this.field034 = field034;
    }

    public String getItem035() {
        return field035;
    }

    public void setItem035(String field035) {
        this.field035 = field035;
    }

    public String getItem036() {
        return field036;
    }

    public void setItem036(String field036) {
        this.field036 = field036;
    }

    public String getItem037() {
        return field037;
    }

    public void setItem037(String field037) {
        this.field037 = field037;
    }

    public String getItem038() {
        return field038;
    }

    public void setItem038(String field038) {
        this.field038 = field038;
    }

    public String getItem039() {
        return field039;
    }

    public void setItem039(String field039) {
        this.field039 = field039;
    }

    /**
     * Key matching is case-sensitive by default, so only item040 lands here. Item040 or ITEM040
     * finds no matching setter and, because of ignoreUnknown, is dropped without raising an error.
     */
    public String getItem040() {
        return field040;
    }

    /**
     * The key keeps the leading zero from the setter name. Input {"item40":"x"} does not call
     * setItem040 and leaves field040 untouched, while {"item040":"x"} sets it to "x".
     */
    public void setItem040(String field040) {
        this.field040 = field040;
    }

    public String getItem041() {
        return field041;
    }

    public void setItem041(String field041) {
        this.field041 = field041;
    }

    public String getItem042() {
        return field042;
    }

    public void setItem042(String field042) {
        this.field042 = field042;
    }

    public String getItem043() {
        return field043;
    }

    public void setItem043(String field043) {
        this.field043 = field043;
    }

    public String getItem044() {
        return field044;
    }

    public void setItem044(String field044) {
        this.field044 = field044;
    }

    public String getItem045() {
        return field045;
    }

    public void setItem045(String field045) {
        this.field045 = field045;
    }

    public String getItem046() {
        return field046;
    }

    public void setItem046(String field046) {
        this.field046 = field046;
    }

    public String getItem047() {
        return field047;
    }

    public void setItem047(String field047) {
        this.field047 = field047;
    }

    public String getItem048() {
        return field048;
    }

    public void setItem048(String field048) {
        this.field048 = field048;
    }

    public String getItem049() {
        return field049;
    }

    public void setItem049(String field049) {
        this.field049 = field049;
    }

    /**
     * If incoming JSON repeats a key, as in {"item050":"a","item050":"b"}, Jackson by default
     * calls the setter once per occurrence. The last value wins, so getItem050() returns "b".
     */
    public String getItem050() {
        return field050;
    }

    /**
     * When an existing record is updated from JSON, for instance through a reader for updating,
     * keys absent from the input leave their fields as they were. Only keys that are present call
     * their setters, so field050 changes only if item050 appears.
     */
    public void setItem050(String field050) {
        this.field050 = field050;
    }

    public String getItem051() {
        return field051;
    }

    public void setItem051(String field051) {
        this.field051 = field051;
    }

    public String getItem052() {
        return field052;
    }

    public void setItem052(String field052) {
        this.field052 = field052;
    }

    public String getItem053() {
        return field053;
    }

    public void setItem053(String field053) {
        this.field053 = field053;
    }

    public String getItem054() {
        return field054;
    }

    public void setItem054(String field054) {
        this.field054 = field054;
    }

    public String getItem055() {
        return field055;
    }

    public void setItem055(String field055) {
        this.field055 = field055;
    }

    public String getItem056() {
        return field056;
    }

    public void setItem056(String field056) {
        this.field056 = field056;
    }

    public String getItem057() {
        return field057;
    }

    public void setItem057(String field057) {
        this.field057 = field057;
    }

    public String getItem058() {
        return field058;
    }

    public void setItem058(String field058) {
        this.field058 = field058;
    }

    public String getItem059() {
        return field059;
    }

    public void setItem059(String field059) {
        this.field059 = field059;
    }

    /**
     * ignoreUnknown covers unknown keys only, not values of the wrong shape. A JSON object or
     * array given for item060 makes the read fail, because it cannot become this String.
     */
    public String getItem060() {
        return field060;
    }

    public void setItem060(String field060) {
        this.field060 = field060;
    }

    public String getItem061() {
        return field061;
    }

    public void setItem061(String field061) {
        this.field061 = field061;
    }

    public String getItem062() {
        return field062;
    }

    public void setItem062(String field062) {
        this.field062 = field062;
    }

    public String getItem063() {
        return field063;
    }

    public void setItem063(String field063) {
        this.field063 = field063;
    }

    public String getItem064() {
        return field064;
    }

    public void setItem064(String field064) {
        this.field064 = field064;
    }

    public String getItem065() {
        return field065;
    }

    public void setItem065(String field065) {
        this.field065 = field065;
    }

    public String getItem066() {
        return field066;
    }

    public void setItem066(String field066) {
        this.field066 = field066;
    }

    public String getItem067() {
        return field067;
    }

    public void setItem067(String field067) {
        this.field067 = field067;
    }

    public String getItem068() {
        return field068;
    }

    public void setItem068(String field068) {
        this.field068 = field068;
    }

    public String getItem069() {
        return field069;
    }

    public void setItem069(String field069) {
        this.field069 = field069;
    }

    public String getItem070() {
        return field070;
    }

    public void setItem070(String field070) {
        this.field070 = field070;
    }

    public String getItem071() {
        return field071;
    }

    public void setItem071(String field071) {
        this.field071 = field071;
    }

    public String getItem072() {
        return field072;
    }

    public void setItem072(String field072) {
        this.field072 = field072;
    }

    public String getItem073() {
        return field073;
    }

    public void setItem073(String field073) {
        this.field073 = field073;
    }

    public String getItem074() {
        return field074;
    }

    public void setItem074(String field074) {
        this.field074 = field074;
    }

    public String getItem075() {
        return field075;
    }

    public void setItem075(String field075) {
        this.field075 = field075;
    }

    public String getItem076() {
        return field076;
    }

    public void setItem076(String field076) {
        this.field076 = field076;
    }

    public String getItem077() {
        return field077;
    }

    public void setItem077(String field077) {
        this.field077 = field077;
    }

    public String getItem078() {
        return field078;
    }

    public void setItem078(String field078) {
        this.field078 = field078;
    }

    public String getItem079() {
        return field079;
    }

    public void setItem079(String field079) {
        this.field079 = field079;
    }

    public String getItem080() {
        return field080;
    }

    public void setItem080(String field080) {
        this.field080 = field080;
    }

    public String getItem081() {
        return field081;
    }

    public void setItem081(String field081) {
        this.field081 = field081;
    }

    public String getItem082() {
        return field082;
    }

    public void setItem082(String field082) {
        this.field082 = field082;
    }

    public String getItem083() {
        return field083;
    }

    public void setItem083(String field083) {
        this.field083 = field083;
    }

    public String getItem084() {
        return field084;
    }

    public void setItem084(String field084) {
        this.field084 = field084;
    }

    public String getItem085() {
        return field085;
    }

    public void setItem085(String field085) {
        this.field085 = field085;
    }

    public String getItem086() {
        return field086;
    }

    public void setItem086(String field086) {
        this.field086 = field086;
    }

    public String getItem087() {
        return field087;
    }

    public void setItem087(String field087) {
        this.field087 = field087;
    }

    public String getItem088() {
        return field088;
    }

    public void setItem088(String field088) {
        this.field088 = field088;
    }

    public String getItem089() {
        return field089;
    }

    public void setItem089(String field089) {
        this.field089 = field089;
    }

    /**
     * Item values are not trimmed or normalized on either path. {"item090":" x "} is stored and
     * written back as " x " with its spaces.
     */
    public String getItem090() {
        return field090;
    }

    public void setItem090(String field090) {
        this.field090 = field090;
    }

    public String getItem091() {
        return field091;
    }

    public void setItem091(String field091) {
        this.field091 = field091;
    }

    public String getItem092() {
        return field092;
    }

    public void setItem092(String field092) {
        this.field092 = field092;
    }

    public String getItem093() {
        return field093;
    }

    public void setItem093(String field093) {
        this.field093 = field093;
    }

    public String getItem094() {
        return field094;
    }

    public void setItem094(String field094) {
        this.field094 = field094;
    }

    public String getItem095() {
        return field095;
    }

    public void setItem095(String field095) {
        this.field095 = field095;
    }

    public String getItem096() {
        return field096;
    }

    public void setItem096(String field096) {
        this.field096 = field096;
    }

    public String getItem097() {
        return field097;
    }

    public void setItem097(String field097) {
        this.field097 = field097;
    }

    public String getItem098() {
        return field098;
    }

    public void setItem098(String field098) {
        this.field098 = field098;
    }

    public String getItem099() {
        return field099;
    }

    public void setItem099(String field099) {
        this.field099 = field099;
    }

    /**
     * Last item of the first group. Its three digits need no padding, so getter, field and key all
     * read 100, and JSON output carries item100. The next accessor pair jumps to 901.
     */
    public String getItem100() {
        return field100;
    }

    /**
     * Follows the same replace-on-call rule as the other item setters: setItem100(null) clears the
     * value, and item100 is the only key routed here.
     */
    public void setItem100(String field100) {
        this.field100 = field100;
    }

    /**
     * Start of the 901 to 930 group, whose items follow exactly the rules of the 003 to 100 group
     * and take keys from item901 onward. Nothing in this class ties them to the earlier items, so
     * setting item901 leaves item003 to item100 unchanged.
     */
    public String getItem901() {
        return field901;
    }

    /**
     * Stores the value for key item901. For {"item901":"7"} the field holds the text "7", since
     * every item is kept as a String and nothing parses it.
     */
    public void setItem901(String field901) {
        this.field901 = field901;
    }

    public String getItem902() {
        return field902;
    }

    public void setItem902(String field902) {
        this.field902 = field902;
    }

    public String getItem903() {
        return field903;
    }

    public void setItem903(String field903) {
        this.field903 = field903;
    }

    public String getItem904() {
        return field904;
    }

    public void setItem904(String field904) {
        this.field904 = field904;
    }

    public String getItem905() {
        return field905;
    }

    public void setItem905(String field905) {
        this.field905 = field905;
    }

    public String getItem906() {
        return field906;
    }

    public void setItem906(String field906) {
        this.field906 = field906;
    }

    public String getItem907() {
        return field907;
    }

    public void setItem907(String field907) {
        this.field907 = field907;
    }

    public String getItem908() {
        return field908;
    }

    public void setItem908(String field908) {
        this.field908 = field908;
    }

    public String getItem909() {
        return field909;
    }

    public void setItem909(String field909) {
        this.field909 = field909;
    }

    public String getItem910() {
        return field910;
    }

    public void setItem910(String field910) {
        this.field910 = field910;
    }

    public String getItem911() {
        return field911;
    }

    public void setItem911(String field911) {
        this.field911 = field911;
    }

    /**
     * An empty string is a distinct value from null here. After setItem912("") the getter returns
     * "" and output carries "item912":"", while a never-set item writes null.
     */
    public String getItem912() {
        return field912;
    }

    public void setItem912(String field912) {
        this.field912 = field912;
    }

    public String getItem913() {
        return field913;
    }

    public void setItem913(String field913) {
        this.field913 = field913;
    }

    public String getItem914() {
        return field914;
    }

    public void setItem914(String field914) {
        this.field914 = field914;
    }

    public String getItem915() {
        return field915;
    }

    public void setItem915(String field915) {
        this.field915 = field915;
    }

    public String getItem916() {
        return field916;
    }

    public void setItem916(String field916) {
        this.field916 = field916;
    }

    public String getItem917() {
        return field917;
    }

    public void setItem917(String field917) {
        this.field917 = field917;
    }

    public String getItem918() {
        return field918;
    }

    public void setItem918(String field918) {
        this.field918 = field918;
    }

    public String getItem919() {
        return field919;
    }

    public void setItem919(String field919) {
        this.field919 = field919;
    }

    /**
     * getItem920 and getItem020 are unrelated items whose keys differ only in the leading digit.
     * Input that uses item020 for this value sets the earlier item instead and leaves field920
     * null.
     */
    public String getItem920() {
        return field920;
    }

    public void setItem920(String field920) {
        this.field920 = field920;
    }

    public String getItem921() {
        return field921;
    }

    public void setItem921(String field921) {
        this.field921 = field921;
    }

    public String getItem922() {
        return field922;
    }

    public void setItem922(String field922) {
        this.field922 = field922;
    }

    public String getItem923() {
        return field923;
    }

    public void setItem923(String field923) {
        this.field923 = field923;
    }

    public String getItem924() {
        return field924;
    }

    public void setItem924(String field924) {
        this.field924 = field924;
    }

    public String getItem925() {
        return field925;
    }

    public void setItem925(String field925) {
        this.field925 = field925;
    }

    public String getItem926() {
        return field926;
    }

    public void setItem926(String field926) {
        this.field926 = field926;
    }

    public String getItem927() {
        return field927;
    }

    public void setItem927(String field927) {
        this.field927 = field927;
    }

    public String getItem928() {
        return field928;
    }

    public void setItem928(String field928) {
        this.field928 = field928;
    }

    public String getItem929() {
        return field929;
    }

    public void setItem929(String field929) {
        this.field929 = field929;
    }

    /**
     * Last item of the 901 group. The next pair is item941, so input keys from item931 to item940
     * find no setter: under ignoreUnknown they are skipped, never stored and absent when the
     * record is written back out.
     */
    public String getItem930() {
        return field930;
    }

    public void setItem930(String field930) {
        this.field930 = field930;
    }

    /**
     * Start of the 941 to 956 group, which follows the same accessor rules as the other items and
     * begins with key item941.
     */
    public String getItem941() {
        return field941;
    }

    public void setItem941(String field941) {
        this.field941 = field941;
    }

    public String getItem942() {
        return field942;
    }

    public void setItem942(String field942) {
        this.field942 = field942;
    }

    public String getItem943() {
        return field943;
    }

    public void setItem943(String field943) {
        this.field943 = field943;
    }

    public String getItem944() {
        return field944;
    }

    public void setItem944(String field944) {
        this.field944 = field944;
    }

    public String getItem945() {
        return field945;
    }

    public void setItem945(String field945) {
        this.field945 = field945;
    }

    public String getItem946() {
        return field946;
    }

    public void setItem946(String field946) {
        this.field946 = field946;
    }

    public String getItem947() {
        return field947;
    }

    public void setItem947(String field947) {
        this.field947 = field947;
    }

    public String getItem948() {
        return field948;
    }

    public void setItem948(String field948) {
        this.field948 = field948;
    }

    public String getItem949() {
        return field949;
    }

    public void setItem949(String field949) {
        this.field949 = field949;
    }

    /**
     * Reading and then writing a record keeps each item's text as it was, so {"item950":"abc"}
     * round-trips to "item950":"abc". Keys not matched by any setter are lost on the way, because
     * they were skipped on read.
     */
    public String getItem950() {
        return field950;
    }

    public void setItem950(String field950) {
        this.field950 = field950;
    }

    public String getItem951() {
        return field951;
    }

    public void setItem951(String field951) {
        this.field951 = field951;
    }

    public String getItem952() {
        return field952;
    }

    public void setItem952(String field952) {
        this.field952 = field952;
    }

    public String getItem953() {
        return field953;
    }

    public void setItem953(String field953) {
        this.field953 = field953;
    }

    public String getItem954() {
        return field954;
    }

    public void setItem954(String field954) {
        this.field954 = field954;
    }

    public String getItem955() {
        return field955;
    }

    public void setItem955(String field955) {
        this.field955 = field955;
    }

    /**
     * Last numbered getter. With the 98, 30 and 16 items in the three groups, it brings the count
     * of item properties to 144, besides image_designation_character and whatever RawChunk
     * contributes.
     */
    public String getItem956() {
        return field956;
    }

    /**
     * Final item setter. Like every setter here it assigns only its own field, so the order in
     * which Jackson or a caller applies the item setters does not change the resulting record.
     */
    public void setItem956(String field956) {
        this.field956 = field956;
    }

    /**
     * Marshalled field
     */
    @JsonProperty("image_designation_character")
    private String imageDesignationCharacter;

}
