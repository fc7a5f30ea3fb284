/*
 * Describes one font family by its name, the stable ids of the subsets it supports, and its
 * variant strings, and answers style questions by exact matching against those strings. The nested
 * Subset enum builds a static lookup from stable id to constant when the class loads, and
 * getSubsets resolves the family's stored ids through it. The bold and bold-italic lookups scan
 * fixed preference lists in order and return the first variant the family has. Both
 * meetsVariantCriteria and getMatchingWeight rely on those lookups, so variants must be set before
 * either is called.
 */
package com.ixneren.textpicker;

import com.ixneren.common.Proguard;
import com.ixneren.common.android.HandledExceptionLoggerFactory;
import com.ixneren.common.android.Log;
import com.ixneren.text_picker_lib.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DynamicFontFamily implements Proguard.Keep{
  /**
   * Preference order, not numeric order: a family offering both 700 and 900 resolves to 700, and
   * 900 is chosen only when none of 800 to 500 exist.
   */
  private static final String[] BOLD_VARIANTS = {"800","700","600","500","900"};
  /**
   * Matched as whole strings, so a family with "700" and "italic" but no "700italic" has no
   * bold-italic variant.
   */
  private static final String[] BOLD_ITALIC_VARIANTS = {"800italic","700italic", "600italic", "500italic","900italic"};
  /**
   * Only the plain italic variant counts, so a family whose only italic is "700italic" reports no
   * italics.
   */
  private static final String ITALIC_VARIANT = "italic";

  private String family;
  private String[] subsets;
  private String[] variants;

  public enum Subset implements Proguard.Keep{
    ARABIC("arabic", R.string.subset_arabic, "كان المشهد أمامنا سامير",true),
    BENGALI("bengali", R.string.subset_bengali, "আমাদের সামনের দৃশ্য প্রকৃতঅর্থেই অত্যন্ত মহিমান্বিত ছিল\u09f7", false),
    CYRILLIC("cyrillic", R.string.subset_cyrillic, "С корабля Земля казалась сверкающим серпом, лежащим далеко внизу", false),
    DEVANAGARI("devanagari", R.string.subset_devanagari, "मैंने तूफान को देखा, जो बहुत खूबसूरत, मगर दिल दहलाने वाला था ।", false),
    GREEK("greek", R.string.subset_greek, "Η ηχογραφημένη φωνή ακούστηκε βραχνή στο ηχείο πάνω από την πόρτα", false),
    GUJARATI("gujarati", R.string.subset_gujarati, "અમને તેની જાણ થાય તે પહેલાં જ, અમે જમીન છોડી દીધી હતી", false),
    GURMUKHI("gurmukhi", R.string.subset_gurmukhi, "\u0a09\u0a39\u0a28\u0a3e\u0a02 \u0a26\u0a47 \u0a38\u0a3e\u0a30\u0a47 \u0a38\u0a3e\u0a1c\u0a3c\u0a4b-\u0a38\u0a3e\u0a2e\u0a3e\u0a28 \u0a05\u0a24\u0a47 \u0a09\u0a2a\u0a15\u0a30\u0a28 \u0a39\u0a3e\u0a32\u0a47 \u0a35\u0a40, \u0a15\u0a3f\u0a38\u0a47 \u0a28\u0a3e \u0a15\u0a3f\u0a38\u0a47 \u0a30\u0a42\u0a2a \u0a35\u0a3f\u0a71\u0a1a \u0a15\u0a3f\u0a30\u0a3f\u0a06\u0a36\u0a40\u0a32 \u0a39\u0a28\u0964", false),
    HEBREW("hebrew", R.string.subset_hebrew, "המסע הביתה יהיה בודד", true),
    KANNADA("kannada", R.string.subset_kannada, "ಇದು ಕೇವಲ ಸಮಯದ ಪ್ರಶ್ನೆಯಾಗಿದೆ", false),
    LATIN("latin", R.string.subset_latin, "The sky was cloudless and of a deep dark blue", false),
    MALAYALAM("malayalam", R.string.subset_malayalam, "\u0d05\u0d35\u0d30\u0d41\u0d1f\u0d46 \u0d0e\u0d32\u0d4d\u0d32\u0d3e \u0d09\u0d2a\u0d15\u0d30\u0d23\u0d19\u0d4d\u0d19\u0d33\u0d41\u0d02 \u0d2f\u0d28\u0d4d\u0d24\u0d4d\u0d30\u0d19\u0d4d\u0d19\u0d33\u0d41\u0d02 \u0d0f\u0d24\u0d46\u0d19\u0d4d\u0d15\u0d3f\u0d32\u0d41\u0d02 \u0d30\u0d42\u0d2a\u0d24\u0d4d\u0d24\u0d3f\u0d7d \u0d38\u0d1c\u0d40\u0d35\u0d2e\u0d3e\u0d23\u0d4d", false),
    MYANMAR("myanmar", R.string.subset_myanmar, "\u101e\u1030\u1010\u102d\u102f\u1037\u101b\u1032\u1037 \u1005\u1000\u103a\u1015\u1005\u1039\u1005\u100a\u103a\u1038\u1010\u103d\u1031\u104a \u1000\u102d\u101b\u102d\u101a\u102c\u1010\u103d\u1031 \u1021\u102c\u1038\u101c\u102f\u1036\u1038 \u1021\u101e\u1000\u103a\u101b\u103e\u1004\u103a\u1000\u103c\u1010\u101a\u103a\u104b", false),
    SINHALA("sinhala", R.string.subset_sinhala, "\u0d94\u0dc0\u0dd4\u0db1\u0dca\u0d9c\u0dda \u0dc3\u0dd2\u0dba\u0dbd\u0dd4 \u0d8b\u0db4\u0d9a\u0dbb\u0dab \u0dc4\u0dcf \u0db8\u0dd9\u0dc0\u0dbd\u0db8\u0dca \u0d9a\u0dd9\u0dc3\u0dda \u0dc4\u0ddd \u0dba\u0dc4\u0dad\u0dd2\u0db1\u0dca \u0dc0\u0dd2\u0dba", false),
    TAMIL("tamil", R.string.subset_tamil, "அவர்களின் கருவிகளும் இயந்திரங்களும் இன்னும் சில வடிவத்தில் அல்லது பிற முறையில் செயல்பாட்டில் உள்ளன",false),
    TELUGU("telugu", R.string.subset_telugu, "దీని గురించి మాకు తెలిసేలోపే మేము భూమండలాన్ని దాటేసాము", false),
    THAI("thai", R.string.subset_thai, "เครื่องมือและอุปกรณ์ทั้งหมดของพวกเขาพร้อมสำหรับการใช้งานแล้ว", false),
    VIETNAMESE("vietnamese", R.string.subset_vietnamese, "Gờ chắn màu đỏ in bóng tựa viền cánh chim lởm chởm.",false),
    ;

    private String stableId;
    private int displayResId;
    private String sampleText;
    private boolean rightToLeft;

    /**
     * Filled once in the static block below; if two constants shared a stable id, the later one
     * would win.
     */
    private static Map<String, Subset> valuesByStableId;
    private static int[] allDisplayResIds;
    static{
      Subset[] all = values();
      allDisplayResIds = new int[all.length];
      valuesByStableId = new HashMap<String, Subset>(all.length);

      int i=0;
      for (Subset subset : all){
        valuesByStableId.put(subset.stableId, subset);
        // Index i follows values(), so display ids come out in declaration order, matching
        // values()[i].
        allDisplayResIds[i] = subset.displayResId;
        i++;
      }
    }

    /**
     * Returns null for an id no constant declares.
     */
    public static Subset fromStableId(String stableId){
      return valuesByStableId.get(stableId);
    }

    /**
     * Hands out the shared static array itself, so a caller writing into it changes it for every
     * later caller.
     */
    public static int[] getAllDisplayResIds(){
      return allDisplayResIds;
    }

    public String getSampleText() {
      return sampleText;
    }

    public String getStableId() {
      return stableId;
    }

    public boolean isRightToLeft() {
      return rightToLeft;
    }

    private Subset(String stableId, int displayResId, String sampleText, boolean rightToLeft) {
      this.stableId = stableId;
      this.displayResId = displayResId;
      this.sampleText = sampleText;
      this.rightToLeft = rightToLeft;
    }


  }

  /**
   * First bold-italic variant present in BOLD_ITALIC_VARIANTS order, or null when none match.
   */
  private String getBoldItalicVariant(){
    List<String> vList = Arrays.asList(variants);
    for (String bi : BOLD_ITALIC_VARIANTS){
      if (vList.contains(bi)){
        return bi;
      }
    }
    return null;
  }

  /**
   * Same scan as the bold-italic lookup, over BOLD_VARIANTS.
   */
  private String getBoldVariant(){
    List<String> vList = Arrays.asList(variants);
    for (String b : BOLD_VARIANTS){
      if (vList.contains(b)){
        return b;
      }
    }
    return null;
  }

  /**
   * Regular style always passes; e.g. variants {"italic","700"} pass bold alone and italic alone
   * but fail bold with italic, since "700italic" is absent.
   */
  public boolean meetsVariantCriteria(boolean bold, boolean italic){
    if (bold && italic){
      return getBoldItalicVariant()!=null;
    } else if (italic){
      return hasItalics();
    } else if (bold){
      return getBoldVariant()!=null;
    }
    return true;
  }

  public String getFamilyName(){
    return family;
  }

  public boolean hasItalics(){
    List<String> variantsList = Arrays.asList(variants);
    return variantsList.contains(ITALIC_VARIANT);
  }

  /**
   * Resolves each stored id through Subset.fromStableId, keeping the order the ids are stored in.
   */
  public Subset[] getSubsets(){
    Log.mustBeTrueWithMessage(subsets!=null, family+" doesn't support any subsets!");
    List<Subset> subsetsList = new ArrayList<Subset>();
    for (String subsetStableId : subsets){
      Subset subset = Subset.fromStableId(subsetStableId);
      Log.mustBeTrueWithMessage(subset!=null, subsetStableId+" is not a valid subsets");
      subsetsList.add(subset);
    }
    Subset[] result = subsetsList.toArray(new Subset[subsetsList.size()]);
    return result;
  }


  /**
   * Italic alone and regular both skip the lookups and land on 400. E.g. variants
   * {"600","900italic"}: bold gives "600", so 600; bold with italic gives "900italic", whose first
   * three characters give 900.
   */
  public int getMatchingWeight(boolean bold, boolean italic) {
    String variant = null;
    if (bold && italic) {
      variant = getBoldItalicVariant();
    } else if (bold) {
      variant = getBoldVariant();
    }
    
    if (variant != null) {
      // variant names start with the three-digit weight
      String weightString = variant.substring(0, 3);

      try {
        // A prefix that is not a number is logged and falls through to the default.
        int weight = Integer.valueOf(weightString);
        return weight;
      } catch (NumberFormatException e) {
        HandledExceptionLoggerFactory.getLogger().logException(e);
      }
    }

    return 400; // default to "normal"
  }

  @Override
  public String toString() {
    // Prints the raw subset ids and variant strings as stored, not resolved Subset constants.
    return "DynamicFontFamily{" +
        "family='" + family + '\'' +
        ", subsets=" + Arrays.toString(subsets) +
        ", variants=" + Arrays.toString(variants) +
        '}';
  }
}
