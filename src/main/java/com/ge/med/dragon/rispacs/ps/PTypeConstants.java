/*
 * Lists type tags for PContainer values as string constants, so they are compared as text, not as
 * numbers. Most are decimal strings grouped in runs with gaps between them. The last group is
 * hexadecimal text with a "0x" prefix, which Integer.parseInt rejects but Integer.decode accepts.
 * VT_ILLEGALMASKED and VT_TYPEMASK hold the same string, so a text match cannot tell them apart,
 * and the private constructor keeps the class from being instantiated.
 */
package com.ge.med.dragon.rispacs.ps;

/**
 * 功能：Define type for PContainer
 */

public final class PTypeConstants {

  /**
   * Decimal run from 0 to 14; 15 is not defined.
   */
  public static final String VT_EMPTY = "0";
  public static final String VT_NULL = "1";
  public static final String VT_I2 = "2";
  public static final String VT_I4 = "3";
  public static final String VT_R4 = "4";
  public static final String VT_R8 = "5";
  public static final String VT_CY = "6";
  public static final String VT_DATE = "7";
  public static final String VT_BSTR = "8";
  public static final String VT_DISPATCH = "9";
  public static final String VT_ERROR = "10";
  public static final String VT_BOOL = "11";
  public static final String VT_VARIANT = "12";
  public static final String VT_UNKNOWN = "13";
  public static final String VT_DECIMAL = "14";

  /**
   * Continues from 16 through 31.
   */
  public static final String VT_I1 = "16";
  public static final String VT_UI1 = "17";
  public static final String VT_UI2 = "18";
  public static final String VT_UI4 = "19";
  public static final String VT_I8 = "20";
  public static final String VT_UI8 = "21";
  public static final String VT_INT = "22";
  public static final String VT_UINT = "23";
  public static final String VT_VOID = "24";
  public static final String VT_HRESULT = "25";
  public static final String VT_PTR = "26";
  public static final String VT_SAFEARRAY = "27";
  public static final String VT_CARRAY = "28";
  public static final String VT_USERDEFINED = "29";
  public static final String VT_LPSTR = "30";
  public static final String VT_LPWSTR = "31";

  /**
   * Next run, 64 through 72.
   */
  public static final String VT_FILETIME = "64";
  public static final String VT_BLOB = "65";
  public static final String VT_STREAM = "66";
  public static final String VT_STORAGE = "67";
  public static final String VT_STREAMED_OBJECT = "68";
  public static final String VT_STORED_OBJECT = "69";
  public static final String VT_BLOB_OBJECT = "70";
  public static final String VT_CF = "71";
  public static final String VT_CLSID = "72";

  /**
   * Hex text values, which must be decoded to numbers before being combined as bits with other
   * tags.
   */
  public static final String VT_VECTOR = "0x1000";
  public static final String VT_ARRAY = "0x2000";
  public static final String VT_BYREF = "0x4000";
  public static final String VT_RESERVED = "0x8000";
  public static final String VT_ILLEGAL = "0xffff";
  public static final String VT_ILLEGALMASKED = "0xfff";
  public static final String VT_TYPEMASK = "0xfff";

  private PTypeConstants() {}

}
