/*
 * Declares integer fields on a final class, each holding the number that appears in its own name,
 * such as ID_26 = 26. The numbers run from 1 to 215 with gaps, and no two fields share a value.
 * The fields are public and static but not final, so any code can reassign them. Because they are
 * not compile-time constants, they cannot serve as case labels in a switch.
 */
package com.sonyericsson.twitter;

/**
 * The class declares no constructor, so Java supplies a public one and instances can be created.
 * All of its state is static and shared by every user.
 */
public final class Ids {
    public static int ID_1 = 1;
    public static int ID_2 = 2;
    public static int ID_6 = 6;
    public static int ID_7 = 7;
    public static int ID_10 = 10;
    public static int ID_11 = 11;
    public static int ID_12 = 12;
    public static int ID_15 = 15;
    public static int ID_16 = 16;
    public static int ID_17 = 17;
    public static int ID_18 = 18;
    public static int ID_26 = 26;
    public static int ID_29 = 29;
    public static int ID_31 = 31;
    public static int ID_32 = 32;
    public static int ID_33 = 33;
    public static int ID_35 = 35;
    public static int ID_40 = 40;
    public static int ID_42 = 42;
    public static int ID_44 = 44;
    public static int ID_45 = 45;
    public static int ID_49 = 49;
    public static int ID_50 = 50;
    public static int ID_57 = 57;
    public static int ID_58 = 58;
    public static int ID_60 = 60;
    public static int ID_66 = 66;
    public static int ID_69 = 69;
    public static int ID_70 = 70;
    public static int ID_71 = 71;
    public static int ID_73 = 73;
    public static int ID_75 = 75;
    public static int ID_76 = 76;
    public static int ID_77 = 77;
    public static int ID_84 = 84;
    public static int ID_85 = 85;
    public static int ID_88 = 88;
    public static int ID_89 = 89;
    public static int ID_91 = 91;
    public static int ID_92 = 92;
    public static int ID_93 = 93;
    public static int ID_94 = 94;
    public static int ID_95 = 95;
    public static int ID_96 = 96;
    public static int ID_97 = 97;
    public static int ID_103 = 103;
    public static int ID_104 = 104;
    public static int ID_108 = 108;
    public static int ID_109 = 109;
    public static int ID_110 = 110;
    public static int ID_113 = 113;
    public static int ID_114 = 114;
    public static int ID_116 = 116;
    public static int ID_119 = 119;
    public static int ID_121 = 121;
    public static int ID_123 = 123;
    public static int ID_125 = 125;
    public static int ID_126 = 126;
    public static int ID_129 = 129;
    public static int ID_132 = 132;
    public static int ID_133 = 133;
    public static int ID_134 = 134;
    public static int ID_139 = 139;
    public static int ID_147 = 147;
    public static int ID_148 = 148;
    public static int ID_152 = 152;
    public static int ID_153 = 153;
    public static int ID_166 = 166;
    public static int ID_167 = 167;
    public static int ID_172 = 172;
    public static int ID_173 = 173;
    public static int ID_174 = 174;
    public static int ID_182 = 182;
    public static int ID_191 = 191;
    public static int ID_195 = 195;
    public static int ID_199 = 199;
    public static int ID_201 = 201;
    public static int ID_203 = 203;
    public static int ID_204 = 204;
    public static int ID_205 = 205;
    public static int ID_206 = 206;
    public static int ID_207 = 207;
    public static int ID_208 = 208;
    public static int ID_209 = 209;
    public static int ID_211 = 211;
    public static int ID_213 = 213;
    public static int ID_214 = 214;
    public static int ID_215 = 215;
}
