/*
 * Holds integer ids that TimeAgoLabel passes to Resources.getString to fetch unit strings. The
 * fields are public static and not final, so any code can reassign them at run time. TimeAgoLabel
 * copies six of them into its unitKeys array when that class is initialised, so later changes do
 * not reach it.
 */
package com.sonyericsson.twitter;

/**
 * Constants for accessing resources using static method calls.
 */
public final class ResourceKeys {
    /**
     * Values rise strictly and none repeats, so each names a distinct resource; keep them unique
     * when adding one.
     */
    public static int key01 = 1;
    public static int key02 = 2;
    public static int key03 = 6;
    public static int key04 = 7;
    public static int key05 = 10;
    public static int key06 = 11;
    public static int key07 = 12;
    /**
     * Each unit pair is singular then plural, with consecutive ids. TimeAgoLabel orders them as
     * minute, minutes, hour, hours, day, days, and moves to the plural entry at step+1 when the
     * shown value exceeds one.
     */
    public static int dayUnit = 15;
    public static int daysUnit = 16;
    public static int key10 = 17;
    public static int key11 = 18;
    public static int key12 = 26;
    public static int key13 = 29;
    public static int key14 = 31;
    public static int key15 = 32;
    public static int key16 = 33;
    public static int key17 = 35;
    public static int key18 = 40;
    public static int key19 = 42;
    public static int key20 = 44;
    public static int key21 = 45;
    public static int key22 = 49;
    public static int key23 = 50;
    public static int hourUnit = 57;
    public static int hoursUnit = 58;
    public static int key26 = 60;
    public static int key27 = 66;
    public static int key28 = 69;
    public static int key29 = 70;
    public static int key30 = 71;
    public static int key31 = 73;
    public static int key32 = 75;
    public static int key33 = 76;
    public static int key34 = 77;
    /**
     * The strings behind the six unit keys must contain the $NBR marker. TimeAgoLabel splits each
     * string at that marker into text drawn left and right of the number, so "$NBR min" has only a
     * right part.
     */
    public static int minuteUnit = 84;
    public static int minutesUnit = 85;
    public static int key37 = 88;
    public static int key38 = 89;
    public static int key39 = 91;
    public static int key40 = 92;
    public static int key41 = 93;
    public static int key42 = 94;
    public static int key43 = 95;
    public static int key44 = 96;
    public static int key45 = 97;
    public static int key46 = 103;
    public static int key47 = 104;
    public static int key48 = 108;
    public static int key49 = 109;
    public static int key50 = 110;
    public static int key51 = 113;
    public static int key52 = 114;
    public static int key53 = 116;
    public static int key54 = 119;
    public static int key55 = 121;
    public static int key56 = 123;
    public static int key57 = 125;
    public static int key58 = 126;
    public static int key59 = 129;
    public static int key60 = 132;
    public static int key61 = 133;
    public static int key62 = 134;
    public static int key63 = 139;
    public static int key64 = 147;
    public static int key65 = 148;
    public static int key66 = 152;
    public static int key67 = 153;
    public static int key68 = 166;
    public static int key69 = 167;
    public static int key70 = 172;
    public static int key71 = 173;
    public static int key72 = 174;
    public static int key73 = 182;
    public static int key74 = 191;
    public static int key75 = 195;
    public static int key76 = 199;
    public static int key77 = 201;
    public static int key78 = 203;
    public static int key79 = 204;
    public static int key80 = 205;
    public static int key81 = 206;
    public static int key82 = 207;
    public static int key83 = 208;
    public static int key84 = 209;
    public static int key85 = 210;
    public static int key86 = 211;
    public static int key87 = 213;
    public static int key88 = 214;
    public static int key89 = 215;
}
