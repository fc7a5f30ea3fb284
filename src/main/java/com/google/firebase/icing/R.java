package com.google.firebase.icing;

public final class R
{
  private R() {}
  
  public static final class attr
  {
    public static final int allowShortcuts = 2130968622;
    public static final int contentProviderUri = 2130968843;
    public static final int corpusId = 2130968859;
    public static final int corpusVersion = 2130968860;
    public static final int defaultIntentAction = 2130968885;
    public static final int defaultIntentActivity = 2130968886;
    public static final int defaultIntentData = 2130968887;
    public static final int documentMaxAgeSecs = 2130968901;
    public static final int featureType = 2130968968;
    public static final int indexPrefixes = 2130969060;
    public static final int inputEnabled = 2130969067;
    public static final int noIndex = 2130969311;
    public static final int paramName = 2130969334;
    public static final int paramValue = 2130969335;
    public static final int perAccountTemplate = 2130969343;
    public static final int schemaOrgProperty = 2130969393;
    public static final int schemaOrgType = 2130969394;
    public static final int searchEnabled = 2130969399;
    public static final int searchLabel = 2130969402;
    public static final int sectionContent = 2130969404;
    public static final int sectionFormat = 2130969405;
    public static final int sectionId = 2130969406;
    public static final int sectionType = 2130969407;
    public static final int sectionWeight = 2130969408;
    public static final int semanticallySearchable = 2130969414;
    public static final int settingsDescription = 2130969416;
    public static final int sourceClass = 2130969440;
    public static final int subsectionSeparator = 2130969473;
    public static final int toAddressesSection = 2130969595;
    public static final int trimmable = 2130969624;
    public static final int userInputSection = 2130969629;
    public static final int userInputTag = 2130969630;
    public static final int userInputValue = 2130969631;
    
    private attr() {}
  }
  
  public static final class id
  {
    public static final int contact = 2131296501;
    public static final int date = 2131296524;
    public static final int demote_common_words = 2131296533;
    public static final int demote_rfc822_hostnames = 2131296534;
    public static final int email = 2131296588;
    public static final int html = 2131296701;
    public static final int icon_uri = 2131296705;
    public static final int index_entity_types = 2131296723;
    public static final int instant_message = 2131296727;
    public static final int intent_action = 2131296730;
    public static final int intent_activity = 2131296731;
    public static final int intent_data = 2131296732;
    public static final int intent_data_id = 2131296733;
    public static final int intent_extra_data = 2131296734;
    public static final int large_icon_uri = 2131296757;
    public static final int match_global_nicknames = 2131296799;
    public static final int omnibox_title_section = 2131296955;
    public static final int omnibox_url_section = 2131296956;
    public static final int plain = 2131297043;
    public static final int rfc822 = 2131297111;
    public static final int text1 = 2131297302;
    public static final int text2 = 2131297303;
    public static final int thing_proto = 2131297346;
    public static final int url = 2131297382;
    
    private id() {}
  }
  
  public static final class styleable
  {
    public static final int[] AppDataSearch = new int[0];
    public static final int Corpus_contentProviderUri = 0;
    public static final int Corpus_corpusId = 1;
    public static final int Corpus_corpusVersion = 2;
    public static final int Corpus_documentMaxAgeSecs = 3;
    public static final int Corpus_perAccountTemplate = 4;
    public static final int Corpus_schemaOrgType = 5;
    public static final int Corpus_semanticallySearchable = 6;
    public static final int Corpus_trimmable = 7;
    public static final int[] Corpus = { 2130968843, 2130968859, 2130968860, 2130968901, 2130969343, 2130969394, 2130969414, 2130969624 };
    public static final int FeatureParam_paramName = 0;
    public static final int FeatureParam_paramValue = 1;
    public static final int[] FeatureParam = { 2130969334, 2130969335 };
    public static final int GlobalSearchCorpus_allowShortcuts = 0;
    public static final int[] GlobalSearchCorpus = { 2130968622 };
    public static final int GlobalSearchSection_sectionContent = 0;
    public static final int GlobalSearchSection_sectionType = 1;
    public static final int[] GlobalSearchSection = { 2130969404, 2130969407 };
    public static final int GlobalSearch_defaultIntentAction = 0;
    public static final int GlobalSearch_defaultIntentActivity = 1;
    public static final int GlobalSearch_defaultIntentData = 2;
    public static final int GlobalSearch_searchEnabled = 3;
    public static final int GlobalSearch_searchLabel = 4;
    public static final int GlobalSearch_settingsDescription = 5;
    public static final int[] GlobalSearch = { 2130968885, 2130968886, 2130968887, 2130969399, 2130969402, 2130969416 };
    public static final int IMECorpus_inputEnabled = 0;
    public static final int IMECorpus_sourceClass = 1;
    public static final int IMECorpus_toAddressesSection = 2;
    public static final int IMECorpus_userInputSection = 3;
    public static final int IMECorpus_userInputTag = 4;
    public static final int IMECorpus_userInputValue = 5;
    public static final int[] IMECorpus = { 2130969067, 2130969440, 2130969595, 2130969629, 2130969630, 2130969631 };
    public static final int SectionFeature_featureType = 0;
    public static final int[] SectionFeature = { 2130968968 };
    public static final int Section_indexPrefixes = 0;
    public static final int Section_noIndex = 1;
    public static final int Section_schemaOrgProperty = 2;
    public static final int Section_sectionFormat = 3;
    public static final int Section_sectionId = 4;
    public static final int Section_sectionWeight = 5;
    public static final int Section_subsectionSeparator = 6;
    public static final int[] Section = { 2130969060, 2130969311, 2130969393, 2130969405, 2130969406, 2130969408, 2130969473 };
    
    private styleable() {}
  }
}
