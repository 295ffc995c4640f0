/*
 * Declares eight public static final int constants and no behavior; as compile-time constants,
 * their values are copied into any class that reads them at compile time.
 */
package com.google.android.datatransport.runtime.retries.config;

public final class buujlqjwuuquvwvppyapryabsbypa {
  public static final int IOYKFIAVFB = 1896705342;
  public static final int LHJWLJLJMQ = 963387792;
  public static final int OVJPGSEWBC = -1333051854;
  public static final int PAATCOLCIX = 1785986515;
  public static final int STKVECPWBV = 502474188;
  public static final int VHKJLHXGQE = -35416176;
  public static final int WUNUBTBYAJ = 1295023360;
  public static final int XQOIHGFJAP = 149062604;
}
