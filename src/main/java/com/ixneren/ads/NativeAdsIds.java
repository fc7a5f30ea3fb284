/*
 * Static registry mapping each native ad slot to an ad id. Setting a slot again replaces its id,
 * and getAdId returns null for a slot that was never set.
 */
package com.ixneren.ads;

import java.util.EnumMap;

public class NativeAdsIds
{
  private static final EnumMap<Slot, String> slotIds = new EnumMap<>(Slot.class);
  
  public static boolean hasAdId(Slot slot)
  {
    return slotIds.containsKey(slot);
  }
  
  public static void setAdId(Slot slot, String adId)
  {
    slotIds.put(slot, adId);
  }
  
  public static String getAdId(Slot slot)
  {
    return slotIds.get(slot);
  }
  
  public static enum Slot
  {
    FB_EXTENSIONS_LIST,  FB_POST_SHARE_WALL,  PIQ_APP_OF_THE_DAY,  FB_DOC_LIST,  FB_QUIZ_ACTIVITY,  FB_PLAY_TAB,  FB_DOC_LIST_2ND;
    
    private Slot() {}
  }
}
