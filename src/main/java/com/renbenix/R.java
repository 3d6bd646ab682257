package com.renbenix;

/**
 * Identificadores de recursos gerados a partir dos recursos do app.
 */
public final class R {
  private R() {}

  public static final class array {
    private array() {}

    public static int com_google_firebase_crashlytics_build_ids_arch=2130903040;

    public static int com_google_firebase_crashlytics_build_ids_build_id=2130903041;

    public static int com_google_firebase_crashlytics_build_ids_lib=2130903042;
  }

  public static final class color {
    private color() {}

    public static int app_background=2131099686;

    public static int background=2131099711;

    public static int bootsplash_background=2131099730;

    public static int logo_background=2131099950;

    public static int m3_dialog_body=2131099981;

    public static int m3_dialog_primary=2131099982;

    public static int m3_dialog_surface=2131099983;

    public static int m3_dialog_title=2131099984;

    public static int primary_dark=2131100932;
  }

  public static final class drawable {
    private drawable() {}

    public static int bootsplash_logo=2131230919;

    public static int ic_notification=2131231112;

    public static int m3_alert_dialog_background=2131231255;

    public static int node_modules_reactnativeapplovinmax_src_nativead_img_blank_icon=2131231630;

    public static int node_modules_reactnativescreenguard_src_images_screenshot_blocking=2131231631;

    public static int node_modules_reactnavigation_elements_lib_module_assets_backicon=2131231632;

    public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask=2131231633;

    public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon=2131231634;

    public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon=2131231635;

    public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon=2131231636;

    public static int rn_edit_text_material=2131231667;

    public static int src_assets_challenges_checkingift=2131231675;

    public static int src_assets_challenges_checkinsuccessmodalbg_checkinsuccessmodalbg=2131231676;

    public static int src_assets_challenges_checkinsuccessmodalbggift_checkinsuccessmodalbggift=2131231677;

    public static int src_assets_challenges_coinwithshadow=2131231678;

    public static int src_assets_challenges_falcongift=2131231679;

    public static int src_assets_challenges_gradientcheckmark=2131231680;

    public static int src_assets_challenges_leavereviewimage_leavereviewimage=2131231681;

    public static int src_assets_challenges_missingcoin=2131231682;

    public static int src_assets_challenges_newrewardmodalbg_newrewardmodalbg=2131231683;

    public static int src_assets_challenges_newrewardmodalcoinwithstars_newrewardmodalcoinwithstars=2131231684;

    public static int src_assets_challenges_starbackground=2131231685;

    public static int src_assets_challenges_whatsapplogo=2131231686;

    public static int src_assets_dharmann_dharmannlogo=2131231687;

    public static int src_assets_download_downloadbackonline=2131231688;

    public static int src_assets_download_downloadgradienticon=2131231689;

    public static int src_assets_download_downloadonboardingicon=2131231690;

    public static int src_assets_download_downloadtrashicon=2131231691;

    public static int src_assets_download_subcenterdownload=2131231692;

    public static int src_assets_explore_bluegradient=2131231693;

    public static int src_assets_explore_foryouglow=2131231694;

    public static int src_assets_explore_pinkgradient=2131231695;

    public static int src_assets_explore_shortsonboardingphonescreen=2131231696;

    public static int src_assets_fullunlockshop_brownsectiontitleshadow=2131231697;

    public static int src_assets_fullunlockshop_coins1=2131231698;

    public static int src_assets_fullunlockshop_coins2=2131231699;

    public static int src_assets_fullunlockshop_coins3=2131231700;

    public static int src_assets_fullunlockshop_coins4=2131231701;

    public static int src_assets_fullunlockshop_coins5=2131231702;

    public static int src_assets_fullunlockshop_coins6=2131231703;

    public static int src_assets_fullunlockshop_coins7=2131231704;

    public static int src_assets_fullunlockshop_fullunlockshopbg=2131231705;

    public static int src_assets_fullunlockshop_fullunlockshopbgsecondary=2131231706;

    public static int src_assets_fullunlockshop_fullunlockshopbgtertiary=2131231707;

    public static int src_assets_fullunlockshop_infiniteplayicon=2131231708;

    public static int src_assets_fullunlockshop_monthlysubbannerbg=2131231709;

    public static int src_assets_fullunlockshop_playiconwithlock=2131231710;

    public static int src_assets_fullunlockshop_refillcoinsbg=2131231711;

    public static int src_assets_fullunlockshop_softpurplesectiontitleshadow=2131231712;

    public static int src_assets_fullunlockshop_weeklysubbannerbg=2131231713;

    public static int src_assets_fullunlockshop_yearlyintroofferbg=2131231714;

    public static int src_assets_fullunlockshop_yearlyintrooffershadow=2131231715;

    public static int src_assets_home_gradientbg=2131231716;

    public static int src_assets_home_homebottombtnicon=2131231717;

    public static int src_assets_home_homeexclusives=2131231718;

    public static int src_assets_home_homeexclusivesbggradient=2131231719;

    public static int src_assets_home_pushnotificationrequestbannerbg=2131231720;

    public static int src_assets_home_roboticon_roboticon=2131231721;

    public static int src_assets_home_termsmodalbg_termsmodalbg=2131231722;

    public static int src_assets_icons_appiconwithglowborder=2131231723;

    public static int src_assets_icons_bellfilledicon=2131231724;

    public static int src_assets_icons_belloutlineicon=2131231725;

    public static int src_assets_icons_bellwithclockicon=2131231726;

    public static int src_assets_icons_bellwithstarsicon=2131231727;

    public static int src_assets_icons_bigcoin=2131231728;

    public static int src_assets_icons_bigcrystalheart_bigcrystalheart=2131231729;

    public static int src_assets_icons_coin=2131231730;

    public static int src_assets_icons_coinswithstarsicon=2131231731;

    public static int src_assets_icons_crowncoinicon=2131231732;

    public static int src_assets_icons_crystalheart_crystalheart=2131231733;

    public static int src_assets_icons_earlyaccessicon=2131231734;

    public static int src_assets_icons_exclusiveicon=2131231735;

    public static int src_assets_icons_fullunlockbenefits_benefitadfree=2131231736;

    public static int src_assets_icons_fullunlockbenefits_benefitpremiumrewards=2131231737;

    public static int src_assets_icons_fullunlockbenefits_planadfree=2131231738;

    public static int src_assets_icons_fullunlockbenefits_planairecommendations=2131231739;

    public static int src_assets_icons_fullunlockbenefits_plannewreleases=2131231740;

    public static int src_assets_icons_fullunlockbenefits_planpremiumrewards=2131231741;

    public static int src_assets_icons_goldexclusiveicon=2131231742;

    public static int src_assets_icons_goldmydramalogo=2131231743;

    public static int src_assets_icons_headergradient=2131231744;

    public static int src_assets_icons_newseriesicon=2131231745;

    public static int src_assets_icons_onetimecinemaicon=2131231746;

    public static int src_assets_icons_onetimefireinsidefigureicon=2131231747;

    public static int src_assets_icons_phonewithbells_phonewithbells=2131231748;

    public static int src_assets_icons_phonewithcoins_phonewithcoins=2131231749;

    public static int src_assets_icons_widgetpreview=2131231750;

    public static int src_assets_icons_widgetpreviewcoins=2131231751;

    public static int src_assets_login_ghost=2131231752;

    public static int src_assets_login_loginlogo=2131231753;

    public static int src_assets_login_openmail=2131231754;

    public static int src_assets_login_openmailbg=2131231755;

    public static int src_assets_modals_coinslock_coinslock=2131231756;

    public static int src_assets_modals_contactus_contactus=2131231757;

    public static int src_assets_modals_deletewarning_deletewarning=2131231758;

    public static int src_assets_modals_loginsuccessicon_loginsuccessicon=2131231759;

    public static int src_assets_modals_noconnection_noconnection=2131231760;

    public static int src_assets_modals_nosurveys_nosurveys=2131231761;

    public static int src_assets_modals_welcomebonus_welcomebonus=2131231762;

    public static int src_assets_myaccount_myaccountappsettingsicon=2131231763;

    public static int src_assets_myaccount_myaccountawardicon=2131231764;

    public static int src_assets_myaccount_myaccountpaymenticon=2131231765;

    public static int src_assets_myaccount_myaccountsupporticon=2131231766;

    public static int src_assets_myaccount_myaccountswitchicon=2131231767;

    public static int src_assets_offers_blackfridaybg_blackfridaybg=2131231768;

    public static int src_assets_offers_discountbg_discountbg=2131231769;

    public static int src_assets_offers_exclusivegift_exclusivegift=2131231770;

    public static int src_assets_offers_purplegradientblur_purplegradientblur=2131231771;

    public static int src_assets_offers_purplegradientblursecondary_purplegradientblursecondary=2131231772;

    public static int src_assets_offers_smallgift_smallgift=2131231773;

    public static int src_assets_offers_specialofferglow_specialofferglow=2131231774;

    public static int src_assets_offers_valentinesdaygradientbg_valentinesdaygradientbg=2131231775;

    public static int src_assets_offers_valentinesdayhearts_valentinesdayhearts=2131231776;

    public static int src_assets_onboarding_backgroundpostersgrid_postersbg1=2131231777;

    public static int src_assets_onboarding_backgroundpostersgrid_postersbg2=2131231778;

    public static int src_assets_onboarding_backgroundpostersgrid_postersbg3=2131231779;

    public static int src_assets_onboarding_backgroundpostersgrid_postersbg4=2131231780;

    public static int src_assets_onboarding_forbeslogo_forbeslogo=2131231781;

    public static int src_assets_onboarding_loadergradientbg_loadergradientbg=2131231782;

    public static int src_assets_onboarding_onboardingbluegradient_onboardingbluegradient=2131231783;

    public static int src_assets_onboarding_onboardingfooter_onboardingfooter=2131231784;

    public static int src_assets_onboarding_onboardingfooterloading=2131231785;

    public static int src_assets_onboarding_onboardingheaderbg_onboardingheaderbg=2131231786;

    public static int src_assets_onboarding_onboardinglogowithname_onboardinglogowithname=2131231787;

    public static int src_assets_onboarding_reviewsloader_reviewsloaderbg=2131231788;

    public static int src_assets_onboarding_reviewsloader_reviewsloaderbgblur=2131231789;

    public static int src_assets_onboarding_techcrunchlogo_techcrunchlogo=2131231790;

    public static int src_assets_onboarding_theguardianlogo_theguardianlogo=2131231791;

    public static int src_assets_player_laurelbranch=2131231792;

    public static int src_assets_player_share_facebook=2131231793;

    public static int src_assets_player_share_instagram=2131231794;

    public static int src_assets_player_share_sharemore=2131231795;

    public static int src_assets_player_share_snapchat=2131231796;

    public static int src_assets_player_share_whatsapp=2131231797;

    public static int src_assets_premiumrewards_bluestarsbackground=2131231798;

    public static int src_assets_premiumrewards_chestwithcrystals_chestwithcrystals=2131231799;

    public static int src_assets_premiumrewards_crystalheartscardbackground=2131231800;

    public static int src_assets_premiumrewards_multiplecrystalhearts_multiplecrystalhearts=2131231801;

    public static int src_assets_premiumrewards_openedchestwithcrystals_openedchestwithcrystals=2131231802;

    public static int src_assets_premiumrewards_premiumrewardsscreenbg=2131231803;

    public static int src_assets_premiumrewards_premiumrewardsscreenbgfull=2131231804;

    public static int src_assets_profile_chaticon=2131231805;

    public static int src_assets_profile_coinsgradientbg=2131231806;

    public static int src_assets_profile_mydramaontvbanner=2131231807;

    public static int src_assets_profile_profileavatar_profile_avatar_1_icon=2131231808;

    public static int src_assets_profile_profileavatar_profile_avatar_2_icon=2131231809;

    public static int src_assets_profile_profileavatar_profile_avatar_blur_br=2131231810;

    public static int src_assets_profile_profilehavingpaymentissuebg=2131231811;

    public static int src_assets_profile_profilesections_profilecomingsoonicon=2131231812;

    public static int src_assets_profile_profilesections_profilefindyourvibe=2131231813;

    public static int src_assets_profile_profilesections_profilemylisticon=2131231814;

    public static int src_assets_profile_profilesections_profiletvicon=2131231815;

    public static int src_assets_profile_profilesections_profilewatchhistoryicon=2131231816;

    public static int src_assets_profile_profilesections_profileyourweeklytopicon=2131231817;

    public static int src_assets_scratchcard_scratch_card_coating_placeholder=2131231818;

    public static int src_assets_secretseries_arrow=2131231819;

    public static int src_assets_secretseries_bluredposters_chosenalphablured=2131231820;

    public static int src_assets_secretseries_bluredposters_firstchosenbythedragonblured=2131231821;

    public static int src_assets_secretseries_bluredposters_kissmecaptainblured=2131231822;

    public static int src_assets_secretseries_bluredposters_swimmingtowinmybullysloveblured=2131231823;

    public static int src_assets_secretseries_bluredposters_thegodsboundmetomynemesiswarlordprincessblured=2131231824;

    public static int src_assets_secretseries_bluredposters_thepiratelordscaptiveblured=2131231825;

    public static int src_assets_secretseries_grandprizegradientbackground=2131231826;

    public static int src_assets_secretseries_lastseries=2131231827;

    public static int src_assets_secretseries_mysterybox=2131231828;

    public static int src_assets_secretseries_screenheadergradient=2131231829;

    public static int src_assets_secretseries_sectionbggradient=2131231830;

    public static int src_assets_shop_coins1_coins1=2131231831;

    public static int src_assets_shop_coins2_coins2=2131231832;

    public static int src_assets_shop_coins3_coins3=2131231833;

    public static int src_assets_shop_coins4_coins4=2131231834;

    public static int src_assets_shop_coins5_coins5=2131231835;

    public static int src_assets_shop_coins6_coins6=2131231836;

    public static int src_assets_shop_coins7_coins7=2131231837;

    public static int src_assets_shop_coinspackbackground_coinspackbackground=2131231838;

    public static int src_assets_shop_coinspackbackgroundbig_coinspackbackgroundbig=2131231839;

    public static int src_assets_shop_coinspackbackgroundred_coinspackbackgroundred=2131231840;

    public static int src_assets_shop_coinspackbackgroundwide_coinspackbackgroundwide=2131231841;

    public static int src_assets_shop_titlegradientorange_titlegradientorange=2131231842;

    public static int src_assets_shop_titlegradientpurple_titlegradientpurple=2131231843;

    public static int src_assets_shoppacksupdate_coins1=2131231844;

    public static int src_assets_shoppacksupdate_coins2=2131231845;

    public static int src_assets_shoppacksupdate_coins3=2131231846;

    public static int src_assets_shoppacksupdate_coins4=2131231847;

    public static int src_assets_shoppacksupdate_coins5=2131231848;

    public static int src_assets_shoppacksupdate_coins6=2131231849;

    public static int src_assets_shoppacksupdate_headerbg=2131231850;

    public static int src_assets_socialproof_userphoto1=2131231851;

    public static int src_assets_socialproof_userphoto10=2131231852;

    public static int src_assets_socialproof_userphoto11=2131231853;

    public static int src_assets_socialproof_userphoto12=2131231854;

    public static int src_assets_socialproof_userphoto13=2131231855;

    public static int src_assets_socialproof_userphoto14=2131231856;

    public static int src_assets_socialproof_userphoto15=2131231857;

    public static int src_assets_socialproof_userphoto2=2131231858;

    public static int src_assets_socialproof_userphoto3=2131231859;

    public static int src_assets_socialproof_userphoto4=2131231860;

    public static int src_assets_socialproof_userphoto5=2131231861;

    public static int src_assets_socialproof_userphoto6=2131231862;

    public static int src_assets_socialproof_userphoto7=2131231863;

    public static int src_assets_socialproof_userphoto8=2131231864;

    public static int src_assets_socialproof_userphoto9=2131231865;

    public static int src_assets_splash_img_drama_logo=2131231866;

    public static int src_assets_splash_img_drama_logo_text=2131231867;

    public static int src_assets_splash_img_light_shadow_logo=2131231868;

    public static int src_assets_splash_img_splash_bg=2131231869;

    public static int src_assets_splash_img_splash_inner_circle=2131231870;

    public static int src_assets_splash_img_splash_outer_circle=2131231871;

    public static int src_assets_subscription_announceseasonbg=2131231872;

    public static int src_assets_subscription_appbenefitsupsells_clubbadgecrown=2131231873;

    public static int src_assets_subscription_appbenefitsupsells_clubcardbackground=2131231874;

    public static int src_assets_subscription_appbenefitsupsells_clubcardlogo=2131231875;

    public static int src_assets_subscription_appbenefitsupsells_clubperkavatar=2131231876;

    public static int src_assets_subscription_appbenefitsupsells_clubperkchat=2131231877;

    public static int src_assets_subscription_appbenefitsupsells_clubperkhd=2131231878;

    public static int src_assets_subscription_appbenefitsupsells_clubperkoffline=2131231879;

    public static int src_assets_subscription_appbenefitsupsells_clubperkvote=2131231880;

    public static int src_assets_subscription_appbenefitsupsells_clubsparkle=2131231881;

    public static int src_assets_subscription_appbenefitsupsells_communitybannerchat=2131231882;

    public static int src_assets_subscription_appbenefitsupsells_completeplanbannerart=2131231883;

    public static int src_assets_subscription_appbenefitsupsells_completeplanbannerbg=2131231884;

    public static int src_assets_subscription_appbenefitsupsells_completeplanbg=2131231885;

    public static int src_assets_subscription_appbenefitsupsells_completeplanplate=2131231886;

    public static int src_assets_subscription_appbenefitsupsells_contentperkearlyaccess=2131231887;

    public static int src_assets_subscription_appbenefitsupsells_contentperkhearts=2131231888;

    public static int src_assets_subscription_appbenefitsupsells_contentperknewworlds=2131231889;

    public static int src_assets_subscription_appbenefitsupsells_contentperkpicked=2131231890;

    public static int src_assets_subscription_appbenefitsupsells_contentplaquestar=2131231891;

    public static int src_assets_subscription_appbenefitsupsells_foryougift=2131231892;

    public static int src_assets_subscription_appbenefitsupsells_hdupsellicon=2131231893;

    public static int src_assets_subscription_appbenefitsupsells_upsellheroglow=2131231894;

    public static int src_assets_subscription_appbenefitsupsells_upsellscreenbg=2131231895;

    public static int src_assets_subscription_cancellers_offer_bg=2131231896;

    public static int src_assets_subscription_fullunlock_annual_full_unlock_screen_bg=2131231897;

    public static int src_assets_subscription_fullunlock_blue_and_purple_blur=2131231898;

    public static int src_assets_subscription_fullunlock_blue_bubble_bg=2131231899;

    public static int src_assets_subscription_fullunlock_btn_gradient_back=2131231900;

    public static int src_assets_subscription_fullunlock_crown_badge_full_unlock=2131231901;

    public static int src_assets_subscription_fullunlock_discount_block_bg=2131231902;

    public static int src_assets_subscription_fullunlock_movie_gradient_full_unlock=2131231903;

    public static int src_assets_subscription_fullunlock_my_drama_gold_logo=2131231904;

    public static int src_assets_subscription_giftboxupdatesub=2131231905;

    public static int src_assets_subscription_gofullaccessbanner_gofullaccessbannerbg=2131231906;

    public static int src_assets_subscription_gofullaccessbanner_heartlock=2131231907;

    public static int src_assets_subscription_gofullaccessbanner_sparkle=2131231908;

    public static int src_assets_subscription_gofullaccessbanner_sparklesmall=2131231909;

    public static int src_assets_subscription_gofullaccessbanner_unlockglow=2131231910;

    public static int src_assets_subscription_golddramaicon=2131231911;

    public static int src_assets_subscription_goldenexclusives_goldenexclusivecrown=2131231912;

    public static int src_assets_subscription_goldenexclusives_goldenexclusivegradient=2131231913;

    public static int src_assets_subscription_goldenexclusives_goldsectionbg=2131231914;

    public static int src_assets_subscription_gopremiumbannerbg=2131231915;

    public static int src_assets_subscription_lastchance_ticketholo=2131231916;

    public static int src_assets_subscription_lastchance_topcovers=2131231917;

    public static int src_assets_subscription_marketingfullunlock_blur_under_text=2131231918;

    public static int src_assets_subscription_marketingfullunlock_firebenefitv2_firebenefitv2=2131231919;

    public static int src_assets_subscription_marketingfullunlock_full_unlock_grid_redesign_bg=2131231920;

    public static int src_assets_subscription_marketingfullunlock_yellowcrystalheartv2_yellowcrystalheartv2=2131231921;

    public static int src_assets_subscription_secretgiftfullunlock_secret_gift_linear_gradient=2131231922;

    public static int src_assets_subscription_subscriptioncenter_countbenefit=2131231923;

    public static int src_assets_subscription_subscriptioncenter_releasesbenefit=2131231924;

    public static int src_assets_subscription_subscriptioncenter_upgradedavatar=2131231925;

    public static int src_assets_subscription_upgradefullunlock_upgradefullunlockbannerbackground=2131231926;

    public static int src_assets_subscription_upgradefullunlock_upgradefullunlockradialgradient=2131231927;

    public static int src_assets_subscription_upsellaftercoins_upsellaftercoinsglow_upsellaftercoinsglow=2131231928;

    public static int src_assets_subscription_vip_adreward_adreward=2131231929;

    public static int src_assets_subscription_vip_arrow_arrow=2131231930;

    public static int src_assets_subscription_vip_boxwithcoins_boxwithcoins=2131231931;

    public static int src_assets_subscription_vip_checkinsuccessmodalbg_checkinsuccessmodalbg=2131231932;

    public static int src_assets_subscription_vip_cinema_cinema=2131231933;

    public static int src_assets_subscription_vip_coinbag_coinbag=2131231934;

    public static int src_assets_subscription_vip_coininhand_coininhand=2131231935;

    public static int src_assets_subscription_vip_coinreward_coinreward=2131231936;

    public static int src_assets_subscription_vip_gift_gift=2131231937;

    public static int src_assets_subscription_vip_iconbg=2131231938;

    public static int src_assets_subscription_vip_rewardmodalbg_rewardmodalbg=2131231939;

    public static int src_assets_subscription_vip_support_support=2131231940;

    public static int src_assets_subscription_vip_vipmydramalogo_vipmydramalogo=2131231941;

    public static int src_assets_subscription_vip_vipsubscriptionbannerbg_vipsubscriptionbannerbg=2131231942;

    public static int src_assets_subscription_vip_vipsubscriptionscreenbg_vipsubscriptionscreenbg=2131231943;

    public static int src_assets_subscription_weeklyrefill_vipbadgeicon_vipbadgeicon=2131231944;

    public static int src_assets_subscription_weeklyrefillminishop_weeklyrefillminishopoption=2131231945;

    public static int src_assets_subscription_x2_x2=2131231946;

    public static int src_assets_subwithads_adicon=2131231947;

    public static int src_assets_subwithads_offerbackground=2131231948;

    public static int src_assets_tabs_rewards=2131231949;

    public static int src_assets_tabs_tabglow_tabglow=2131231950;

    public static int src_assets_webuserbenefits_benefitbackground=2131231951;

    public static int src_assets_webuserbenefits_benefitearlyaccess=2131231952;

    public static int src_assets_webuserbenefits_benefitfullhdstreaming=2131231953;

    public static int src_assets_webuserbenefits_benefithorizontalvideo=2131231954;

    public static int src_assets_webuserbenefits_benefitprioritysupport=2131231955;

    public static int src_assets_webuserbenefits_benefitwatchoffline=2131231956;

    public static int src_assets_webuserbenefits_webbenefittopimage=2131231957;

    public static int widget_app_icon=2131231965;

    public static int widget_background=2131231966;

    public static int widget_badge_background=2131231967;

    public static int widget_bg_image=2131231968;

    public static int widget_button_background=2131231969;

    public static int widget_cover_border=2131231970;
  }

  public static final class id {
    private id() {}

    public static int widget_app_icon=2131362913;

    public static int widget_badge=2131362914;

    public static int widget_bg=2131362915;

    public static int widget_cover_image=2131362916;

    public static int widget_description=2131362917;

    public static int widget_placeholder_app_icon=2131362918;

    public static int widget_placeholder_title=2131362919;

    public static int widget_premiere_label=2131362920;

    public static int widget_root=2131362921;

    public static int widget_series_name=2131362922;

    public static int widget_watch_btn=2131362923;
  }

  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port=2131427416;
  }

  public static final class layout {
    private layout() {}

    public static int widget_drama=2131558705;

    public static int widget_drama_placeholder=2131558706;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher=2131755008;

    public static int ic_launcher_foreground=2131755009;

    public static int ic_launcher_round=2131755010;
  }

  public static final class raw {
    private raw() {}

    public static int keep=2131886091;

    public static int src_assets_animations_blick=2131886097;

    public static int src_assets_animations_cupwithcoinsanim=2131886098;

    public static int src_assets_animations_downloadonboarding=2131886099;

    public static int src_assets_animations_fullunlockupgradecircleanimation_circleanimation40=2131886100;

    public static int src_assets_animations_fullunlockupgradecircleanimation_circleanimation48=2131886101;

    public static int src_assets_animations_fullunlockupgradecircleanimation_circleanimation60=2131886102;

    public static int src_assets_animations_handanim=2131886103;

    public static int src_assets_animations_loadinganim=2131886104;

    public static int src_assets_animations_scratchhandanim=2131886105;

    public static int src_assets_animations_shoploaderanim=2131886106;

    public static int src_assets_animations_stars=2131886107;

    public static int src_assets_animations_swipeupanim=2131886108;
  }

  public static final class string {
    private string() {}

    public static int ENV=2131951618;

    public static int app_name=2131951661;

    public static int com_google_firebase_crashlytics_mapping_file_id=2131951748;

    public static int com_google_firebase_crashlytics_version_control_info=2131951749;

    public static int default_web_client_id=2131951808;

    public static int facebook_app_id=2131951925;

    public static int facebook_client_token=2131951926;

    public static int firebase_database_url=2131951933;

    public static int gcm_defaultSenderId=2131951938;

    public static int google_api_key=2131951939;

    public static int google_app_id=2131951940;

    public static int google_crash_reporting_api_key=2131951941;

    public static int google_storage_bucket=2131951942;

    public static int project_id=2131952777;

    public static int react_native_dev_server_ip=2131952783;

    public static int widget_description=2131952855;
  }

  public static final class style {
    private style() {}

    public static int AppTheme=2132017169;
    public static int BootTheme=2132017458;

    public static int M3AppCompatAlertDialog=2132017522;
    public static int M3FrameworkAlertDialog=2132017523;
    public static int M3FrameworkAlertDialog_Button=2132017524;
    public static int M3FrameworkAlertDialog_Title=2132017525;

    public static int Theme_AppCompat_Translucent=2132017961;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules=2132148229;

    public static int data_extraction_rules=2132148231;

    public static int gma_ad_services_config=2132148233;

    public static int widget_drama_info=2132148245;
  }
}
